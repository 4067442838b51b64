package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The radio buttons of a forms group that share one group name; at most one of them is checked.
 */
public class RadioButtonGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mId;
	private final ArrayList<RadioButton> mRadioButtons = new ArrayList<RadioButton>();

	public RadioButtonGroup(String id)
	{
		mId = id;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
	}

	public ArrayList<RadioButton> getRadioButtons()
	{
		return mRadioButtons;
	}

	public void addRadioButton(RadioButton radioButton)
	{
		mRadioButtons.add(radioButton);
	}

	/** Unchecks every button of the group on screen (before one is checked). */
	public void uncheckAll()
	{
		for (RadioButton radioButton : mRadioButtons)
			radioButton.setCheckedOnScreen(false);
	}
}
