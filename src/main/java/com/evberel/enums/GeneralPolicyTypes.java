/*
 * Each constant names one document action a workstep policy can permit, from ad hoc signatures and
 * attachments to printing, undoing, rotating pages or saving the audit trail.
 */
package com.evberel.enums;

/**
 * The general policies of a workstep (GeneralPolicies element).
 */
public enum GeneralPolicyTypes
{
	AllowAdhocFreeHandAnnotations,
	AllowAdhocPdfAttachments,
	AllowAdhocPdfPageAppending,
	AllowAdhocSignatures,
	AllowAdhocTypewriterAnnotations,
	AllowEmailDocument,
	AllowFinishWorkstep,
	AllowPrintDocument,
	AllowRejectWorkstep,
	AllowSaveDocument,
	AllowUndoLastAction,
	AllowAdhocPictureAnnotations,
	AllowRotatingPages,
	AllowSaveAuditTrail
}
