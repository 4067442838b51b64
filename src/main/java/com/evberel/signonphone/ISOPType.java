package com.evberel.signonphone;

/**
 * A message type of the SignOnPhone local protocols: its number is the type field of a frame header.
 */
public interface ISOPType
{
	int getValue();
}
