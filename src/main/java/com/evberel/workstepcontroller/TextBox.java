/*
 * Keeps a text field's value in three copies: mInitialValue as parsed, mValue as taken, and
 * mValueOnScreen while it is being edited. initOnScreenValue and persistOnScreenValue copy between
 * the last two. hasChanged compares the taken value with the parsed one and decides whether
 * toXmlElement emits anything. The state is carried both by Parcel and by Java serialization, and
 * each pair of reader and writer must keep the same field order.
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
 * A text field of a forms group (textBox element): its value, the value typed on screen and not
 * yet taken, and the input rules (multi-line, password, file select, maximum length).
 */
public class TextBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "textBox";
	public static final String XmlNameValue = "value";
	public static final String XmlNameMaxLength = "maxLength";
	public static final String XmlNameIsMultiLine = "isMultiline";
	public static final String XmlNameIsPassword = "isPassword";

	private String mValue;
	private String mValueOnScreen;
	private String mInitialValue;
	private boolean mIsMultiLine;
	private boolean mIsPassword;
	private boolean mIsFileSelect;
	private int mMaxLength;

	public TextBox()
	{
		super();
		setType(PdfFormFieldType.textBox);
	}

	public String getValue() { return mValue; }
	public void setValue(String value) { mValue = value; }
	public String getValueOnScreen() { return mValueOnScreen; }
	public void setValueOnScreen(String value) { mValueOnScreen = value; }
	public void setInitialValue(String value) { mInitialValue = value; }
	public boolean isMultiLine() { return mIsMultiLine; }
	public void setMultiLine(boolean multiLine) { mIsMultiLine = multiLine; }
	public boolean isPassword() { return mIsPassword; }
	public void setIsPassword(boolean password) { mIsPassword = password; }
	public void setFileSelect(boolean fileSelect) { mIsFileSelect = fileSelect; }
	public int getMaxLength() { return mMaxLength; }
	public void setMaxLength(int maxLength) { mMaxLength = maxLength; }

	@Override
	public void initOnScreenValue()
	{
		mValueOnScreen = mValue;
	}

	@Override
	public void persistOnScreenValue()
	{
		mValue = mValueOnScreen;
	}

	@Override
	public boolean hasChangedOnScreen()
	{
		return !same(mValueOnScreen, mValue);
	}

	@Override
	public boolean hasChanged()
	{
		return !same(mValue, mInitialValue);
	}

	private static boolean same(String a, String b)
	{
		// Null and the empty string count as equal in either order: same(null, "") and same("",
		// null) are true, while same(null, "a") is false. So clearing a field that came without a
		// value is not a change.
		return a == null ? b == null || b.length() == 0 : a.equals(b) || (a.length() == 0 && b == null);
	}

	@Override
	public boolean isDone()
	{
		// A value of only whitespace such as "  " counts as not filled. Task.getFinishPercentage
		// counts filled fields through this method.
		return mValue != null && mValue.trim().length() > 0;
	}

	public static TextBox FromXmlElement(Element textBoxElement) throws InvalidWorkstepinformationException
	{
		if (!textBoxElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing textBoxElement: Wrong Root Element found: " + textBoxElement.getName());
		TextBox textBox = new TextBox();
		try
		{
			// Any exception in this block, for example parseInt on a maxLength of "abc", is
			// rethrown as InvalidWorkstepinformationException.
			textBox.SetDefaultInputElementParametersFromXmlElement(textBoxElement);
			textBox.mValue = textBoxElement.getChildText(XmlNameValue);
			// Recording the parsed value makes hasChanged false right after parsing.
			textBox.mInitialValue = textBox.mValue;
			String maxLength = textBoxElement.getChildTextTrim(XmlNameMaxLength);
			// A missing or empty maxLength leaves the length at 0.
			if (maxLength != null && maxLength.length() > 0)
				textBox.mMaxLength = Integer.parseInt(maxLength);
			// Only the trimmed text "1" sets these flags; "true" or a missing child gives false.
			textBox.mIsMultiLine = "1".equals(textBoxElement.getChildTextTrim(XmlNameIsMultiLine));
			textBox.mIsPassword = "1".equals(textBoxElement.getChildTextTrim(XmlNameIsPassword));
		}
		catch (Exception e)
		{
			throw new InvalidWorkstepinformationException("Parsing textBoxElement: incorrect.");
		}
		return textBox;
	}

	@Override
	public Element toXmlElement()
	{
		// An unchanged field yields null instead of an element. A changed field writes only its
		// value, with null written as empty text.
		if (!hasChanged())
			return null;
		Element element = newFieldElement(XmlRootNode);
		element.addContent(new Element(XmlNameValue).setText(mValue == null ? "" : mValue));
		return element;
	}

	@Override
	public PdfFormField getDeepCopy(PdfFormsGroup newFormsGroup)
	{
		TextBox copy = new TextBox();
		copyBaseInto(copy, newFormsGroup);
		copy.mValue = mValue;
		copy.mValueOnScreen = mValueOnScreen;
		copy.mInitialValue = mInitialValue;
		copy.mIsMultiLine = mIsMultiLine;
		copy.mIsPassword = mIsPassword;
		copy.mIsFileSelect = mIsFileSelect;
		copy.mMaxLength = mMaxLength;
		return copy;
	}

	public TextBox(Parcel parcel)
	{
		super();
		readFromParcel(parcel);
		mValue = parcel.readString();
		mValueOnScreen = parcel.readString();
		mInitialValue = parcel.readString();
		// The three flags travel as one boolean array in the order multi-line, password, file
		// select, which must match writeToParcel.
		boolean[] flags = new boolean[3];
		parcel.readBooleanArray(flags);
		mIsMultiLine = flags[0];
		mIsPassword = flags[1];
		mIsFileSelect = flags[2];
		mMaxLength = parcel.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mValue);
		dest.writeString(mValueOnScreen);
		dest.writeString(mInitialValue);
		dest.writeBooleanArray(new boolean[] { mIsMultiLine, mIsPassword, mIsFileSelect });
		dest.writeInt(mMaxLength);
	}

	public static final Parcelable.Creator<TextBox> CREATOR = new Parcelable.Creator<TextBox>()
	{
		public TextBox createFromParcel(Parcel in) { return new TextBox(in); }
		public TextBox[] newArray(int size) { return new TextBox[size]; }
	};

	/**
	 * Default fields are written first and then the base state through serialize; readObject must
	 * read them in the same order.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException
	{
		o.defaultWriteObject();
		serialize(o);
	}

	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		o.defaultReadObject();
		deserialize(o);
	}
}
