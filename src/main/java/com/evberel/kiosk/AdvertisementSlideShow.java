/*
 * Models a slide show region holding an ordered list of image and video items. FromXmlElement lets
 * the base class read the shared attributes, then walks every child element. It builds an image or
 * video item for children with those names, matched case-insensitively, and gives each item a Rect
 * spanning the slide show's own bounds. Parceling writes the base fields and then the typed item
 * list, and the parcel constructor reads them back in that order. containsAnyImage and
 * containsAnyVideo scan the list for an item of their type.
 */
package com.evberel.kiosk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.pdf.exceptions.ArgumentNullException;

import java.util.ArrayList;

import org.jdom2.Element;

public class AdvertisementSlideShow extends AdvertisementContent
{	
  private static final long serialVersionUID = -4470699121872994992L;

  public static final Parcelable.Creator<AdvertisementSlideShow> CREATOR = new Parcelable.Creator<AdvertisementSlideShow>() {
	    public AdvertisementSlideShow createFromParcel(Parcel in) {
	        return new AdvertisementSlideShow(in);
	    }

	    public AdvertisementSlideShow[] newArray(int size) {
	        return new AdvertisementSlideShow[size];
	    }
	};

	/**
	 * AdvertisementScreen looks up its slide show child by this name.
	 */
	public static final String XmlRootNode = "slideShow";

	//*************************************************
	// properties
	//*************************************************
	private ArrayList<AdvertisementSlideShowItem> mAdSlideShowItems = new ArrayList<AdvertisementSlideShowItem>();
		
	public AdvertisementSlideShow(Parcel parcel)
	{
	  // Base data must be read first, because writeToParcel writes it before the item list.
	  super.initParcel(parcel);
	  
	  mAdSlideShowItems = new ArrayList<AdvertisementSlideShowItem>();
	  // Uses the common AdvertisementSlideShowItem CREATOR for both image and video items.
	  parcel.readTypedList(mAdSlideShowItems, AdvertisementSlideShowItem.CREATOR);
	}

	public AdvertisementSlideShow()
	{
	  
	}
	
	/**
	 * Returns the items on the slideshow
	 */
	public ArrayList<AdvertisementSlideShowItem> getSlideShowItems()
	{
		return mAdSlideShowItems;
	}
	
	public boolean containsAnyItem()
	{
		// AdvertisementScreen relies on this to treat an empty slide show the same as a missing
		// one.
		return ((mAdSlideShowItems != null) && (!mAdSlideShowItems.isEmpty()));
	}
	
	public boolean containsAnyImage()
	{
		// Returns at the first image item; an empty list gives false.
		if (mAdSlideShowItems != null)
		{
			for(AdvertisementSlideShowItem item:mAdSlideShowItems)
			{
				if (item.mItemType == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.image)
					return true;
			}
		}
		return false;
	}
	
  public boolean containsAnyVideo()
  {
    if (mAdSlideShowItems != null)
    {
      // Same scan as containsAnyImage, but matching the video type.
      for (AdvertisementSlideShowItem item : mAdSlideShowItems)
      {
        if (item.mItemType == AdvertisementSlideShowItem.AdvertisementSlideShowItemType.video)
          return true;
      }
    }
    return false;
  }
	
	@Override
	public int describeContents()
	{
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	  // Must come before the item list, to match the parcel constructor.
	  super.writeToParcel(dest, flags);
		dest.writeTypedList(mAdSlideShowItems);
	}
	
	/**
	 * parses the slide show from the given xml element;
	 * throws exceptions if the xml input is invalid
	 * @param element
	 * @return parsed instance, or null if parsing failed
	 * @throws IllegalArgumentException
	 */
	public static AdvertisementSlideShow FromXmlElement(Element element) throws ArgumentNullException, IllegalArgumentException
	{
		if (element == null)
		  throw new ArgumentNullException("Parsing " + AdvertisementSlideShow.class.getSimpleName() + " ... null object as parameter!");
		
		if (!element.getName().equals(XmlRootNode))
		  throw new IllegalArgumentException("Parsing " + AdvertisementSlideShow.class.getSimpleName() + " ... Wrong Root Element found: " + element.getName());		
		
		
		AdvertisementSlideShow parsedInstance = null;
		
		try
		{	
		  parsedInstance = new AdvertisementSlideShow();

		  //base class properties
      parsedInstance.ParseBaseXmlElement(element);
		  
			// Items keep the XML child order, which is the order the slides appear in the list.
			for (Element curChild:element.getChildren())
			{
				AdvertisementSlideShowItem ai = null;
				if (curChild.getName().equalsIgnoreCase("image"))
					ai = AdvertisementSlideShowImageItem.FromXmlElement(curChild);
        else if (curChild.getName().equalsIgnoreCase("video"))
          ai = AdvertisementSlideShowVideoItem.FromXmlElement(curChild);
				
				// Children other than image or video, and items whose parser returns null, are
				// skipped without failing the slide show.
				if (ai == null)
					continue;
				
				// every item gets the bounds of the slide show
				ai.setSize(new Rect(parsedInstance.mPositionX, 
				                    parsedInstance.mPositionY, 
				                    parsedInstance.mPositionX + parsedInstance.mWidth, 
				                    parsedInstance.mPositionY + parsedInstance.mHeight));
				// Each item has been sized from the base position and size, so the base attributes
				// must be parsed before this loop. For x 100, y 50, width 400 and height 300 the
				// Rect is (100, 50, 500, 350), since Rect takes right and bottom edges rather than
				// width and height.
				parsedInstance.mAdSlideShowItems.add(ai);
			}
		}
		catch (Exception ex)
		{
			// Any exception, including one from a child parser, discards the whole slide show;
			// AdvertisementScreen then fails as well.
			ex.printStackTrace();
			parsedInstance = null;
		}
		return parsedInstance;
	}

}
