/*
 * Keeps one shared set of kiosk advertisement screens and shows their default screen either as a
 * full activity or as a dialog attached to the current activity. The screens come from a control
 * XML, read from a file or a string, whose root must be SIGNificantControl with an
 * AdvertisementScreens child. They survive configuration changes through a Bundle or a retained
 * map, both keyed by the AdvertisementScreens class name. The dialog instance is kept in a static
 * field and reused between shows.
 */
package com.evberel.handler;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.kiosk.AdvertisementScreen;
import com.evberel.kiosk.AdvertisementScreens;
import com.evberel.kiosk.ui.AdvertisementActivity;
import com.evberel.kiosk.ui.AdvertisementDialog;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class KioskAdvertisementHandler
{
	/**
	 * Lazily created by sharedInstance and cleared by onDestroy; a fresh instance starts with
	 * mAdvertisementScreens null until it is restored or parsed.
	 */
	private static KioskAdvertisementHandler sInstance = null;
	
	public AdvertisementScreens mAdvertisementScreens;
	
	public static KioskAdvertisementHandler sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new KioskAdvertisementHandler();
		}
		
		return sInstance;
	}
	
	public void onCreateSavedInstanceState(Bundle savedInstanceState)
	{
		// Restores the screens saved by onSavedInstanceState, or starts with an empty set when the
		// bundle is null or lacks the key.
		mAdvertisementScreens = (savedInstanceState != null && savedInstanceState.containsKey(AdvertisementScreens.class.getName()))
				? (AdvertisementScreens) savedInstanceState.get(AdvertisementScreens.class.getName()) : new AdvertisementScreens();
	}
	
	public static void onSavedInstanceState(Bundle outState)
	{
		if (sInstance != null)
		{
			// Stores nothing if no instance exists, so a later restore falls back to an empty set.
			outState.putParcelable(AdvertisementScreens.class.getName(), sInstance.mAdvertisementScreens);
		}
	}
	
	/* using configuration changes via Activity.onRetainCustomNonConfigurationInstance() method */
	public static void onRetainCustomNonConfigurationInstance(HashMap<String, Object> retainedValues)
	{
		if (sInstance != null)
		{
			retainedValues.put(AdvertisementScreens.class.getName(), sInstance.mAdvertisementScreens);
		}
	}
	
	public static void onDestroy()
	{
		// After this, the next sharedInstance call creates an instance whose screens are null, and
		// starting advertisement mode then throws until screens are restored or parsed.
		sInstance = null;
	}
	
	public static void startAdvertisementModeActivity() throws ArgumentNullException
	{
		if (sInstance == null)
		{
			sInstance = sharedInstance();
		}
		
		if (sInstance != null)
		{
			AdvertisementScreen advertisementScreen = null;

			if (sInstance.mAdvertisementScreens != null)
			{
				advertisementScreen = sInstance.mAdvertisementScreens.getDefault();
			}

			// If there are no screens, the null default makes the overload below throw
			// ArgumentNullException.
			startAdvertisementModeActivity(advertisementScreen);
		}
	}

	public static void startAdvertisementModeActivity(AdvertisementScreen advertisementScreen) throws ArgumentNullException
	{
		if (advertisementScreen == null)
			throw new ArgumentNullException("Passed advertisement screen item is null, whereas showing the advertisement mode is not possible!");
		
		// The activity is started only while sAdvertisementActivity is null, so an activity
		// already registered there is not launched a second time.
		if (sAdvertisementActivity == null)
		{
			Intent advertisementIntent = new Intent(AppContext.mCurrentActivity, AdvertisementActivity.class);
			advertisementIntent.setAction(Intent.ACTION_VIEW);
			// The screen travels to AdvertisementActivity as a Parcelable extra keyed by the
			// AdvertisementScreen class name.
			advertisementIntent.putExtra(AdvertisementScreen.class.getName(), (Parcelable) advertisementScreen);
			
			AppContext.mCurrentActivity.startActivity(advertisementIntent);
		}
	}

	public static void endAdvertisementModeActivity()
	{
		if (sAdvertisementActivity != null)
		{
			sAdvertisementActivity.finish();
		}
	}

	public static void startAdvertisementModeDialog() throws ArgumentNullException
	{
		if (sInstance == null)
		{
			sInstance = sharedInstance();
		}

		if (sInstance != null)
		{
			AdvertisementScreen advertisementScreen = null;
			
			if (sInstance.mAdvertisementScreens != null)
			{
				advertisementScreen = sInstance.mAdvertisementScreens.getDefault();
			}

			startAdvertisementModeDialog(advertisementScreen);
		}
	}

	public static void startAdvertisementModeDialog(AdvertisementScreen advertisementScreen) throws ArgumentNullException
	{
		if (advertisementScreen == null)
			throw new ArgumentNullException("Passed advertisement screen item is null, whereas showing the advertisement mode is not possible!");

		// The first call creates the dialog; later calls reuse it and only swap the screen. show
		// adds it to the current activity.
		if (sAdvertisementDialog == null)
		{
			sAdvertisementDialog = AdvertisementDialog.newInstance(advertisementScreen);
		}
		else
		{
			sAdvertisementDialog.setAdvertisementScreen(advertisementScreen);
		}

		// show is skipped when the dialog is already added, so repeated calls only update the
		// screen shown in it.
		if (sAdvertisementDialog != null && !sAdvertisementDialog.isAdded())
		{
			sAdvertisementDialog.show(AppContext.mCurrentActivity.getFragmentManager(), AdvertisementDialog.class.toString());
		}
	}

	public static void endAdvertisementModeDialog()
	{
		if (sAdvertisementDialog != null)
		{
			// Dismissal that allows state loss still works after the activity has saved its state;
			// the static reference is kept so the next start can reuse the dialog.
			sAdvertisementDialog.dismissAllowingStateLoss();
		}
	}
	
	public static AdvertisementActivity sAdvertisementActivity = null;
	private static AdvertisementDialog sAdvertisementDialog = null;
	
	
	/* XMLControl Import and Export */
	final static String rootNodeName = "SIGNificantControl";
	
	/**
	 * Returns true only when the file could be read and its XML produced the screens; any read or
	 * parse failure returns false.
	 */
	public static boolean getAdvertisementScreensFromFile(File javascriptSettingsFile)
	{
		if (javascriptSettingsFile == null)
		{
			SIGNificantLog.e("Significant", "getAdvertisementScreensFromFile, file is null!", null);
			return false;
		}
		
		StringBuilder xmlControlFileContent = new StringBuilder();
		FileReader xmlControlFileReader = null;
		BufferedReader xmlControlFileBufferedReader = null;
		
		try
		{
			xmlControlFileReader = new FileReader(javascriptSettingsFile);
			xmlControlFileBufferedReader = new BufferedReader(xmlControlFileReader);
			
			try
			{
				String textLine;
				
				while ((textLine = xmlControlFileBufferedReader.readLine()) != null)
				{
					xmlControlFileContent.append(textLine);
					// Each line gets the platform line separator back, because readLine strips it.
					xmlControlFileContent.append(System.getProperty("line.separator"));
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				return false;
			}
			finally
			{
				// Both readers are closed on success and on failure; the outer catch also covers a
				// FileReader constructor that fails, for example on a missing file.
				GeneralUtils.closeQuietly(xmlControlFileReader);
				GeneralUtils.closeQuietly(xmlControlFileBufferedReader);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
		
		return getAdvertisementScreensFromString(xmlControlFileContent.toString());
	}
	
	public static boolean getAdvertisementScreensFromString(String xmlString)
	{
		try
		{
			SAXBuilder saxBuilder = new SAXBuilder();
			// never resolve external entities
			saxBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// Any external entity resolves to empty text, so parsing never loads outside
					// content.
					return new InputSource(new StringReader(""));
				}
			});
			Document javascriptSettingsDoc = saxBuilder.build(new StringReader(xmlString));
			Element rootNode = javascriptSettingsDoc.getRootElement();
			
			return getAdvertisementScreensFromXML(rootNode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/* Parsing the XMLControl */
	public static boolean getAdvertisementScreensFromXML(Element rootNode)
	{
		if (sInstance == null)
		{
			sInstance = KioskAdvertisementHandler.sharedInstance();
		}
		
		// A root with any other name is rejected before any screens are replaced.
		if (!rootNode.getName().equals(rootNodeName))
		{
			SIGNificantLog.e("Significant", "getAdvertisementScreensFromXML, wrong root node "
					+ rootNode.getName() + "!", null);
			return false;
		}
		
		// A root without children also leaves the current screens unchanged.
		if (rootNode.getChildren().isEmpty())
		{
			SIGNificantLog.e("Significant", "getAdvertisementScreensFromXML, empty root node "
					+ rootNode.getName() + "!", null);
			return false;
		}
		
		try
		{
			Element advertisementScreensNode = rootNode.getChild("AdvertisementScreens");
			// A missing AdvertisementScreens child makes getChild return null, which is passed on
			// unchanged to FromXmlElement.
			sInstance.mAdvertisementScreens = AdvertisementScreens.FromXmlElement(advertisementScreensNode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			// On a parse failure the screens are reset to an empty set rather than kept from the
			// previous load.
			sInstance.mAdvertisementScreens = new AdvertisementScreens();
			
			return false;
		}
		
		return true;
	}
}
