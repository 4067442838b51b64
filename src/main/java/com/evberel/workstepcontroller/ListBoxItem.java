/*
 * Holds one choice of a list box: a key, which is what the list box writes back, display text, and
 * three selection flags (as loaded, current, and on screen). initOnScreenValue and
 * persistOnScreenValue copy between the current and on-screen flags. The owning list compares
 * these flags with the loaded one to detect changes. Items are copied through the copy
 * constructor, a Parcel, or Java serialization.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * An entry of a list box or combo box (item element): its key (the export value written back),
 * its value (the text shown), whether it is selected, as loaded, and on screen.
 */
public class ListBoxItem implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "item";
	public static final String XmlNameKey = "key";
	public static final String XmlNameValue = "value";
	public static final String XmlNameIsSelected = "isSelected";

	private String mKey;
	private String mValue;
	private boolean mSelected;
	private boolean mSelectedOnScreen;
	private boolean mSelectedInitial;

	public ListBoxItem()
	{
	}

	public ListBoxItem(ListBoxItem source)
	{
		mKey = source.mKey;
		mValue = source.mValue;
		mSelected = source.mSelected;
		mSelectedOnScreen = source.mSelectedOnScreen;
		mSelectedInitial = source.mSelectedInitial;
	}

	/** Reads an item element: key and value children (a missing one takes the other) and isSelected (1/0). */
	public static ListBoxItem FromXmlElement(Element itemElement)
	{
		if (!itemElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing itemElement: Wrong Root Element found: " + itemElement.getName());
		ListBoxItem item = new ListBoxItem();
		// Key and value keep their whitespace, unlike isSelected, which is trimmed. Example: an
		// item with only value "Red" also gets key "Red", and with neither child both stay null.
		item.mKey = itemElement.getChildText(XmlNameKey);
		item.mValue = itemElement.getChildText(XmlNameValue);
		if (item.mKey == null)
			item.mKey = item.mValue;
		if (item.mValue == null)
			item.mValue = item.mKey;
		item.mSelected = "1".equals(itemElement.getChildTextTrim(XmlNameIsSelected));
		// All three flags start equal, so a freshly read item counts as unchanged both on screen
		// and against the loaded state.
		item.mSelectedInitial = item.mSelected;
		item.mSelectedOnScreen = item.mSelected;
		return item;
	}

	public String getKey() { return mKey; }
	public void setKey(String key) { mKey = key; }
	public String getValue() { return mValue; }
	public void setValue(String value) { mValue = value; }
	public boolean isSelected() { return mSelected; }
	public void setSelected(boolean selected) { mSelected = selected; }
	public boolean isSelectedOnScreen() { return mSelectedOnScreen; }
	public void setSelectedOnScreen(boolean selected) { mSelectedOnScreen = selected; }
	public boolean isSelectedInitial() { return mSelectedInitial; }

	/** The text the entry is shown with: its value, or its key when it has no value. */
	public String getScreenValue()
	{
		// An empty value also falls back to the key, so value "" with key "R" shows "R".
		return mValue != null && mValue.length() > 0 ? mValue : mKey;
	}

	public void initOnScreenValue()
	{
		mSelectedOnScreen = mSelected;
	}

	public void persistOnScreenValue()
	{
		mSelected = mSelectedOnScreen;
	}

	@Override
	public String toString()
	{
		return getScreenValue();
	}

	public static ArrayList<ListBoxItem> convertParcelableArrayList2ListBoxItemArrayList(ArrayList<Parcelable> parcelableArrayList)
	{
		ArrayList<ListBoxItem> result = new ArrayList<ListBoxItem>();
		// A null list gives an empty result; each element must be a ListBoxItem, or the cast
		// throws ClassCastException.
		if (parcelableArrayList != null)
		{
			for (Parcelable item : parcelableArrayList)
				result.add((ListBoxItem) item);
		}
		return result;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mKey);
		dest.writeString(mValue);
		// Writes the three flags in the order selected, on screen, loaded; the private Parcel
		// constructor, reachable only through CREATOR, reads them back in this order after key and
		// value.
		dest.writeBooleanArray(new boolean[] { mSelected, mSelectedOnScreen, mSelectedInitial });
	}

	private ListBoxItem(Parcel in)
	{
		mKey = in.readString();
		mValue = in.readString();
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		mSelected = flags[0];
		mSelectedOnScreen = flags[1];
		mSelectedInitial = flags[2];
	}

	public static final Parcelable.Creator<ListBoxItem> CREATOR = new Parcelable.Creator<ListBoxItem>()
	{
		public ListBoxItem createFromParcel(Parcel in) { return new ListBoxItem(in); }
		public ListBoxItem[] newArray(int size) { return new ListBoxItem[size]; }
	};
}
