package com.evberel.enums;

/**
 * What follows a dummy connection to the server.
 */
public enum DummyWebServiceConnectionAction
{
	Nothing,
	ImmediateSign,
	RemoteSignature
}
