package com.evberel.enums;

/**
 * How a transaction code is delivered.
 */
public enum TransactionModeType
{
	TransactionCodeSenderPlugin,
	RemoteSignature
}
