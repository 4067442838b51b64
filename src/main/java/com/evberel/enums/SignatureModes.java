package com.evberel.enums;

/**
 * The input a signature is captured with.
 */
public enum SignatureModes
{
	SignatureMode_Touch,
	SignatureMode_Pen,
	SignatureMode_Bluetooth
}
