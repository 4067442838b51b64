/*
 * Holds a PDF list box whose items each carry loaded, current and on-screen selection flags, and
 * the box's methods apply to all items at once. The UI reads titles and on-screen selections and
 * changes them with setSelectedItem. persistOnScreenValue then makes those choices current.
 * toXmlElement sends the keys of the current selection only when it differs from the loaded one.
 * Parcel and Java serialization carry the multi-select flag and the items after the base field
 * data.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;

import exceptions.InvalidWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

/**
 * A list box of a forms group (listBox element): its items (items/item), one or, when
 * multi-select, several of them selected. The selection is sent back as one value element per
 * selected item's key.
 */
public class ListBox extends PdfFormField
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "listBox";
	public static final String XmlNameItems = "items";
	public static final String XmlNameValue = "value";
	public static final String XmlNameIsMultiSelect = "isMultiSelect";

	private boolean mIsMultiSelect;
	/**
	 * Follows the order of the item elements, and every index in this class refers to it.
	 */
	private ArrayList<ListBoxItem> mItems = new ArrayList<ListBoxItem>();

	public ListBox()
	{
		super();
		setType(PdfFormFieldType.listBox);
	}

	public boolean isMultiSelect() { return mIsMultiSelect; }
	public void setMultiSelect(boolean multiSelect) { mIsMultiSelect = multiSelect; }
	public ArrayList<ListBoxItem> getItems() { return mItems; }
	public void setItems(ArrayList<ListBoxItem> items) { mItems = items; }

	public ListBoxItem getItem(int index)
	{
		return mItems.get(index);
	}

	public boolean isEmpty()
	{
		return mItems == null || mItems.isEmpty();
	}

	public String[] getItemTitles()
	{
		// Uses each item's screen value, so an item without value text shows its key.
		String[] titles = new String[mItems.size()];
		for (int i = 0; i < mItems.size(); i++)
			titles[i] = mItems.get(i).getScreenValue();
		return titles;
	}

	/** The index of the first item selected on screen, or -1. */
	public int getFirstSelectedItemIndex()
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i).isSelectedOnScreen())
				return i;
		}
		return -1;
	}

	/** For each item whether it is selected on screen (a multi-choice list's checked items). */
	public boolean[] getSelectedItemsIndices()
	{
		boolean[] selected = new boolean[mItems.size()];
		for (int i = 0; i < mItems.size(); i++)
			selected[i] = mItems.get(i).isSelectedOnScreen();
		return selected;
	}

	/** Selects the item on screen and, in a single-select list, deselects the others. */
	public void setSelectedItem(int index)
	{
		// Example with items A, B, C: in a single-select list, index 1 leaves only B selected on
		// screen; in a multi-select list it adds B and keeps A and C as they were. An index
		// outside the list selects nothing, and in a single-select list it clears every item. Only
		// the on-screen flags change until persistOnScreenValue.
		for (int i = 0; i < mItems.size(); i++)
		{
			if (i == index)
				mItems.get(i).setSelectedOnScreen(true);
			else if (!mIsMultiSelect)
				mItems.get(i).setSelectedOnScreen(false);
		}
	}

	/** The titles of the items selected on screen, comma separated. */
	public String getSpinnerTitle()
	{
		// Example: A and C selected on screen give "A, C"; no selection gives an empty string.
		StringBuilder title = new StringBuilder();
		for (ListBoxItem item : mItems)
		{
			if (item.isSelectedOnScreen())
			{
				if (title.length() > 0)
					title.append(", ");
				title.append(item.getScreenValue());
			}
		}
		return title.toString();
	}

	@Override
	public void initOnScreenValue()
	{
		for (ListBoxItem item : mItems)
			item.initOnScreenValue();
	}

	@Override
	public void persistOnScreenValue()
	{
		for (ListBoxItem item : mItems)
			item.persistOnScreenValue();
	}

	@Override
	public boolean hasChangedOnScreen()
	{
		for (ListBoxItem item : mItems)
		{
			// Compares the on-screen selection with the current one, whereas hasChanged compares
			// the current selection with the loaded one.
			if (item.isSelectedOnScreen() != item.isSelected())
				return true;
		}
		return false;
	}

	@Override
	public boolean hasChanged()
	{
		for (ListBoxItem item : mItems)
		{
			if (item.isSelectedInitial() != item.isSelected())
				return true;
		}
		return false;
	}

	@Override
	public boolean isDone()
	{
		for (ListBoxItem item : mItems)
		{
			// Done means at least one item is in the current selection; on-screen choices not yet
			// persisted do not count.
			if (item.isSelected())
				return true;
		}
		return false;
	}

	public static ListBox FromXmlElement(Element listBoxElement) throws InvalidWorkstepinformationException
	{
		if (!listBoxElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing listBoxElement: Wrong Root Element found: " + listBoxElement.getName());
		ListBox listBox = new ListBox();
		try
		{
			listBox.SetDefaultInputElementParametersFromXmlElement(listBoxElement);
			listBox.mIsMultiSelect = "1".equals(listBoxElement.getChildTextTrim(XmlNameIsMultiSelect));
			// Without an items child the box keeps an empty list rather than failing.
			Element items = listBoxElement.getChild(XmlNameItems);
			if (items != null)
			{
				List<Element> itemElements = items.getChildren(ListBoxItem.XmlRootNode);
				for (Element itemElement : itemElements)
					listBox.mItems.add(ListBoxItem.FromXmlElement(itemElement));
			}
		}
		catch (Exception e)
		{
			// Any parsing failure in the try, including one in an item, becomes this exception
			// with a fixed message.
			throw new InvalidWorkstepinformationException("Parsing listBoxElement: incorrect.");
		}
		return listBox;
	}

	@Override
	public Element toXmlElement()
	{
		if (!hasChanged())
			return null;
		Element element = newFieldElement(XmlRootNode);
		for (ListBoxItem item : mItems)
		{
			// Writes one value element per currently selected item, holding its key, in item
			// order; if every selection was cleared, the element is sent with no value children.
			if (item.isSelected())
				element.addContent(new Element(XmlNameValue).setText(item.getKey()));
		}
		return element;
	}

	@Override
	public PdfFormField getDeepCopy(PdfFormsGroup newFormsGroup)
	{
		ListBox copy = new ListBox();
		copyBaseInto(copy, newFormsGroup);
		copy.mIsMultiSelect = mIsMultiSelect;
		// Creates new item objects, so selecting in the copy leaves this box's items untouched.
		copy.mItems = new ArrayList<ListBoxItem>();
		for (ListBoxItem item : mItems)
			copy.mItems.add(new ListBoxItem(item));
		return copy;
	}

	public ListBox(Parcel parcel)
	{
		super();
		// Reads in the order writeToParcel writes: the base data, then the multi-select flag as
		// 1/0, then the items as a Parcelable array loaded with ListBoxItem's class loader.
		readFromParcel(parcel);
		mIsMultiSelect = parcel.readInt() == 1;
		Parcelable[] objectArray = parcel.readParcelableArray(ListBoxItem.class.getClassLoader());
		mItems = ListBoxItem.convertParcelableArrayList2ListBoxItemArrayList(new ArrayList<Parcelable>(Arrays.asList(objectArray)));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(mIsMultiSelect ? 1 : 0);
		dest.writeParcelableArray(mItems.toArray(new Parcelable[mItems.size()]), flags);
	}

	public static final Parcelable.Creator<ListBox> CREATOR = new Parcelable.Creator<ListBox>()
	{
		public ListBox createFromParcel(Parcel in) { return new ListBox(in); }
		public ListBox[] newArray(int size) { return new ListBox[size]; }
	};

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
