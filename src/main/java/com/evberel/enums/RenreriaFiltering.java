/*
 * Filtering levels each carrying a fixed int, with fromValue mapping an int back to its level.
 */
package com.evberel.enums;

public enum RenreriaFiltering {

	RENRERIA_FILTERING_LEVEL_PEN_TOOL_ONLY_DROP_HISTORICAL_EVENTS(0),
	RENRERIA_FILTERING_LEVEL_ALL_EVENTS_DROP_HISTORICAL_TOUCH(1),
	RENRERIA_FILTERING_LEVEL_ONLY_HISTORICAL_PEN_TOOL_EVENTS(3),
	RENRERIA_FILTERING_LEVEL_PEN_TOOL_ONLY_INCLUDE_HISTORICAL_EVENTS(4),
	RENRERIA_FILTERING_LEVEL_ALL_TOOLS_DROP_HISTORICAL_EVENTS(5),
	RENRERIA_FILTERING_LEVEL_ALL_TOOLS_ONLY_HISTORICAL_EVENTS(6),
	RENRERIA_FILTERING_LEVEL_UNFILTERED(7);

	private final int mValue;
	private RenreriaFiltering(int value){mValue = value;}
	public final int getValue(){return mValue;}
	/**
	 * Linear scan over values(); the numbers skip 2, so fromValue(2) or any int outside 0..7
	 * returns null rather than throwing, and callers must check for null.
	 */
	public static RenreriaFiltering fromValue(int value)
	{
		for (RenreriaFiltering state : values())
		{
			if(state.mValue==value){return state;}
		}
		return null;
	}
}
