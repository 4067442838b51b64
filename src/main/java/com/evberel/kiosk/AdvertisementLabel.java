/*
 * Describes a text label with text, alignment, text colour, font and an optional image path, on
 * top of the inherited content fields. It is built either from a Parcel or from an XML element
 * named "label". Parceling writes the base fields first and then these five in a fixed order, and
 * the parcel constructor reads them back in the same order. FromXmlElement throws for a null or
 * misnamed element. After the base class parses the shared attributes, any error from the label
 * attributes makes it return null.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.TextAlignment;
import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class AdvertisementLabel extends AdvertisementContent {	
	
  private static final long serialVersionUID = -2697742875515176124L;

  /**
   * Used by readParcelable and readTypedList; AdvertisementScreen passes it to readTypedList for
   * its label list.
   */
  public static final Parcelable.Creator<AdvertisementLabel> CREATOR = new Parcelable.Creator<AdvertisementLabel>() {
	    public AdvertisementLabel createFromParcel(Parcel in) {
	        return new AdvertisementLabel(in);
	    }

	    public AdvertisementLabel[] newArray(int size) {
	        return new AdvertisementLabel[size];
	    }
	};
	
	// *************************************************
	// Xml Tag names
	// *************************************************
	private static final String TEXT_KEY = "text";
	private static final String FONT_KEY = "font";
	private static final String VERTICAL_ALIGN_KEY = "vTextAlign";
	private static final String HORIZONTAL_ALIGN_KEY = "hTextAlign";
	private static final String IMAGE_KEY = "image";
	
	private static final String TEXT_COLOR_KEY = "textColor";
	/**
	 * AdvertisementScreen picks label children by this name, and FromXmlElement rejects any other
	 * element name.
	 */
	public static final String XmlRootNode = "label";
	
	// *************************************************
	// properties
	// *************************************************
	public String mText;
	public TextAlignment mTextAlignment;
	/**
	 * ARGB int as produced by Color.parseColor, for example "#00FF00" gives 0xFF00FF00.
	 */
	public int mTextColor;
	public String mFont;
	public String mImagePath;

	/**
	 * The base part comes first through initParcel, then the fields in the order writeToParcel
	 * writes them; reordering either side corrupts every following value.
	 */
	public AdvertisementLabel(Parcel parcel) {
	  super.initParcel(parcel);
	  mText = parcel.readString();
	  mTextAlignment = parcel.readParcelable(TextAlignment.class.getClassLoader());
	  mTextColor = parcel.readInt();
	  mFont = parcel.readString();
	  mImagePath = parcel.readString();
	}

	/**
	 * All fields stay null or zero until FromXmlElement sets them.
	 */
	public AdvertisementLabel() {

	}
  
  @Override
  public int describeContents() {
    return super.describeContents();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(mText);
    // Null is allowed here; it is written as a null marker and read back as null.
    dest.writeParcelable(mTextAlignment, flags);
    dest.writeInt(mTextColor);
    dest.writeString(mFont);
    dest.writeString(mImagePath);
  }

  /**
   * parses the item from the given xml element; throws exceptions if the
   * xml input is invalid
   * 
   * @param element
   *          {@link AdvertisementLabel} as an xml element
   * @return parsed instance, or null if parsing failed
   * @throws IllegalArgumentException
   */
  public static AdvertisementLabel FromXmlElement(Element element) throws ArgumentNullException,
      IllegalArgumentException {
    // These checks run outside the try, so null and a wrong element name throw to the caller
    // instead of producing null.
    if (element == null)
      throw new ArgumentNullException("Parsing " + AdvertisementLabel.class.getSimpleName()
                                      + " ... null object as parameter!");

    if (!element.getName().equals(XmlRootNode))
      throw new IllegalArgumentException("Parsing " + AdvertisementLabel.class.getSimpleName()
                                         + " ... Wrong Root Element found: " + element.getName());

    AdvertisementLabel parsedInstance = null;

    try {

      parsedInstance = new AdvertisementLabel();

      // base class properties
      parsedInstance.ParseBaseXmlElement(element);

      // item properties
      parsedInstance.mText = element.getAttributeValue(TEXT_KEY);

      parsedInstance.mFont = element.getAttributeValue(FONT_KEY);
      parsedInstance.mImagePath = element.getAttributeValue(IMAGE_KEY);

      TextAlignment alignment = new TextAlignment();
      // Enum valueOf throws IllegalArgumentException for an unknown name and NullPointerException
      // for a missing attribute; both are caught below, so a label needs both alignment
      // attributes.
      alignment.VerticalAlignment = TextAlignment.Vertical.valueOf(element.getAttributeValue(VERTICAL_ALIGN_KEY));
      alignment.HorizontalAlignment = TextAlignment.Horizontal.valueOf(element.getAttributeValue(HORIZONTAL_ALIGN_KEY));

      parsedInstance.mTextAlignment = alignment;
      String colorString = element.getAttributeValue(TEXT_COLOR_KEY);
      // An absent or malformed textColor makes parseColor throw, which also discards the label.
      parsedInstance.mTextColor = Color.parseColor(colorString);

    }
    catch (Exception ex) {
      // The exception is only printed; returning null lets AdvertisementScreen skip this label and
      // keep the others.
      ex.printStackTrace();
      parsedInstance = null;
    }
    return parsedInstance;
  }

}
