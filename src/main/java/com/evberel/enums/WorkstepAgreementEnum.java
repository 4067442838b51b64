package com.evberel.enums;

/**
 * The state of a workstep's agreement.
 */
public enum WorkstepAgreementEnum
{
	Unread,
	Accepted,
	Declined
}
