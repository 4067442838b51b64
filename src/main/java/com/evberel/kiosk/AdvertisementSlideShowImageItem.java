/*
 * Image entry of a slide show. FromXmlElement builds it from an XML element, and the parcel
 * constructor and writeToParcel carry it across parcels. The parent writes the type, path and
 * bounds first and the interval follows them, so reading and writing must keep the same order.
 */
package com.evberel.kiosk;

import android.os.Parcel;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

/**
 * An image of a slide show (element "image": path, interval = seconds it is shown).
 */
public class AdvertisementSlideShowImageItem extends AdvertisementSlideShowItem
{
	private static final long serialVersionUID = 4128905766322004631L;

	private static final String INTERVAL_KEY = "interval";
	private static final int DEFAULT_INTERVAL_IN_SECONDS = 5;

	public int mIntervalInSeconds = DEFAULT_INTERVAL_IN_SECONDS;

	public AdvertisementSlideShowImageItem()
	{
		super(AdvertisementSlideShowItemType.image);
	}

	AdvertisementSlideShowImageItem(Parcel parcel)
	{
		super(AdvertisementSlideShowItemType.image, parcel);
		// Read after the base fields, mirroring writeToParcel, which appends it last.
		mIntervalInSeconds = parcel.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(mIntervalInSeconds);
	}

	/**
	 * The image item of the element; the path is required, the interval defaults to 5 seconds.
	 */
	public static AdvertisementSlideShowImageItem FromXmlElement(Element element) throws ArgumentNullException
	{
		if (element == null)
			throw new ArgumentNullException("Parsing " + AdvertisementSlideShowImageItem.class.getSimpleName() + " ... null object as parameter!");
		AdvertisementSlideShowImageItem item = new AdvertisementSlideShowImageItem();
		item.mPath = element.getAttributeValue(PATH_KEY);
		// Only a missing attribute fails here; an empty path is accepted.
		if (item.mPath == null)
			throw new IllegalArgumentException("Parsing " + AdvertisementSlideShowImageItem.class.getSimpleName() + ": no path");
		String interval = element.getAttributeValue(INTERVAL_KEY);
		// Surrounding spaces are trimmed, so " 30 " gives 30; a non-numeric value throws
		// NumberFormatException.
		if (interval != null && interval.trim().length() > 0)
			item.mIntervalInSeconds = Integer.parseInt(interval.trim());
		return item;
	}
}
