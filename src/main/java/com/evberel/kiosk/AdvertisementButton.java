/*
 * Holds a button's text, alignment, text colour, font and image path on top of the fields
 * inherited from AdvertisementContent. It moves those values over two routes: an Android Parcel
 * and a JDOM2 XML element. The parcel constructor and writeToParcel each let the base class handle
 * its part first, then read or write the same five fields in the same order. FromXmlElement throws
 * for a null or misnamed element. After that it lets the base class parse the shared attributes,
 * reads the button attributes, and turns any failure into a null result.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.TextAlignment;
import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class AdvertisementButton extends AdvertisementContent {

  private static final long serialVersionUID = 5959239638470604226L;

  /**
   * Rebuilds buttons for Parcel.readParcelable and readTypedList; AdvertisementScreen passes it to
   * readTypedList for its button list.
   */
  public static final Parcelable.Creator<AdvertisementButton> CREATOR =
      new Parcelable.Creator<AdvertisementButton>() {
        public AdvertisementButton createFromParcel(Parcel in) {
          return new AdvertisementButton(in);
        }

        public AdvertisementButton[] newArray(int size) {
          return new AdvertisementButton[size];
        }
      };

  
  // *************************************************
  // Xml Tag names
  // *************************************************
  private static final String TEXT_KEY = "text";
  private static final String FONT_KEY = "font";
  private static final String VERTICAL_ALIGN_KEY = "vTextAlign";
  private static final String HORIZONTAL_ALIGN_KEY = "hTextAlign";
  private static final String TEXT_COLOR_KEY = "textColor";
  private static final String IMAGE_KEY = "image";
  
  /**
   * The element name FromXmlElement insists on; AdvertisementScreen also uses it to pick button
   * children out of a screen element.
   */
  public static final String XmlRootNode = "button";

  // *************************************************
  // properties
  // *************************************************
  public String mText;
  public TextAlignment mTextAlignment;
  /**
   * Packed ARGB int from Color.parseColor, so "#FF0000" becomes 0xFFFF0000.
   */
  public int mTextColor;
  public String mFont;
  public String mImagePath;

  /**
   * Reads in exactly the order writeToParcel writes, base fields first through initParcel; any
   * mismatch would shift every later value.
   */
  public AdvertisementButton(Parcel parcel) {
   super.initParcel(parcel);
   mText = parcel.readString();
   mTextAlignment = parcel.readParcelable(TextAlignment.class.getClassLoader());
   mTextColor = parcel.readInt();
   mFont = parcel.readString();
   mImagePath = parcel.readString();
  }

  /**
   * Leaves all fields at their defaults for FromXmlElement to fill.
   */
  public AdvertisementButton() {

  }
  
  @Override
  public int describeContents() {
    return super.describeContents();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(mText);
    // A null alignment is written as a null marker and read back as null by the parcel
    // constructor.
    dest.writeParcelable(mTextAlignment, flags);
    dest.writeInt(mTextColor);
    dest.writeString(mFont);
    dest.writeString(mImagePath);
  }

  /**
   * Parses from the given xml element. Throws exceptions if the xml input
   * is invalid
   * 
   * @param element
   *          xml element which may contains {@link AdvertisementButton}
   *          properties
   * @return parsed instance, or null if parsing failed
   * @throws IllegalArgumentException
   *           throws an exception if the xml element is invalid
   */
  public static AdvertisementButton FromXmlElement(Element element) throws ArgumentNullException,
      IllegalArgumentException {
    // These two checks sit before the try block, so a null or wrong element throws instead of
    // returning null.
    if (element == null)
      throw new ArgumentNullException("Parsing " + AdvertisementButton.class.getSimpleName()
                                      + " ... null object as parameter!");

      if (!element.getName().equals(XmlRootNode))
      throw new IllegalArgumentException("Parsing " + AdvertisementButton.class.getSimpleName() + " ... Wrong Root Element found: "
                                         + element.getName());

    AdvertisementButton parsedInstance = null;

    try {
      parsedInstance = new AdvertisementButton();

      // base class properties
      parsedInstance.ParseBaseXmlElement(element);

      // item properties
      parsedInstance.mText = element.getAttributeValue(TEXT_KEY);

      parsedInstance.mFont = element.getAttributeValue(FONT_KEY);
      parsedInstance.mImagePath = element.getAttributeValue(IMAGE_KEY);

      TextAlignment alignment = new TextAlignment();
      // Enum valueOf throws for an unknown name, and throws NullPointerException when the
      // attribute is missing; the catch below then turns the whole button into null.
      alignment.VerticalAlignment = TextAlignment.Vertical.valueOf(element.getAttributeValue(VERTICAL_ALIGN_KEY));
      alignment.HorizontalAlignment = TextAlignment.Horizontal.valueOf(element.getAttributeValue(HORIZONTAL_ALIGN_KEY));

      parsedInstance.mTextAlignment = alignment;
      String colorString = element.getAttributeValue(TEXT_COLOR_KEY);
      // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; an unparsable or missing
      // value also ends in the catch.
      parsedInstance.mTextColor = Color.parseColor(colorString);

    }
    catch (Exception ex) {
      // The error is only printed; the caller gets null, and AdvertisementScreen drops null
      // buttons.
      ex.printStackTrace();
      parsedInstance = null;
    }
    return parsedInstance;
  }

}
