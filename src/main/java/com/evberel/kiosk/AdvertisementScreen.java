/*
 * Models one kiosk screen: an id, a background colour, an optional slide show, and lists of
 * labels, buttons and checked items. FromXmlElement reads the screen attributes, then hands the
 * slideShow child and each label, button and checkItem child to that type's own FromXmlElement,
 * keeping only non-null results. writeToParcel writes id, colour, slide show and then the three
 * typed lists. The parcel constructor reads them back in that order using each type's CREATOR. The
 * containsAny methods are null-safe checks over these fields.
 */
package com.evberel.kiosk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.jdom2.Element;

public class AdvertisementScreen implements Parcelable, Serializable {

  /**
   * Needed because the class implements Serializable alongside Parcelable.
   */
  private static final long serialVersionUID = -2377381985749522767L;

  public static final Parcelable.Creator<AdvertisementScreen> CREATOR = new Parcelable.Creator<AdvertisementScreen>() {
    public AdvertisementScreen createFromParcel(Parcel in) {
      return new AdvertisementScreen(in);
    }

    public AdvertisementScreen[] newArray(int size) {
      return new AdvertisementScreen[size];
    }
  };

  // *************************************************
  // XML Tag Names
  // *************************************************
  public static final String XmlRootNode = "AdvertisementScreen";

  private static final String BACK_COLOR_KEY = "backColor";

  private static final String ID_KEY = "id";

  public int mBackColor;
  /**
   * A random id so a screen made with the default constructor has one; FromXmlElement overwrites
   * it with the id attribute, which is null when that attribute is absent.
   */
  public String mId = UUID.randomUUID().toString();

  private AdvertisementSlideShow mAdSlideShow;
  private ArrayList<AdvertisementLabel> mAdLabels = new ArrayList<AdvertisementLabel>();
  private ArrayList<AdvertisementButton> mAdButtons = new ArrayList<AdvertisementButton>();
  private ArrayList<AdvertisementCheckedItem> mAdCheckItems = new ArrayList<AdvertisementCheckedItem>();

  /**
   * Field order must match writeToParcel exactly: id, colour, slide show, labels, buttons, checked
   * items.
   */
  public AdvertisementScreen(Parcel parcel) {
    mId = parcel.readString();
    mBackColor = parcel.readInt();
    // Returns null when a null slide show was written, so mAdSlideShow may be null after
    // unparcelling.
    mAdSlideShow = parcel.readParcelable(AdvertisementSlideShow.class.getClassLoader());

    mAdLabels = new ArrayList<AdvertisementLabel>();
    parcel.readTypedList(mAdLabels, AdvertisementLabel.CREATOR);

    mAdButtons = new ArrayList<AdvertisementButton>();
    parcel.readTypedList(mAdButtons, AdvertisementButton.CREATOR);

    mAdCheckItems = new ArrayList<AdvertisementCheckedItem>();
    parcel.readTypedList(mAdCheckItems, AdvertisementCheckedItem.CREATOR);
  }

  public AdvertisementScreen() {
    // Black until a parsed backColor or a parcelled value replaces it.
    mBackColor = Color.BLACK;
  }

  /**
   * Returns the slideshow
   */
  public AdvertisementSlideShow getAdvertisementSlideShow() {
    return mAdSlideShow;
  }

  public boolean containsAnyAdvertisementSlideShow() {
    // False both when there is no slide show and when it has no items.
    return ((mAdSlideShow != null) && (mAdSlideShow.containsAnyItem()));
  }

  /**
   * Returns all labels
   */
  public ArrayList<AdvertisementLabel> getAdvertisementLabel() {
    // Returns the live list rather than a copy, so changes made by a caller change this screen.
    return mAdLabels;
  }

  public boolean containsAnyAdvertisementLabel() {
    return ((mAdLabels != null) && (!mAdLabels.isEmpty()));
  }

  /**
   * Returns all advertising buttons
   */
  public ArrayList<AdvertisementButton> getAdvertisementButtons() {
    return mAdButtons;
  }

