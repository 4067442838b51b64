/*
 * Carries the identifiers of one transaction: user id, client id, a random transaction UUID, a
 * flag requesting workstep information, an optional geolocation, the device IP and a server. It
 * moves them between objects, XML and Android Parcels. The server-based constructor, to which the
 * workstep-document and template constructors delegate, fills the ids from the device, creates a
 * fresh UUID and copies the current location. buildXmlElement also adds product name, version, a
 * fixed string and the build date, read from static or SDK sources at call time rather than
 * stored. FromXmlElement restores neither the server nor the IP address, and the Parcel form omits
 * the IP address.
 */
package com.evberel.webservice;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.Template;

import java.io.Serializable;
import java.util.Vector;

import org.jdom2.Element;

public class TransactionInformation implements Parcelable, Serializable
{
	// ////////////////////////////////////////////////////////
	//
	// Constants
	//
	// ////////////////////////////////////////////////////////

	private static final long serialVersionUID = 813523908125189503L;

	// Tag names
	private static final String userIdTag = "UserId";
	private static final String clientIdTag = "ClientId";
	private static final String transactionIdTag = "TransactionId";
	private static final String returnWorkstepInfoTag = "ReturnWorkstepInfo";

	// XML Information
	public static final String XmlRootNode = "TransactionInformation";
	public static final String XmlName = "TransactionInformation";
	private static final String productReleaseDateTag = "ProductReleaseDate";
	private static final String productNameTag = "ProductName";
	private static final String geoLongitudeTag = "GeoLongitude";
	private static final String productVersionTag = "ProductVersion";
	private static final String ipAddressTag = "IpAddress";
	private static final String productGitHashTag = "ProductGitHash";
	private static final String geoLatitudeTag = "GeoLatitude";
	private static final String geoAccuracyTag = "GeoAccuracy";

	/**
	 * Static and shared by every instance; its value at the time buildXmlElement runs becomes the
	 * ProductName text.
	 */
	public static String mNameProductName;

	// ////////////////////////////////////////////////////////
	//
	// Class members
	//
	// ////////////////////////////////////////////////////////

	// The user's id
	private String mUserId;

	// The client's id
	private String mClientId;

	// The transaction ID
	public String mTransactionId;

	// True, if the SIGN server should return workstep information with it's
	// response.
	private boolean mReturnWorkstepInfo;

	// Additional transaction and device information
	private Double mGeoLongitude;
	private Double mGeoLatitude;
	private Double mGeoAccuracy;

	// The IP address of the used device
	private String mIpAddress;

	// The server this transaction belongs to
	private String mServer = "";

	// ////////////////////////////////////////////////////////
	//
	// Constructor(s)
	//
	// ////////////////////////////////////////////////////////

	/**
	 * Default constructor
	 */
	public TransactionInformation ()
	{
		// always try to add the IP Address
		mIpAddress = IpAddressUtils.getDeviceIPAddress();
	}

	/**
	 * Extracting parcelable data
	 *
	 * @param source
	 */
	public TransactionInformation (Parcel source)
	{
		// Reads in exactly the order writeToParcel writes. mIpAddress is left null, because it
		// is not parcelled and this() is not called.
		mUserId = source.readString();
		mClientId = source.readString();
		mTransactionId = source.readString();

		// Mirrors writeToParcel, which stores the flag as a one-element boolean array.
		boolean[] boolArray = new boolean[1];
		source.readBooleanArray(boolArray);
		mReturnWorkstepInfo = boolArray[0];

		// readValue returns null for a null written by writeValue, so an absent geolocation
		// survives the round trip.
		mGeoLongitude = (Double)source.readValue(Double.class.getClassLoader());
		mGeoLatitude = (Double)source.readValue(Double.class.getClassLoader());
		mGeoAccuracy = (Double)source.readValue(Double.class.getClassLoader());
		mServer = source.readString();
	}

	/**
	 * Constructor, that gets the basic informations from the workstep document
	 *
	 * @param workstepDocument The workstep document for which the transaction is
	 */
	public TransactionInformation (WorkstepDocument workstepDocument)
	{
		this(workstepDocument.getServerForTransactionInformation());
	}

	/**
	 * Constructor, that gets the basic informations from the template
	 *
	 * @param template The template for which the transaction is
	 */
	public TransactionInformation (Template template)
	{
		this(template.getServerForTransactionInformation());
	}

	/**
	 * Constructor, that gets the basic information from a given server.
	 *
	 * @param server
	 */
	public TransactionInformation (String server)
	{
		// Runs the default constructor first, so the device IP is captured before the ids, the
		// UUID and the server are set.
		this();

		// Save user id
		this.mUserId = DeviceUuidFactory.getUserIdAsString();

		this.mClientId = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);

		// Generate transaction id
		this.mTransactionId = GeneralUtils.generateRandomUUIDString();

