package com.evberel.enums;

/**
 * What to do once a workstep's changes are synchronized.
 */
public enum PostSyncAction
{
	DoNothing,
	GetDocumentContent_v1,
	GetDocumentContent_v1_4Send,
	GetDocumentContent_v1_4OpenWith,
	GetDocumentContent_v1_4ViewIn,
	SetAsTemplate,
	SendBroadcast2CaptureSignatureBioVerificationOk,
	CallFinishActionAfterFinish,
	CallFinishActionAfterReject,
	CallSDKOnWorkstepUndoneWithOnline,
	SignBioVerificationSignatureField,
	SignSignatureFieldForImmediateSign,
	SignRemoteSignatureAfterSync,
	CallAutostepNext,
	ShowWorkstepSyncStateDialog,
	ShowWorkstepListDialog,
	SendDocumentLink
}
