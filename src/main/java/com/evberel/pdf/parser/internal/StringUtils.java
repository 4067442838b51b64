package com.evberel.pdf.parser.internal;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;

public class StringUtils
{
	// Strings containing right-to-left characters are extracted in reversed order and must be inverted
	// The configured range covers Hebrew characters
	// This method reverts all characters in a string if at least one symbol is contained in those ranges
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Integer> rtlRanges = new HashMap<Integer, Integer>();
	static {
		rtlRanges.put(0x05B0, 0x05EA);
	}
	public static String FlipRtlCharacterSequences(String input)
	{
		// [1] First check if there should be done anything here
		boolean foundRtlChar = false;
		for (int i=0; i<input.length(); i++)
		{
			if (IsRtlChar(input.charAt(i)))
			{
				foundRtlChar = true;
				break;
			}
		}
		if (!foundRtlChar)
			return input;

		// [2] Create a new input in reversed order
		StringBuilder sb = new StringBuilder();
		for (int i=input.length()-1; i>=0; i--)
			sb.append(input.substring(i,  i+1));
		return sb.toString();
	}

	public static boolean IsRtlChar(char input)
	{
		for (Integer start : rtlRanges.keySet())
		{
			Integer end = rtlRanges.get(start);
			if (input >= start && input <= end)
				return true;
		}

		return false;
	}

	public static String repeat(char character, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<count; i++)
			sb.append(character);
		return sb.toString();
	}
}
