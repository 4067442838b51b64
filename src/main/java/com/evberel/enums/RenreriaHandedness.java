/*
 * Maps handedness to the ints 0 to 2 and back.
 */
package com.evberel.enums;

/**
 * Possible handedness states with their numeric values
 */
public enum RenreriaHandedness {

	RENRERIA_UNKNOWN_HANDEDNESS (0),
	RENRERIA_RIGHTHANDED (1),
	RENRERIA_LEFTHANDED (2);
	private final int mValue;
	private RenreriaHandedness(int value){mValue = value;}
	public final int getValue(){return mValue;}
	/**
	 * Any int outside 0..2 yields null instead of an exception.
	 */
	public static RenreriaHandedness fromValue(int value)
	{
		for (RenreriaHandedness state : values())
		{
			if(state.mValue==value){return state;}
		}
		return null;
	}
}
