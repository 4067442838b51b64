/*
 * Holds a PDF check box in three states: the value loaded from the checkBox element, the current
 * value, and the value being edited on screen. initOnScreenValue and persistOnScreenValue copy
 * between the current and on-screen states, and hasChangedOnScreen and hasChanged compare them.
 * toXmlElement emits an isChecked element only when the current state differs from the loaded one.
 * The same state travels through a Parcel and through Java serialization, each written and read in
 * a fixed order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.PdfFormFieldType;

import exceptions.InvalidWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.jdom2.Element;

/**
 * A check box of a forms group (checkBox element, its state in isChecked as 1/0).
 */
public class CheckBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "checkBox";
	public static final String XmlNameIsChecked = "isChecked";

	private boolean mIsChecked;
	private boolean mIsCheckedOnScreen;
	/**
	 * Set once from the XML and copied by getDeepCopy and the Parcel; hasChanged compares against
	 * it, so calling setChecked back to this value makes the box count as unchanged again.
	 */
	private boolean mIsCheckedInitial;
	private CheckBoxEvalPolicy mRequiredEvalPolicy = CheckBoxEvalPolicy.None;

	public CheckBox()
	{
		super();
		setType(PdfFormFieldType.checkBox);
	}

	public boolean isChecked() { return mIsChecked; }
	public void setChecked(boolean checked) { mIsChecked = checked; }
	public boolean isCheckedOnScreen() { return mIsCheckedOnScreen; }
	public void setCheckedOnScreen(boolean checked) { mIsCheckedOnScreen = checked; }
	public void setRequiredEvalPolicy(CheckBoxEvalPolicy policy) { mRequiredEvalPolicy = policy; }

	@Override
	public void initOnScreenValue() { mIsCheckedOnScreen = mIsChecked; }

	@Override
	public void persistOnScreenValue() { mIsChecked = mIsCheckedOnScreen; }

	@Override
	public boolean hasChangedOnScreen() { return mIsCheckedOnScreen != mIsChecked; }

	@Override
	public boolean hasChanged() { return mIsChecked != mIsCheckedInitial; }

	/** A check box counts as filled in once it has been checked. */
	@Override
	public boolean isDone() { return mIsChecked; }

	public static CheckBox FromXmlElement(Element checkBoxElement) throws InvalidWorkstepinformationException
	{
		if (!checkBoxElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing checkBoxElement: Wrong Root Element found: " + checkBoxElement.getName());
		CheckBox checkBox = new CheckBox();
		try
		{
			checkBox.SetDefaultInputElementParametersFromXmlElement(checkBoxElement);
			// Only the text "1" checks the box; a missing element, "0" or any other text leaves it
			// unchecked.
			checkBox.mIsChecked = "1".equals(checkBoxElement.getChildTextTrim(XmlNameIsChecked));
			checkBox.mIsCheckedInitial = checkBox.mIsChecked;
		}
		catch (Exception e)
		{
			// Any failure inside the try, including in the base parameters, becomes this exception
			// with a fixed message; a wrong root name is thrown before the try and stays an
			// IllegalArgumentException.
			throw new InvalidWorkstepinformationException("Parsing checkBoxElement: incorrect.");
		}
		return checkBox;
	}

	@Override
	public Element toXmlElement()
	{
		// Example: loaded unchecked, then checked on screen and persisted, this writes isChecked
		// "1"; unchecked again and persisted, it returns null.
		if (!hasChanged())
			return null;
		Element element = newFieldElement(XmlRootNode);
		element.addContent(new Element(XmlNameIsChecked).setText(mIsChecked ? "1" : "0"));
		return element;
	}

	@Override
	public PdfFormField getDeepCopy(PdfFormsGroup newFormsGroup)
	{
		CheckBox copy = new CheckBox();
		copyBaseInto(copy, newFormsGroup);
		copy.mIsChecked = mIsChecked;
		copy.mIsCheckedOnScreen = mIsCheckedOnScreen;
		copy.mIsCheckedInitial = mIsCheckedInitial;
		copy.mRequiredEvalPolicy = mRequiredEvalPolicy;
		return copy;
	}

	public CheckBox(Parcel parcel)
	{
		super();
		readFromParcel(parcel);
		// Reads the base data, then the three flags, then the policy ordinal, in the order
		// writeToParcel writes them; the ordinal indexes CheckBoxEvalPolicy.values(), so
		// reordering that enum changes which policy is read back.
		boolean[] flags = new boolean[3];
		parcel.readBooleanArray(flags);
		mIsChecked = flags[0];
		mIsCheckedOnScreen = flags[1];
		mIsCheckedInitial = flags[2];
		mRequiredEvalPolicy = CheckBoxEvalPolicy.values()[parcel.readInt()];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeBooleanArray(new boolean[] { mIsChecked, mIsCheckedOnScreen, mIsCheckedInitial });
		dest.writeInt(mRequiredEvalPolicy.ordinal());
	}

	public static final Parcelable.Creator<CheckBox> CREATOR = new Parcelable.Creator<CheckBox>()
	{
		public CheckBox createFromParcel(Parcel in) { return new CheckBox(in); }
		public CheckBox[] newArray(int size) { return new CheckBox[size]; }
	};

	private void writeObject(ObjectOutputStream o) throws IOException
	{
		// The base class's serialize and deserialize run right after the default fields on both
		// sides, keeping the stream order symmetric.
		o.defaultWriteObject();
		serialize(o);
	}

	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		o.defaultReadObject();
		deserialize(o);
	}
}
