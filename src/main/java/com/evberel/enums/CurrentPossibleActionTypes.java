package com.evberel.enums;

/**
 * The actions a workstep allows right now (CurrentPossibleActions element).
 */
public enum CurrentPossibleActionTypes
{
	AddAndSignField,
	AddAndStampField,
	AddAttachment,
	AddFreeHandAnnotation,
	AddTextAnnotations,
	AppendDocument,
	AddPictureAnnotation,
	RotatePages,
	RejectWorkstep,
	FinishDocument,
	UndoLastAction
}
