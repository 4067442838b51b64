/*
 * Describes a checkable item with an id, a group id, a boolean value and image paths for its
 * checked and unchecked states. It can be built from a Parcel or from an XML element. Its parcel
 * layout comes after the base class fields: both image paths, then the value as a one-element
 * boolean array, then id and group id. The constructor and writeToParcel must keep that order.
 * FromXmlElement throws for a null or misnamed element and turns any later failure into null.
 */
package com.evberel.kiosk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class AdvertisementCheckedItem extends AdvertisementContent
{
  
  private static final long serialVersionUID = -6392031229445098832L;
  
  public static final Parcelable.Creator<AdvertisementCheckedItem> CREATOR = new Parcelable.Creator<AdvertisementCheckedItem>() {
    public AdvertisementCheckedItem createFromParcel(Parcel in) {
        return new AdvertisementCheckedItem(in);
    }

    public AdvertisementCheckedItem[] newArray(int size) {
        return new AdvertisementCheckedItem[size];
    }
};

  // *************************************************
  // Xml Tag names
  // *************************************************
  private static final String ID_KEY = "id";
  private static final String GROUP_ID_KEY = "groupId";
  private static final String VALUE_KEY = "value";
  private static final String CHECKED_IMAGE_KEY = "checkedImage";
  private static final String UNCHECKED_IMAGE_KEY = "uncheckedImage";
  
  /**
   * The element name FromXmlElement requires; AdvertisementScreen selects children by it.
   */
  public static final String XmlRootNode = "checkItem";

  /**
   * True only when the XML value attribute is exactly "1".
   */
  public boolean mValue;
  public String mId;
  public String mGroupId;
  public String mCheckedImagePath;
  public String mUncheckedImagePath;
		
	/**
	 * Must mirror writeToParcel field for field, starting with the base class data read through
	 * initParcel.
	 */
	public AdvertisementCheckedItem(Parcel parcel)
	{
	  super.initParcel(parcel);
	  mCheckedImagePath = parcel.readString();
	  mUncheckedImagePath = parcel.readString();
	  // The flag travels as a one-element array to match writeBooleanArray, and the array length
	  // must match what was written.
	  boolean[] val = new boolean[1];
	  parcel.readBooleanArray(val);
	  mValue = val[0];
	  mId  = parcel.readString();
	  mGroupId  = parcel.readString();
	}
	
	
	public AdvertisementCheckedItem()
	{

	}
	
  @Override
  public int describeContents()
  {
    return super.describeContents();
  }

  
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
   super.writeToParcel(dest, flags);
   dest.writeString(mCheckedImagePath);
   dest.writeString(mUncheckedImagePath);
   // Wrapped in an array so the constructor's readBooleanArray can read it back.
   dest.writeBooleanArray(new boolean[] {mValue});
   dest.writeString(mId);
   dest.writeString(mGroupId);
  }
	
  /**
	 * parses the checked item from the given xml element;
	 * throws exceptions if the xml input is invalid
	 * @param element
	 * @return parsed instance, or null if parsing failed
	 * @throws IllegalArgumentException
	 */
	public static AdvertisementCheckedItem FromXmlElement(Element element) throws ArgumentNullException, IllegalArgumentException
	{
		if (element == null)
		  throw new ArgumentNullException("Parsing " + AdvertisementCheckedItem.class.getSimpleName() + " ... null object as parameter!");

		if (!element.getName().equals(XmlRootNode))
		  throw new IllegalArgumentException("Parsing " + AdvertisementCheckedItem.class.getSimpleName() + " ... Wrong Root Element found: " + element.getName());

		AdvertisementCheckedItem parsedInstance = null;
		
		try
		{
			parsedInstance = new AdvertisementCheckedItem();
			
			// base class properties
			parsedInstance.ParseBaseXmlElement(element);
			
			// item properties
			parsedInstance.mCheckedImagePath = element.getAttributeValue(CHECKED_IMAGE_KEY);
			parsedInstance.mUncheckedImagePath = element.getAttributeValue(UNCHECKED_IMAGE_KEY);
			// Any string other than "1", such as "true", gives false; a missing attribute makes
			// equals throw, and the whole item becomes null.
			parsedInstance.mValue = element.getAttributeValue(VALUE_KEY).equals("1") ? true : false;
			parsedInstance.mId = element.getAttributeValue(ID_KEY);
			parsedInstance.mGroupId = element.getAttributeValue(GROUP_ID_KEY);
			
		}
		catch (Exception ex)
		{
			// The failure is only printed, and the caller receives null, so AdvertisementScreen
			// simply skips this item.
			ex.printStackTrace();
			parsedInstance = null;
		}
		return parsedInstance;
	}
}