  public boolean containsAnyAdvertisementButtons() {
    return ((mAdButtons != null) && (!mAdButtons.isEmpty()));
  }

  /**
   * Returns all checked items
   */
  public ArrayList<AdvertisementCheckedItem> getCheckedItems() {
    return mAdCheckItems;
  }

  public boolean containsAnyCheckedItems() {
    return ((mAdCheckItems != null) && (!mAdCheckItems.isEmpty()));
  }

  /**
   * parses the screen from the given xml element; throws exceptions if the
   * xml input is invalid
   * 
   * @param element
   *          the screen as xml element
   * @return parsed instance, or null if parsing failed
   * @throws IllegalArgumentException
   */
  public static AdvertisementScreen FromXmlElement(Element element) throws ArgumentNullException,
      IllegalArgumentException {
    if (element == null)
      throw new ArgumentNullException("Parsing " + AdvertisementScreen.class.getSimpleName()
                                      + " ... null object as parameter!");

    if (!element.getName().equals(XmlRootNode))
      throw new IllegalArgumentException("Parsing " + AdvertisementScreen.class.getSimpleName()
                                         + " ... Wrong Root Element found: " + element.getName());

    // A screen element with no children at all is rejected before parsing starts.
    if (element.getChildren().isEmpty())
      throw new IllegalArgumentException("Parsing " + AdvertisementScreen.class.getSimpleName()
                                         + ": No child nodes");

    AdvertisementScreen parsedInstance = null;

    try {

      parsedInstance = new AdvertisementScreen();

      // May be null; AdvertisementScreens' lookup by id skips screens whose id is null or empty.
      parsedInstance.mId = element.getAttributeValue(ID_KEY);
      // A missing or malformed backColor throws, and the catch turns the whole screen into null.
      parsedInstance.mBackColor = Color.parseColor(element.getAttributeValue(BACK_COLOR_KEY));
      // getChild returns null when there is no slideShow child, and the slide show parser throws
      // for null, so such a screen also ends up null.
      parsedInstance.mAdSlideShow = AdvertisementSlideShow.FromXmlElement(element.getChild(AdvertisementSlideShow.XmlRootNode));

      // labels
      for (Element curElement : element.getChildren(AdvertisementLabel.XmlRootNode)) {
        // Only direct children named "label" are visited; a label that fails to parse comes back
        // null and is skipped without failing the screen.
        AdvertisementLabel adScreen = AdvertisementLabel.FromXmlElement(curElement);
        if (adScreen != null)
          parsedInstance.mAdLabels.add(adScreen);
      }

      // buttons
      for (Element curElement : element.getChildren(AdvertisementButton.XmlRootNode)) {
        // Buttons are handled the same way: one bad button is dropped and the rest are kept.
        AdvertisementButton adScreen = AdvertisementButton.FromXmlElement(curElement);
        if (adScreen != null)
          parsedInstance.mAdButtons.add(adScreen);
      }

      // checked items
      for (Element curElement : element.getChildren(AdvertisementCheckedItem.XmlRootNode)) {
        // Checked items likewise; their list order follows the XML order.
        AdvertisementCheckedItem adScreen = AdvertisementCheckedItem.FromXmlElement(curElement);
        if (adScreen != null)
          parsedInstance.mAdCheckItems.add(adScreen);
      }
    }
    catch (Exception ex) {
      // Any failure here discards the whole screen, including children already parsed;
      // AdvertisementScreens then leaves it out.
      ex.printStackTrace();
      parsedInstance = null;
    }
    return parsedInstance;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags apply.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mId);
    dest.writeInt(mBackColor);
    // Writes a null marker when there is no slide show, which the parcel constructor reads back as
    // null.
    dest.writeParcelable(mAdSlideShow, flags);
    dest.writeTypedList(mAdLabels);
    dest.writeTypedList(mAdButtons);
    dest.writeTypedList(mAdCheckItems);
  }

}
