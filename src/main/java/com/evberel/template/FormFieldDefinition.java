package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Immutable class. It represents one Key value pair for filling out the PdfForm.
 */
public class FormFieldDefinition implements Parcelable
{
	/**
	 * Both strings start as "", so the value-only constructor leaves the key empty, and
	 * TemplateDefinition.addFormFieldValues rejects an empty key.
	 */
	private String key = "";
	private String value = "";
	private boolean readOnly = false;

	public static final Parcelable.Creator<FormFieldDefinition> CREATOR = new Creator<FormFieldDefinition>()
	{
		@Override
		public FormFieldDefinition createFromParcel(Parcel source)
		{
			return new FormFieldDefinition(source);
		}

		@Override
		public FormFieldDefinition[] newArray(int size)
		{
			return new FormFieldDefinition[size];
		}
	};

	/**
	 * Reads key, value, then a one-element boolean array, in the order writeToParcel writes them.
	 * Changing either side alone misaligns every later field.
	 */
	public FormFieldDefinition(Parcel source)
	{
		this.key = source.readString();
		this.value = source.readString();
		this.readOnly = source.createBooleanArray()[0];
	}

	/**
	 * Constructor that takes the value only.
	 * This is usable for Text&Checkboxes or multi select list box.
	 * In case of multi select list box the values must be concat via the 
	 * {@link FormFieldDefinition#MULTI_SELECT_LISTBOX_SEPARATOR}.
	 * Unlike the other types Listboxes are delimited.
	 * 
	 * @param value The value, null is converted to an empty string.
	 */
	public FormFieldDefinition(String value, boolean readOnly)
	{
		this.value = ( value != null ) ? value : "";
		this.readOnly = readOnly;
	}

	/**
	 * Constructor that takes key and value.
	 * 
	 * @param key null is converted to an empty string.
	 * @param value null is converted.
	 */
	public FormFieldDefinition(String key, String value, boolean readOnly)
	{
		// Value and readOnly are set first by the two-argument constructor; the key then replaces
		// its "" default.
		this( value, readOnly );
		this.key = ( key != null ) ? key : "";
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1)
	{
		dest.writeString( this.key );
		dest.writeString( this.value );
		// Written as a one-element array because the Parcel constructor reads element [0] of
		// createBooleanArray().
		dest.writeBooleanArray( new boolean[] { this.readOnly } );
	}

	public String getKey()
	{
		return this.key;
	}

	public String getValue()
	{
		return this.value;
	}
	
	public boolean getReadOnly()
	{
		return this.readOnly;
	}
	
	/**
	 * Is used if a multi select list box has more than one value.
	 */
	public static final String MULTI_SELECT_LISTBOX_SEPARATOR = "°°°";
}
