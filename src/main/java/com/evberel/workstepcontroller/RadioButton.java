/*
 * Keeps a radio button's checked state in three copies: the state it was loaded with, the current
 * state, and the on-screen state the user changes while editing. initOnScreenValue copies the
 * current state to the screen, and persistOnScreenValue copies it back. toXmlElement writes
 * isChecked only when the current state differs from the loaded one. Parcels and Java
 * serialization both write the base field state first and this class's fields after it.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;

import exceptions.InvalidWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jdom2.Element;

/**
 * A radio button of a forms group (radioButton element: its group name, its export value and its state in isChecked as 1/0).
 */
public class RadioButton extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "radioButton";
	public static final String XmlNameIsChecked = "isChecked";
	public static final String XmlNameGroupName = "groupName";
	public static final String XmlNameValue = "value";

	private boolean mIsChecked;
	private boolean mIsCheckedOnScreen;
	/**
	 * Set only while parsing (and carried by copies and parcels), so it stays the loaded state
	 * after persisting.
	 */
	private boolean mIsCheckedInitial;
	private String mGroupName;
	private String mValue;
	private boolean mSelectUnison;
	private boolean mToggleToOff;

	public RadioButton()
	{
		super();
		// Every instance starts typed; the parcel constructor then replaces this with the type
		// read from the parcel.
		setType(PdfFormFieldType.radioButton);
	}

	public boolean isChecked() { return mIsChecked; }
	public void setChecked(boolean checked) { mIsChecked = checked; }
	public boolean isCheckedOnScreen() { return mIsCheckedOnScreen; }
	public void setCheckedOnScreen(boolean checked) { mIsCheckedOnScreen = checked; }
	public String getGroupName() { return mGroupName; }
	public void setGroupName(String groupName) { mGroupName = groupName; }
	public String getValue() { return mValue; }
	public void setValue(String value) { mValue = value; }
	public void setSelectUnison(boolean selectUnison) { mSelectUnison = selectUnison; }
	public void setToggleToOff(boolean toggleToOff) { mToggleToOff = toggleToOff; }

	@Override
	public void initOnScreenValue() { mIsCheckedOnScreen = mIsChecked; }

	@Override
	public void persistOnScreenValue() { mIsChecked = mIsCheckedOnScreen; }

	@Override
	public boolean hasChangedOnScreen() { return mIsCheckedOnScreen != mIsChecked; }

	/**
	 * Example: loaded unchecked, checked on screen, then persisted gives true for current and
	 * false for initial, so this is true and the button is sent with isChecked 1.
	 */
	@Override
	public boolean hasChanged() { return mIsChecked != mIsCheckedInitial; }

	/** A radio button counts as filled in once it is the checked one of its group. */
	@Override
	public boolean isDone() { return mIsChecked; }

	public static RadioButton FromXmlElement(Element radioButtonElement) throws InvalidWorkstepinformationException
	{
		if (!radioButtonElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing radioButtonElement: Wrong Root Element found: " + radioButtonElement.getName());
		RadioButton radioButton = new RadioButton();
		// Any exception while reading, such as a non-numeric positionX, is reported as
		// InvalidWorkstepinformationException.
		try
		{
			radioButton.SetDefaultInputElementParametersFromXmlElement(radioButtonElement);
			// Only an exact "1" after trimming counts as checked; a missing element or "true"
			// reads as unchecked.
			radioButton.mIsChecked = "1".equals(radioButtonElement.getChildTextTrim(XmlNameIsChecked));
			radioButton.mIsCheckedInitial = radioButton.mIsChecked;
			radioButton.mGroupName = radioButtonElement.getChildTextTrim(XmlNameGroupName);
			radioButton.mValue = radioButtonElement.getChildTextTrim(XmlNameValue);
		}
		catch (Exception e)
		{
			throw new InvalidWorkstepinformationException("Parsing radioButtonElement: incorrect.");
		}
		return radioButton;
	}

	@Override
	public Element toXmlElement()
	{
		// A null result makes PdfFormsGroup.toXmlElement leave this button out.
		if (!hasChanged())
			return null;
		Element element = newFieldElement(XmlRootNode);
		// Only id, DocRefNumber and isChecked are sent; the group name and export value are not.
		element.addContent(new Element(XmlNameIsChecked).setText(mIsChecked ? "1" : "0"));
		return element;
	}

	@Override
	public PdfFormField getDeepCopy(PdfFormsGroup newFormsGroup)
	{
		RadioButton copy = new RadioButton();
		// The copy belongs to newFormsGroup, and its geometry objects are new instances, not
		// shared ones.
		copyBaseInto(copy, newFormsGroup);
		copy.mIsChecked = mIsChecked;
		copy.mIsCheckedOnScreen = mIsCheckedOnScreen;
		copy.mIsCheckedInitial = mIsCheckedInitial;
		copy.mGroupName = mGroupName;
		copy.mValue = mValue;
		copy.mSelectUnison = mSelectUnison;
		copy.mToggleToOff = mToggleToOff;
		return copy;
	}

	public RadioButton(Parcel parcel)
	{
		super();
		// The reads must match the order of writeToParcel exactly: first the base fields, then the
		// five flags, the group name and the value.
		readFromParcel(parcel);
		// The length must equal that of the array written in writeToParcel.
		boolean[] flags = new boolean[5];
		parcel.readBooleanArray(flags);
		mIsChecked = flags[0];
		mIsCheckedOnScreen = flags[1];
		mIsCheckedInitial = flags[2];
		mSelectUnison = flags[3];
		mToggleToOff = flags[4];
		mGroupName = parcel.readString();
		mValue = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeBooleanArray(new boolean[] { mIsChecked, mIsCheckedOnScreen, mIsCheckedInitial, mSelectUnison, mToggleToOff });
		dest.writeString(mGroupName);
		dest.writeString(mValue);
	}

	/**
	 * Android looks up this field to rebuild buttons from a parcel; it calls the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<RadioButton> CREATOR = new Parcelable.Creator<RadioButton>()
	{
		public RadioButton createFromParcel(Parcel in) { return new RadioButton(in); }
		public RadioButton[] newArray(int size) { return new RadioButton[size]; }
	};

	private void writeObject(ObjectOutputStream o) throws IOException
	{
		// Default serialization skips the transient drawing objects, so serialize then adds the
		// screen and doc rects.
		o.defaultWriteObject();
		serialize(o);
	}

	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		// deserialize must read in the same order it was written, and it rebuilds the paint,
		// matrix and old screen rect.
		o.defaultReadObject();
		deserialize(o);
	}
}
