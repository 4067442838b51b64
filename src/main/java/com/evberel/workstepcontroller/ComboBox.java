/*
 * Models a PDF combo box form field whose value is either one of its ListBoxItem entries or, when
 * the box is editable, a free custom value. The custom value and its selected flag are held three
 * times: initial, as parsed by FromXmlElement; committed; and on-screen. initOnScreenValue copies
 * committed to on-screen, persistOnScreenValue copies on-screen back to committed, and both pass
 * the call on to every item. hasChangedOnScreen compares on-screen with committed, while
 * hasChanged compares committed with initial and decides whether toXmlElement produces anything.
 * The Parcel round trip and getDeepCopy carry all three copies, so a copy keeps the same edit
 * state.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.SIGNificantLog;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class ComboBox extends PdfFormField
{
	private static final long serialVersionUID = 5195102116045481420L;

	// Istname-keys
	public static final String XmlRootNode = "comboBox";
	public static final String XmlName = "comboBox";
	public static final String XmlNameItems = "items";
	public static final String XmlNameValue = "value";

	// Sollname-keys
	public static final String XmlNameIsEditable = "isEditable";

	/**
	 * When false, only list items can supply the value, and every custom-value branch is skipped.
	 */
	private boolean mIsEditable;
	private String mCustomValue;
	private String mCustomValueOnScreen;
	/**
	 * The initial custom value and flag are set only by FromXmlElement, apart from parcel and
	 * deep-copy transfer, and serve as the baseline for hasChanged.
	 */
	private String mCustomValueInitial;

	/**
	 * The state, output and parcel methods iterate this list without a null check.
	 */
	private ArrayList<ListBoxItem> mItems;

	private boolean mCustomValueSelected;
	private boolean mCustomValueSelectedOnScreen;
	private boolean mCustomValueSelectedInitial;

	public ComboBox()
	{
		super();
		initialize();
		setType(PdfFormFieldType.comboBox);
	}

	public boolean isEditable()
	{
		return mIsEditable;
	}

	public void setEditable(boolean isEditable)
	{
		mIsEditable = isEditable;
	}

	public String getCustomValue()
	{
		return mCustomValue;
	}

	public void setCustomValue(String customValue)
	{
		mCustomValue = customValue;
	}

	public String getCustomValueOnScreen()
	{
		return mCustomValueOnScreen;
	}

	public void setCustomValueOnScreen(String customValueOnScreen)
	{
		mCustomValueOnScreen = customValueOnScreen;
	}

	public boolean isCustomValueSelected()
	{
		return mCustomValueSelected;
	}

	public void setCustomValueSelected(boolean customValueSelected)
	{
		mCustomValueSelected = customValueSelected;
	}

	public boolean isCustomValueSelectedOnScreen()
	{
		return mCustomValueSelectedOnScreen;
	}

	public void setCustomValueSelectedOnScreen(boolean customValueSelectedOnScreen)
	{
		mCustomValueSelectedOnScreen = customValueSelectedOnScreen;
	}

	public ArrayList<ListBoxItem> getItems()
	{
		return mItems;
	}

	public void setItems(ArrayList<ListBoxItem> items)
	{
		mItems = items;
	}

	public boolean isEmpty()
	{
		// An editable box is never empty, because a custom value can still be typed when there are
		// no items.
		return !mIsEditable && (mItems == null || mItems.isEmpty());
	}

	@Override
	public void initOnScreenValue()
	{
		mCustomValueSelectedOnScreen = mCustomValueSelected;
		mCustomValueOnScreen = mCustomValue;
		for (ListBoxItem item : mItems)
		{
			item.initOnScreenValue();
		}
	}

	@Override
	public void persistOnScreenValue()
	{
		mCustomValueSelected = mCustomValueSelectedOnScreen;
		mCustomValue = mCustomValueOnScreen;
		for (ListBoxItem item : mItems)
		{
			item.persistOnScreenValue();
		}
	}

	/**
	 * Custom text counts only while the on-screen custom value is selected, so text left behind
	 * after switching to an item is ignored; item selection is then checked item by item against
	 * the committed state.
	 */
	@Override
	public boolean hasChangedOnScreen()
	{
		// if it is editable and a custom value is entered it might have changed - at least set to
		// true, in order to be checked
		if (mIsEditable && (mCustomValueSelected != mCustomValueSelectedOnScreen
				|| (mCustomValueSelectedOnScreen
						&& !TextUtils.equals(mCustomValue, mCustomValueOnScreen))))
		{
			return true;
		}
		// if any item has changed
		for (ListBoxItem item : mItems)
		{
			if (item.isSelectedOnScreen() != item.isSelected())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: parsed with item A selected, then committed with B selected; A's isSelected now
	 * differs from isSelectedInitial, so the result is true.
	 */
	@Override
	public boolean hasChanged()
	{
		// if it is editable and a custom value is entered it might have changed - at least set to
		// true, in order to be checked
		if (mIsEditable && (mCustomValueSelected != mCustomValueSelectedInitial
				|| (mCustomValueSelected
						&& !TextUtils.equals(mCustomValue, mCustomValueInitial))))
		{
			return true;
		}
		// if any item has changed
		for (ListBoxItem item : mItems)
		{
			if (item.isSelectedInitial() != item.isSelected())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A custom value of "  " trims to length 0 and does not count; the box is then done only if
	 * some item is selected.
	 */
	@Override
	public boolean isDone()
	{
		// if it is editable and a custom value is entered the field is defined, if trimmed string
		// length > 0
		if (mIsEditable && mCustomValueSelected && mCustomValue != null
				&& mCustomValue.trim().length() > 0)
		{
			return true;
		}

		// field is defined if any item is selected
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i).isSelected())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses display strings from getScreenValue, not keys, in item order.
	 */
	public String[] getItemTitles()
	{
		String[] itemTitles = new String[mItems.size()];
		for (int j = 0; j < mItems.size(); j++)
		{
			itemTitles[j] = mItems.get(j).getScreenValue();
		}
		return itemTitles;
	}

	/**
	 * A missing isEditable or items child causes a NullPointerException that becomes the Invalid
	 * exception, while an IllegalArgumentException from item parsing becomes the Unsupported one.
	 */
	public static ComboBox FromXmlElement(Element comboBoxElement)
			throws IllegalArgumentException, UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException
	{
		ComboBox comboBox = new ComboBox();

		if (comboBoxElement.getName().equals(XmlRootNode) == false)
		{
			throw new IllegalArgumentException(
					"Parsing comboBoxElement: Wrong Root Element found: "
							+ comboBoxElement.getName());
		}
		if (comboBoxElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing comboBoxElement: No child nodes");
		}

		// Reads the shared input-element attributes before the combo-specific children.
		comboBox.SetDefaultInputElementParametersFromXmlElement(comboBoxElement);

		try
		{
			comboBox.setEditable(
					comboBoxElement.getChildTextTrim(XmlNameIsEditable).equalsIgnoreCase("1"));
			String xmlValue = comboBoxElement.getChildTextTrim(XmlNameValue);

			List<Element> xmlItemElements = comboBoxElement.getChild(XmlNameItems)
					.getChildren("item");
			// Becomes true once some item's value equals the XML value, meaning the value names an
			// item rather than custom text.
			boolean customValueSelected = false;
			if (xmlItemElements != null)
			{
				ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
				for (int itemcount = 0; itemcount < xmlItemElements.size(); itemcount++)
				{
					items.add(ListBoxItem.FromXmlElement(xmlItemElements.get(itemcount)));
					// An item whose getValue returns null throws NullPointerException here, and
					// the whole parse fails as Invalid.
					if (items.get(itemcount).getValue().equals(xmlValue))
					{
						customValueSelected = true;
					}
				}
				// in case no entry was set and editing is enabled then set the custom value to true
				if (comboBox.isEditable() && customValueSelected == false && xmlValue != null
						&& xmlValue.length() > 0)
				{
					// Example: editable, value "Other", items "A" and "B"; nothing matches, so
					// "Other" becomes both the committed and the initial custom value and is
					// marked selected, which leaves hasChanged false until an edit.
					comboBox.setCustomValue(xmlValue);
					comboBox.mCustomValueInitial = comboBox.mCustomValue;
					comboBox.setCustomValueSelected(true);
					comboBox.mCustomValueSelectedInitial = comboBox.mCustomValueSelected;
				}
				// Items are attached only after every item has parsed without error.
				comboBox.setItems(items);
			}
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			SIGNificantLog.d(
					"comboBoxElement FromXmlElement, error: " + e.getLocalizedMessage());

			throw new UnsupportedWorkstepinformationException(
					"Parsing comboBoxElement: incorrect.");
		} catch (Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.d(
					"comboBoxElement FromXmlElement, error: " + e.getLocalizedMessage());

			throw new InvalidWorkstepinformationException("Parsing comboBoxElement: incorrect.");
		}

		return comboBox;
	}

	/**
	 * Returns null when hasChanged is false, so callers must handle a null element for untouched
	 * boxes.
	 */
	@Override
	public Element toXmlElement()
	{
		// only if editing is done allow creation of xml element
		if (hasChanged())
		{
			Element comboBoxElement = new Element(XmlRootNode);
			comboBoxElement.setAttribute(new Attribute("id", getId()));
			comboBoxElement
					.setAttribute(new Attribute("DocRefNumber", String.valueOf(getDocRefNumber())));

			// A selected custom value wins over any item; otherwise the key of the first selected
			// item is written, and if none is selected the value element stays empty.
			Element xmlValue = new Element(XmlNameValue);
			// check if editable and value entered
			if (mIsEditable && mCustomValueSelected && mCustomValue != null
					&& mCustomValue.length() > 0)
			{
				xmlValue.setText(mCustomValue);
			}
			else
			{
				for (ListBoxItem listBoxItem : mItems)
				{
					if (listBoxItem.isSelected())
					{
						xmlValue.setText(listBoxItem.getKey());
						break;
					}
				}
			}
			comboBoxElement.addContent(xmlValue);

			return comboBoxElement;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Reads on-screen state only: the custom text (possibly null) when it is selected on an
	 * editable box, otherwise the first item selected on screen, or "" if there is none.
	 */
	public String getSpinnerTitle()
	{
		// check if editable and value entered
		if (mIsEditable && mCustomValueSelectedOnScreen)
		{
			return mCustomValueOnScreen;
		}
		for (int j = 0; j < mItems.size(); j++)
		{
			ListBoxItem listBoxItem = mItems.get(j);
			if (listBoxItem.isSelectedOnScreen())
			{
				return listBoxItem.getScreenValue();
			}
		}
		return "";
	}

	/**
	 * Reads in exactly the order writeToParcel writes: superclass fields, three custom strings,
	 * four flags, then the items array; any reordering assigns values to the wrong fields.
	 */
	public ComboBox(Parcel parcel)
	{
		super();
		readFromParcel(parcel);
		mCustomValue = parcel.readString();
		mCustomValueOnScreen = parcel.readString();
		mCustomValueInitial = parcel.readString();
		boolean values[] = new boolean[4];
		parcel.readBooleanArray(values);
		mIsEditable = values[0];
		mCustomValueSelected = values[1];
		mCustomValueSelectedOnScreen = values[2];
		mCustomValueSelectedInitial = values[3];
		// Passes ListBoxItem's class loader so the item Parcelables can be recreated.
		Parcelable[] objectArray = parcel.readParcelableArray(ListBoxItem.class.getClassLoader());
		mItems = ListBoxItem
				.convertParcelableArrayList2ListBoxItemArrayList(new ArrayList<Parcelable>(Arrays
						.asList(objectArray)));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mCustomValue);
		dest.writeString(mCustomValueOnScreen);
		dest.writeString(mCustomValueInitial);
		dest.writeBooleanArray(new boolean[]{mIsEditable, mCustomValueSelected,
				mCustomValueSelectedOnScreen, mCustomValueSelectedInitial});
		// mItems must be non-null here; toArray fills the preallocated array, which already has
		// the list's size.
		Parcelable[] objectArray = new Parcelable[mItems.size()];
		objectArray = mItems.toArray(objectArray);
		dest.writeParcelableArray(objectArray, flags);
	}

	@Override
	public PdfFormField getDeepCopy(PdfFormsGroup newFormsGroup)
	{
		// The copy keeps the original id and DocRefNumber but belongs to newFormsGroup, and its
		// items are rebuilt through the ListBoxItem copy constructor.
		ComboBox copy = new ComboBox();
		// set fields of PdfFormField
		copy.mIsEditable = mIsEditable;
		copy.mCustomValue = mCustomValue;
		copy.mCustomValueOnScreen = mCustomValueOnScreen;
		copy.mCustomValueInitial = mCustomValueInitial;
		copy.mCustomValueSelected = mCustomValueSelected;
		copy.mCustomValueSelectedOnScreen = mCustomValueSelectedOnScreen;
		copy.mCustomValueSelectedInitial = mCustomValueSelectedInitial;
		// copy items
		if (mItems != null)
		{
			ArrayList<ListBoxItem> itemscopies = new ArrayList<ListBoxItem>();

			for (int j = 0; j < mItems.size(); j++)
			{
				itemscopies.add(new ListBoxItem(mItems.get(j)));
			}
			// set items copies to list box copy
			copy.mItems = itemscopies;
		}
		else
		{
			copy.mItems = null;
		}
		// set fields of PdfInputElement
		copy.setId(getId());
		copy.setPositionX(getPositionX());
		copy.setPositionY(getPositionY());
		copy.setHeight(getHeight());
		copy.setWidth(getWidth());
		copy.setPositionPage(getPositionPage());
		copy.setReadonly(isReadonly());
		copy.setRequired(isRequired());
		copy.setCustomOrder(getCustomOrder());
		copy.setType(getType());
		// set fields of InputElement
		copy.setFormsGroup(newFormsGroup);
		copy.setDocRefNumber(getDocRefNumber());
		// Paint, RectF and Matrix go through their copy constructors, so later changes to the
		// copy's drawing state do not reach the original.
		copy.setPaint(new Paint(getPaint()));
		copy.setOldScreenTextSize(getOldScreenTextSize());
		copy.setDocTextSize(getDocTextSize());
		copy.setScreenRect(new RectF(getScreenRect()));
		copy.setDocRect(new RectF(getDocRect()));
		copy.setScreenPos(getScreenPos().clone());
		copy.setOldScreenPos(getOldScreenPos().clone());
		copy.setDocPos(getDocPos().clone());
		copy.setSelected(isSelected());
		copy.setDocmatrix(new Matrix(getDocmatrix()));
		return copy;
	}

	/**
	 * Returns null rather than an empty list for null or empty input; an element that is not a
	 * ComboBox throws ClassCastException.
	 */
	public static ArrayList<ComboBox> convertParcelableArrayList2ComboBoxArrayList(
			ArrayList<Parcelable> parcelableArrayList)
	{
		ArrayList<ComboBox> result = null;

		if (parcelableArrayList != null && parcelableArrayList.size() > 0)
		{
			result = new ArrayList<ComboBox>();

			for (Parcelable pdfFormField : parcelableArrayList)
			{
				result.add((ComboBox) pdfFormField);
			}
		}
		return result;
	}

	/**
	 * Default serialization writes this class's own fields and serialize writes the rest;
	 * readObject must read them back in the same order.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException
	{
		o.defaultWriteObject();
		// additionally write own object
		serialize(o);
	}

	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		o.defaultReadObject();
		// additionally read own object
		deserialize(o);
	}
}
