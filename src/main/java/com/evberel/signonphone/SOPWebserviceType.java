package com.evberel.signonphone;

/**
 * The SignOnPhone web service calls that are retried after a failed attempt.
 */
public enum SOPWebserviceType
{
	GetVersion,
	GetTokenLength,
	GetSignTask,
	SetSignTask,
	CancelTask
}
