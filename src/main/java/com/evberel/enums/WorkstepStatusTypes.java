/*
 * Names entries for applied signatures, annotations, attachments, appended documents and filled
 * form groups, for the signature counts, and for the finished, rejected and agreement state.
 */
package com.evberel.enums;

/**
 * The entries of a workstep's WorkstepStatus element.
 */
public enum WorkstepStatusTypes
{
	appliedSignatures,
	appliedTextAnnotations,
	appliedFreeHandAnnotations,
	appliedPictureAnnotations,
	appliedAttachments,
	appendedDocuments,
	filledFormGroups,
	totalNumberOfSignatures,
	unsignedFields,
	workstepFinished,
	workstepRejected,
	workstepRejectMessage,
	workstepAgreementAccepted,
	WorkstepModifications
}