		// Activate the return of workstep information
		this.mReturnWorkstepInfo = true;

		this.mServer = server;

		// add geolocation once per transaction
		MyLocationListener locationListener = LocationHandler.sLocationListener;
		// Only latitude and longitude are checked, and accuracy is copied even when null. Example:
		// lat 48.1, lon 11.5 and accuracy null are all stored, but buildXmlElement then writes no
		// geo elements.
		if (locationListener.getLatitude() != null && locationListener.getLongitude() != null)
		{
			this.mGeoLongitude = locationListener.getLongitude();
			this.mGeoLatitude = locationListener.getLatitude();
			this.mGeoAccuracy = locationListener.getAccuracy();
		}
	}

	/**
	 * The copy constructor
	 *
	 * @param original
	 */
	public TransactionInformation (TransactionInformation original)
	{
		// this() looks up the device IP and set() does not overwrite it, so a copy carries the IP
		// found at copy time rather than the source's.
		this();

		set(original);
	}

	public void set (TransactionInformation source)
	{
		mUserId = source.mUserId;
		mClientId = source.mClientId;
		mTransactionId = source.mTransactionId;
		mReturnWorkstepInfo = source.mReturnWorkstepInfo;
		mServer = source.mServer;
		mGeoLongitude = source.mGeoLongitude;
		mGeoLatitude = source.mGeoLatitude;
		mGeoAccuracy = source.mGeoAccuracy;
	}

	public TransactionInformation backup ()
	{
		return new TransactionInformation(this);
	}

	@Override
	public TransactionInformation clone ()
	{
		// Uses the copy constructor instead of Object.clone, so the IP rule of that constructor
		// applies here too.
		return backup();
	}

	// ////////////////////////////////////////////////////////
	//
	// Static Functions
	//
	// ////////////////////////////////////////////////////////

	public static TransactionInformation FromXMLString (String transactionInformationAsString)
	{
		return FromXmlElement(XmlHandling.FromXmlString(transactionInformationAsString));
	}

	public static TransactionInformation FromXmlElement (Element transactionInformationElement)
	{
		// Built with the default constructor, so the result has the current device IP and an empty
		// server, neither of which is read from the XML.
		TransactionInformation transactionInformation = new TransactionInformation();

		if (transactionInformationElement == null)
		{
			throw new IllegalArgumentException("Parsing TransactionInformationAsString: transactionInformationElement is null!");
		}

		// Only the root is validated; children are looked up by tag, and a missing child gives
		// null from getChildTextTrim.
		if (!transactionInformationElement.getName().equals(TransactionInformation.XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing TransactionInformationAsString: Wrong Root Element found: " + transactionInformationElement.getName());
		}

		if (transactionInformationElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing TransactionInformationAsString: No child nodes");
		}

		// Extract user id
		transactionInformation.mUserId = transactionInformationElement.getChildTextTrim(TransactionInformation.userIdTag);

		// Extract client id
		transactionInformation.mClientId = transactionInformationElement.getChildTextTrim(TransactionInformation.clientIdTag);

		// Extract transaction id
		transactionInformation.mTransactionId = transactionInformationElement.getChildTextTrim(TransactionInformation.transactionIdTag);

		// Extract "Return Workstep Info" flag
		String returnWorkstepInfo = transactionInformationElement.getChildTextTrim(TransactionInformation.returnWorkstepInfoTag);
		// Only the trimmed text 1 sets the flag; 0, true or any other text gives false.
		transactionInformation.mReturnWorkstepInfo = returnWorkstepInfo.equalsIgnoreCase("1");

		// extract geolocation
		transactionInformation.mGeoLongitude = parseOptionalDouble(transactionInformationElement.getChildTextTrim(TransactionInformation.geoLongitudeTag));
		transactionInformation.mGeoLatitude = parseOptionalDouble(transactionInformationElement.getChildTextTrim(TransactionInformation.geoLatitudeTag));
		transactionInformation.mGeoAccuracy = parseOptionalDouble(transactionInformationElement.getChildTextTrim(TransactionInformation.geoAccuracyTag));

		return transactionInformation;
	}

	/**
	 * A missing element gives null; text such as 48.1 becomes the Double 48.1, and non-numeric
	 * text makes Double.valueOf throw NumberFormatException.
	 */
	private static Double parseOptionalDouble (String text)
	{
		return text != null ? Double.valueOf(text) : null;
	}

	// ////////////////////////////////////////////////////////
	//
	// Member functions
	//
	// ////////////////////////////////////////////////////////

	/**
	 * Returns the XML root element of the transaction information
	 *
	 * @return The XML root element of the transaction information
	 */
	private Element buildXmlElement ()
	{
		Element transactionInformationElement = new Element(TransactionInformation.XmlRootNode);

		Element userIdElement = new Element(TransactionInformation.userIdTag);
		SharedPreferences licensePref = LicenseHandler.getLicensePreference();
		// Sends the license preference stored under the server name, falling back to mUserId when
		// none is stored; without a license preference object the text is set to null.
		userIdElement.setText(licensePref != null ? licensePref.getString(this.mServer, this.mUserId) : null);
		transactionInformationElement.addContent(userIdElement);

		Element clientIdElement = new Element(TransactionInformation.clientIdTag);
		clientIdElement.setText(this.mClientId);
		transactionInformationElement.addContent(clientIdElement);

		Element transactionIdElement = new Element(TransactionInformation.transactionIdTag);
		transactionIdElement.setText(this.mTransactionId);
		transactionInformationElement.addContent(transactionIdElement);

		Element returnWorkstepInfoElement = new Element(TransactionInformation.returnWorkstepInfoTag);
		// Written as 1 or 0, the same form FromXmlElement reads back.
		returnWorkstepInfoElement.setText(this.mReturnWorkstepInfo ? "1" : "0");
		transactionInformationElement.addContent(returnWorkstepInfoElement);

		Element productNameElement = new Element(TransactionInformation.productNameTag);
		productNameElement.setText(mNameProductName);
		transactionInformationElement.addContent(productNameElement);

		Element productVersionElement = new Element(TransactionInformation.productVersionTag);
		productVersionElement.setText(SdkManager.getAppVersion());
		transactionInformationElement.addContent(productVersionElement);

		Element productGitHashElement = new Element(TransactionInformation.productGitHashTag);
		productGitHashElement.setText("d2cbf71f");
		transactionInformationElement.addContent(productGitHashElement);

		Element productReleaseDateElement = new Element(TransactionInformation.productReleaseDateTag);
		productReleaseDateElement.setText(SdkManager.getAppBuildDate());
		transactionInformationElement.addContent(productReleaseDateElement);

		Element ipAddressElement = new Element(TransactionInformation.ipAddressTag);
		ipAddressElement.setText(this.mIpAddress);
		transactionInformationElement.addContent(ipAddressElement);

		// add additional information
		if (this.mGeoLongitude != null && this.mGeoLatitude != null && this.mGeoAccuracy != null)
		{
			// Written only when all three values are present, each via String.valueOf; for
			// example, 0.0001 is written as 1.0E-4.
			Element longitudeElement = new Element(TransactionInformation.geoLongitudeTag);
			longitudeElement.setText(String.valueOf(this.mGeoLongitude));
			transactionInformationElement.addContent(longitudeElement);

			Element latitudeElement = new Element(TransactionInformation.geoLatitudeTag);
			latitudeElement.setText(String.valueOf(this.mGeoLatitude));
			transactionInformationElement.addContent(latitudeElement);

			Element accuracyElement = new Element(TransactionInformation.geoAccuracyTag);
			accuracyElement.setText(String.valueOf(this.mGeoAccuracy));
			transactionInformationElement.addContent(accuracyElement);
		}

		return transactionInformationElement;
	}

	/**
	 * Returns the XML string of the transaction information
	 *
	 * @return The XML string of the transaction information
	 */
	public String toXMLString ()
	{
		// Builds a fresh element on each call, so product data and the license lookup reflect the
		// moment of the call.
		return XmlHandling.elementToString(buildXmlElement());
	}

	// ////////////////////////////////////////////////////////
	//
	// Parcelable stuff
	//
	// ////////////////////////////////////////////////////////

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags)
	{
		dest.writeString(mUserId);
		dest.writeString(mClientId);
		dest.writeString(mTransactionId);
		boolean[] boolArray = new boolean[1];
		boolArray[0] = mReturnWorkstepInfo;
		dest.writeBooleanArray(boolArray);
		// The three geo values are written as nullable values.
		dest.writeValue(mGeoLongitude);
		dest.writeValue(mGeoLatitude);
		dest.writeValue(mGeoAccuracy);
		// This write order is the contract with the Parcel constructor; a field added here must be
		// read at the same position there.
		dest.writeString(mServer);
	}

	public static final Parcelable.Creator<TransactionInformation> CREATOR = new Parcelable.Creator<TransactionInformation>()
	{

		@Override
		public TransactionInformation[] newArray (int size)
		{
			return new TransactionInformation[size];
		}

		@Override
		public TransactionInformation createFromParcel (Parcel source)
		{
			return new TransactionInformation(source);
		}
	};

	public static Vector<TransactionInformation> convertParcelableArray2Vector (Parcelable[] from)
	{
		Vector<TransactionInformation> to = null;

		// A null or empty array yields null rather than an empty Vector, and each element is cast,
		// so a Parcelable of another type throws ClassCastException.
		if (from != null && from.length > 0)
		{
			to = new Vector<TransactionInformation>();
			for (Parcelable parcelCurrent : from)
			{
				to.add((TransactionInformation)parcelCurrent);
			}
		}

		return to;
	}

}
