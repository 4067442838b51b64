package com.evberel.webservice;

/**
 * An OutOfMemoryError met while a web service answer was read or parsed, turned into a checked
 * exception so that the caller can report it as WebServiceResult.OutOfMemoryError.
 */
public class OutOfMemoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OutOfMemoryException(String detailMessage)
	{
		super(detailMessage);
	}
}
