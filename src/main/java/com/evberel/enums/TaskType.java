package com.evberel.enums;

/**
 * The types of the tasks of a workstep (WorkstepTasks), and the background jobs shown with them.
 */
public enum TaskType
{
	SignField,
	FillFormsGroup,
	ConfirmReading,
	ReadAgreement,
	AddAttachment,
	AppendPages,
	AddPictureAnnotation,
	synchronizeWorkstep,
	loadingWorkstep
}
