package com.evberel.kiosk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.CheckString;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The list of screens plus the id of the one to show by default. The default id is parcelled
 * before the list.
 */
public class AdvertisementScreens extends ArrayList<AdvertisementScreen> implements Parcelable
{
	
	private static final long serialVersionUID = -8725120143358028125L;
	
	public static final Parcelable.Creator<AdvertisementScreens> CREATOR = new Parcelable.Creator<AdvertisementScreens>() {
	    public AdvertisementScreens createFromParcel(Parcel in) {
	        return new AdvertisementScreens(in);
	    }

	    public AdvertisementScreens[] newArray(int size) {
	        return new AdvertisementScreens[size];
	    }
	};
	
	// *************************************************
	// Xml Tag Names
	// *************************************************
	public static final String XmlRootNode = "AdvertisementScreens";
	
	private static final String DEFAULT_KEY = "default";
	
	// *************************************************
	// properties
	// *************************************************
	private String mDefault = null;
	
	public AdvertisementScreens(Parcel parcel)
	{
	  mDefault = parcel.readString();
	  ArrayList<AdvertisementScreen> tmpList = new ArrayList<AdvertisementScreen>();
	  parcel.readTypedList(tmpList, AdvertisementScreen.CREATOR);
	  addAll(tmpList);
	}
	
	public AdvertisementScreens()
	{

	}
	
	/**
	 * Returns the default screen if it exists, otherwise the first screen.
	 * @return returns the screen which is identified by the default id
	 */
	public AdvertisementScreen getDefault()
	{
		// With no default id, or one that matches no screen, the first screen is returned. The
		// result is null only when the list is empty.
		if (!isEmpty())
		{
			AdvertisementScreen defaultScreen = getAdvertisementScreenById(mDefault);
			if (defaultScreen == null)
				return get(0);
			else
				return defaultScreen;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the screen with the given id 
	 * @param id (id of screen)
	 * @return returns the found screen
	 */
	public AdvertisementScreen getAdvertisementScreenById(String id)
	{
		// Ids compare case-insensitively, and the first match in list order wins. Screens with a
		// null or empty id never match, and a null id argument matches nothing.
		if (!isEmpty())
		{
			for(AdvertisementScreen curScreen:this)
			{
			  if(!CheckString.isNullOrEmpty(curScreen.mId))
				if (curScreen.mId.equalsIgnoreCase(id))
				  return curScreen;
			}
		}
		return null;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mDefault);
		dest.writeTypedList(this);
	}
	
	/**
	 * parses the screens from the given xml element;
	 * throws exceptions if the xml input is invalid
	 * @param element
	 * @return parsed instance
	 * @throws IllegalArgumentException
	 */
	public static AdvertisementScreens FromXmlElement(Element element) throws ArgumentNullException, IllegalArgumentException
	{
		// Unlike the other parsers, this one never returns null. A screen that fails to parse is
		// skipped, and an exception keeps the screens added before it.
		AdvertisementScreens parsedInstance = new AdvertisementScreens();
		if (element == null)
		  throw new ArgumentNullException("Parsing " + AdvertisementScreens.class.getSimpleName() + " ... null object as parameter!");

		if (!element.getName().equals(XmlRootNode))
		  throw new IllegalArgumentException("Parsing " + AdvertisementScreens.class.getSimpleName() + " ... Wrong Root Element found: " + element.getName());

		if (element.getChildren().isEmpty())
		  throw new IllegalArgumentException("Parsing " + AdvertisementScreens.class.getSimpleName() + ": No child nodes");

		try
		{		  
			// Stays null when the default attribute is absent; getDefault then falls back to the
			// first screen.
			parsedInstance.mDefault = element.getAttributeValue(DEFAULT_KEY);		

			for (Element curElement:element.getChildren(AdvertisementScreen.XmlRootNode))
			{
				AdvertisementScreen adScreen = AdvertisementScreen.FromXmlElement(curElement);
				if (adScreen != null)
					parsedInstance.add(adScreen);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			// errors are only logged; the screens parsed so far are returned
		}
		return parsedInstance;
	}
}
