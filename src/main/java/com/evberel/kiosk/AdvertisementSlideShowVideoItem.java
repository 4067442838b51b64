/*
 * Video entry of a slide show, built from an XML element by FromXmlElement or rebuilt from a
 * parcel by the parent's CREATOR. It adds no fields, so its parcel holds only the parent's type,
 * path and bounds.
 */
package com.evberel.kiosk;

import android.os.Parcel;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

/**
 * A video of a slide show (element "video": path); the next item follows when it has played.
 */
public class AdvertisementSlideShowVideoItem extends AdvertisementSlideShowItem
{
	private static final long serialVersionUID = -5271838450934519046L;

	public AdvertisementSlideShowVideoItem()
	{
		super(AdvertisementSlideShowItemType.video);
	}

	AdvertisementSlideShowVideoItem(Parcel parcel)
	{
		super(AdvertisementSlideShowItemType.video, parcel);
	}

	public static AdvertisementSlideShowVideoItem FromXmlElement(Element element) throws ArgumentNullException
	{
		if (element == null)
			throw new ArgumentNullException("Parsing " + AdvertisementSlideShowVideoItem.class.getSimpleName() + " ... null object as parameter!");
		AdvertisementSlideShowVideoItem item = new AdvertisementSlideShowVideoItem();
		item.mPath = element.getAttributeValue(PATH_KEY);
		// Only an absent path attribute is rejected; an empty one passes, and resolve later turns
		// it into no file.
		if (item.mPath == null)
			throw new IllegalArgumentException("Parsing " + AdvertisementSlideShowVideoItem.class.getSimpleName() + ": no path");
		return item;
	}
}
