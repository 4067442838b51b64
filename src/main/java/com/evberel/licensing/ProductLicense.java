/*
 * Represents a product license read from XML, checks it against the device, the running app and an
 * encrypted signature, and carries it between components through Parcel or Java serialization.
 * FromByteArray, FromXmlString and FromXmlDoc all end in FromXmlElement, which fills the fields
 * through the setters without validating them. checkValid then checks the current product, the
 * challenge binding, expiry, the demo flag, the version and the release date, and finally calls
 * checkSignature, which compares a hash of the license fields with the decrypted signature. The
 * key material for that decryption lives in static byte arrays that init rebuilds from three
 * instance strings. Each constructor and loadFromFile call init. XML element names, charset and
 * algorithm names, the date pattern and the log and error texts are produced at run time by the
 * two private decode helpers.
 */
package com.evberel.licensing;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.strings.decoder.ShiftDecoderState;
import com.strings.decoder.XorDecoderState;
import com.evberel.enums.DigestAlgorithms;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.HashBinding;

import exceptions.ProductLicenseException;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.jdom2.Document;
import org.jdom2.Element;

public class ProductLicense implements Parcelable, Serializable
{
	/**
	 * Its decimal string is also the key argument for save2File and loadFromFile, so changing it
	 * changes that key as well as the serialization identity of the class.
	 */
	private static final long	serialVersionUID	= -8157920113141241175L;
	/**
	 * These constants are final and have no initializers, so the static block below must assign
	 * each one exactly once.
	 */
	public static final String sFilename;
	public static final String XmlSignature;
	public static final String XmlProducts;
	public static final String XmlIsDemoLicense;
	public static final String XmlExpiration;
	public static final String XmlIssuedTo;
	public static final String XmlChallenge;
	public static final String XmlName;
	public static final String XmlRootNode;

	/**
	 * initDecodeKeys runs first because every decode call reads decodeShift, decodeKey and
	 * decodeTable. Each constant is then decoded into the shared out[0] and interned. The decode
	 * fields are declared further down without initializers, so nothing resets them after this
	 * block. Giving them initializers there would run after this block and overwrite what
	 * initDecodeKeys set.
	 */
	static
	{
		initDecodeKeys();
		Object[] out = new Object[1];

		float scrollFriction = ViewConfiguration.getScrollFriction();
		decodeShiftedString(/*length*/KeyEvent.normalizeMetaState(0) + 7
				, ""
				, /*shift*/4 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)
				, /*reverse*/true
				, /*key*/216 - (ViewConfiguration.getTapTimeout() >> 16)
				, out);
		sFilename = ((String) out[0]).intern();

		float minVolume = AudioTrack.getMinVolume();
		long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
		decodeShiftedString(/*length*/9 - ExpandableListView.getPackedPositionGroup(0L)
				, ""
				, /*shift*/6 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)
				, /*reverse*/false
				, /*key*/(zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 215
				, out);
		XmlSignature = ((String) out[0]).intern();

		decodeShiftedString(/*length*/8 - Color.argb(0, 0, 0, 0)
				, ""
				, /*shift*/(ViewConfiguration.getPressedStateDuration() >> 16) + 1
				, /*reverse*/false
				, /*key*/217 - (ViewConfiguration.getWindowTouchSlop() >> 8)
				, out);
		XmlProducts = ((String) out[0]).intern();

		float length = PointF.length(0.0F, 0.0F);
		float complexToFloat = TypedValue.complexToFloat(0);
		decodeShiftedString(/*length*/13 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)
				, ""
				, /*shift*/Color.argb(0, 0, 0, 0) + 13
				, /*reverse*/true
				, /*key*/(complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 209
				, out);
		XmlIsDemoLicense = ((String) out[0]).intern();

		decodeShiftedString(/*length*/10 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)
				, ""
				, /*shift*/(ViewConfiguration.getLongPressTimeout() >> 16) + 9
				, /*reverse*/false
				, /*key*/216 - (KeyEvent.getMaxKeyCode() >> 16)
				, out);
		XmlExpiration = ((String) out[0]).intern();

		float maxVolume = AudioTrack.getMaxVolume();
		decodeXorString(/*offset*/TextUtils.getOffsetBefore("", 0) + 71
				, /*mask*/(char) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1))
				, /*count*/android.os.Process.getGidForName("") + 9
				, out);
		XmlIssuedTo = ((String) out[0]).intern();

		decodeXorString(/*offset*/61 - TextUtils.indexOf("", '0')
				, /*mask*/(char) Color.blue(0)
				, /*count*/8 - ExpandableListView.getPackedPositionChild(0L)
				, out);
		XmlChallenge = ((String) out[0]).intern();

		scrollFriction = ViewConfiguration.getScrollFriction();
		maxVolume = AudioTrack.getMaxVolume();
		decodeShiftedString(/*length*/(scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 13
				, ""
				, /*shift*/8 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)
				, /*reverse*/false
				, /*key*/Color.red(0) + 214
				, out);
		XmlName = ((String) out[0]).intern();

		long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
		decodeShiftedString(/*length*/TextUtils.indexOf("", '0', 0) + 15
				, ""
				, /*shift*/7 - View.MeasureSpec.getMode(0)
				, /*reverse*/false
				, /*key*/(currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 213
				, out);
		XmlRootNode = ((String) out[0]).intern();
	}

	/**
	 * These are the source texts for the pass phrase, initialization vector and salt, and init
	 * turns them into the static byte arrays. They are non-transient instance fields, so they
	 * travel through Java serialization but are not written to a Parcel.
	 */
	private String	ehschowissen1;
	private String ehschowissen2;
	private String ehschowissen3;

	/**
	 * The Parcel framework uses this to rebuild instances. createFromParcel delegates to the
	 * Parcel constructor, which must read fields in the order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<ProductLicense>	CREATOR = new Parcelable.Creator<ProductLicense>()
	{
		public ProductLicense createFromParcel(Parcel in)
		{
			return new ProductLicense(in);
		}

		public ProductLicense[] newArray(int size)
		{
			return new ProductLicense[size];
		}
	};
	/**
	 * This is the parsed form of mExpirationString. FromXmlElement sets it only for licenses that
	 * are not unlimited, and isExpired compares it with the current time.
	 */
	private Date	mExpiration;

	private String	mChallengeString;
	private String	mExpirationString;
	private boolean	mIsDemoLicense;
	/**
	 * This is true when the expiration text matched the decoded marker in FromXmlElement, and
	 * isExpired then skips the date comparison.
	 */
	private boolean	mIsUnlimited;
	private String	mIssuedTo;
	private ArrayList<Product>	mProducts;
	private String	mIsDemoLicenseString;
	/**
	 * This holds the result of the last checkValid run. It is not recomputed on read, so it stays
	 * as it was until checkValid or setValid runs again.
	 */
	private boolean	mIsValid;
	private String	mSignatureString;

	// //// methods
	public ProductLicense()
	{
		// Decodes the three key-source strings and then calls init, so the static key bytes are
		// ready before any caller decrypts a signature.
		Object[] out = new Object[1];
		decodeShiftedString(/*length*/17 - KeyEvent.normalizeMetaState(0)
				, ""
				, /*shift*/4 - (android.os.Process.getThreadPriority(0) + 20 >> 6)
				, /*reverse*/true
				, /*key*/193 - (ViewConfiguration.getScrollBarSize() >> 8)
				, out);
		ehschowissen1 = ((String) out[0]).intern();

		long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
		decodeXorString(/*offset*/packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1
				, /*mask*/(char) (KeyEvent.keyCodeFromString("") + 52820)
				, /*count*/16 - TextUtils.indexOf("", "", 0)
				, out);
		ehschowissen2 = ((String) out[0]).intern();

		decodeShiftedString(/*length*/16 - TextUtils.indexOf("", '0', 0)
				, ""
				, /*shift*/10 - View.MeasureSpec.getSize(0)
				, /*reverse*/true
				, /*key*/(ViewConfiguration.getKeyRepeatDelay() >> 16) + 178
				, out);
		ehschowissen3 = ((String) out[0]).intern();

		init();
	}

	public ProductLicense(Parcel in)
	{
		// The key-source strings are decoded here because writeToParcel does not write them.
		Object[] out = new Object[1];
		float maxVolume = AudioTrack.getMaxVolume();
		float complexToFloat = TypedValue.complexToFloat(0);
		decodeShiftedString(/*length*/18 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)
				, ""
				, /*shift*/TextUtils.indexOf("", '0') + 5
				, /*reverse*/true
				, /*key*/(complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 193
				, out);
		ehschowissen1 = ((String) out[0]).intern();

		long elapsedRealtime = SystemClock.elapsedRealtime();
		decodeXorString(/*offset*/View.combineMeasuredStates(0, 0)
				, /*mask*/(char) (52821 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1))
				, /*count*/(android.os.Process.getThreadPriority(0) + 20 >> 6) + 16
				, out);
		ehschowissen2 = ((String) out[0]).intern();

		long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
		decodeShiftedString(/*length*/(byte) KeyEvent.getModifierMetaStateMask() + 18
				, ""
				, /*shift*/(ViewConfiguration.getDoubleTapTimeout() >> 16) + 10
				, /*reverse*/true
				, /*key*/(packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 178
				, out);
		ehschowissen3 = ((String) out[0]).intern();

		// Reads must follow writeToParcel exactly: challenge, issued-to, expiration text,
		// expiration millis, demo text, flags, products, signature. Any reordering shifts every
		// later read.
		mChallengeString = in.readString();
		mIssuedTo = in.readString();
		mExpirationString = in.readString();
		// The long is the millisecond value from Date.getTime, so the restored date equals the
		// written one.
		mExpiration = new Date(in.readLong());
		mIsDemoLicenseString = in.readString();

		// Index 0 is unlimited, 1 is demo and 2 is valid, matching the array built in
		// writeToParcel.
		boolean[] bools = in.createBooleanArray();
		mIsUnlimited = bools[0];
		mIsDemoLicense = bools[1];
		mIsValid = bools[2];

		mProducts = new ArrayList<Product>();
		// readTypedList fills the list it is given, so a fresh list is created first.
		in.readTypedList(mProducts, Product.CREATOR);

		mSignatureString = in.readString();

		// init runs last so the static key bytes come from this instance's key-source strings.
		init();
	}

/**
 *	Derives the pass phrase, initialization vector and salt bytes that are used to decrypt the signature.
 */
	public void init()
	{
		Object[] out = new Object[1];
		try
		{
			// Each charset name is decoded just before use and passed to String.getBytes(String).
			// The three arrays are static, so the most recent init call decides the key material
			// for every instance.
			long elapsedRealtime = SystemClock.elapsedRealtime();
			decodeShiftedString(/*length*/(ViewConfiguration.getScrollBarSize() >> 8) + 8
					, ""
					, /*shift*/7 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)
					, /*reverse*/true
					, /*key*/View.getDefaultSize(0, 0) + 182
					, out);
			sPassPhraseBytes = ehschowissen1.getBytes(((String) out[0]).intern());

			long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
			decodeShiftedString(/*length*/(currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 7
					, ""
					, /*shift*/(ViewConfiguration.getLongPressTimeout() >> 16) + 6
					, /*reverse*/true
					, /*key*/182 - Color.red(0)
					, out);
			sInitVectorBytes = ehschowissen2.getBytes(((String) out[0]).intern());

			long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
			long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
			decodeShiftedString(/*length*/(elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 7
					, ""
					, /*shift*/7 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)
					, /*reverse*/true
					, /*key*/TextUtils.getOffsetAfter("", 0) + 182
					, out);
			sSaltValueBytes = ehschowissen3.getBytes(((String) out[0]).intern());
		}
		catch (Exception e)
		{
			// Any failure, such as an unsupported charset name, switches all three arrays to the
			// platform default charset, even arrays the try block had already set. For non-ASCII
			// text this can give different bytes than the named charset.
			e.printStackTrace();
			sPassPhraseBytes = ehschowissen1.getBytes();// standard charset
			sInitVectorBytes = ehschowissen2.getBytes();
			sSaltValueBytes = ehschowissen3.getBytes();
		}

	}

	/**
	 * Turns raw bytes into text with a decoded charset name and hands the text to FromXmlString.
	 * An unsupported charset name becomes a ProductLicenseException carrying the original message.
	 */
	public static ProductLicense FromByteArray(byte[] data) throws ProductLicenseException
	{
		String xmlString;
		try
		{
			Object[] out = new Object[1];
			decodeShiftedString(/*length*/KeyEvent.getDeadChar(0, 0) + 5
					, ""
					, /*shift*/AndroidCharacter.getMirror('0') - 44
					, /*reverse*/true
					, /*key*/Color.blue(0) + 179
					, out);
			xmlString = new String(data, ((String) out[0]).intern());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new ProductLicenseException(e.getLocalizedMessage());
		}

		return FromXmlString(xmlString);
	}

	/**
	 * FromXmlString and FromXmlDoc both convert their input to an Element through XmlHandling and
	 * then share the checks in FromXmlElement.
	 */
	public static ProductLicense FromXmlString(String xmlString) throws ProductLicenseException, IllegalArgumentException
	{
		return FromXmlElement(XmlHandling.FromXmlString(xmlString));
	}

	public static ProductLicense FromXmlDoc(Document xmlDoc) throws ProductLicenseException, IllegalArgumentException
	{
		return FromXmlElement(XmlHandling.FromXmlDoc(xmlDoc));
	}

	/**
	 * Builds a license from the root element. A null element, a root with the wrong name or a root
	 * with no children each raise IllegalArgumentException, and an unparsable expiration raises
	 * ProductLicenseException through setExpiration. The result is filled in but not validated, so
	 * callers run checkValid or checkSignature afterwards.
	 */
	public static ProductLicense FromXmlElement(Element xmlData) throws ProductLicenseException, IllegalArgumentException
	{
		ProductLicense ret = new ProductLicense();
		// The constructor already called init, so this call recomputes the same static key bytes
		// from the same strings.
		ret.init();
		Object[] out = new Object[1];
		if (xmlData != null)
		{
			long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
			long elapsedRealtime = SystemClock.elapsedRealtime();
			decodeShiftedString(/*length*/14 - (ViewConfiguration.getPressedStateDuration() >> 16)
					, ""
					, /*shift*/(packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 7
					, /*reverse*/false
					, /*key*/215 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)
					, out);
			// The root name must equal the decoded name exactly, compared case-sensitively by
			// String.equals.
			if (xmlData.getName().equals(((String) out[0]).intern()))
			{
				if (!xmlData.getChildren().isEmpty())
				{
					double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
					decodeXorString(/*offset*/62 - (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)
							, /*mask*/(char) View.resolveSize(0, 0)
							, /*count*/Color.alpha(0) + 9
							, out);
					// getChildTextTrim returns the trimmed text of the first child with that name,
					// or null when no such child exists. An absent element therefore leaves the
					// field null until checkLicenseContents rejects it.
					ret.setChallengeString(xmlData.getChildTextTrim(((String) out[0]).intern()));

					decodeXorString(/*offset*/TextUtils.indexOf("", '0', 0) + 72
							, /*mask*/(char) ((byte) KeyEvent.getModifierMetaStateMask() + 1)
							, /*count*/8 - (ViewConfiguration.getJumpTapTimeout() >> 16)
							, out);
					ret.setIssuedTo(xmlData.getChildTextTrim(((String) out[0]).intern()));

					long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
					long elapsedRealtime1 = SystemClock.elapsedRealtime();
					decodeShiftedString(/*length*/11 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1)
							, ""
							, /*shift*/8 - (byte) KeyEvent.getModifierMetaStateMask()
							, /*reverse*/false
							, /*key*/217 - (elapsedRealtime1 < 0L ? -1 : elapsedRealtime1 == 0L ? 0 : 1)
							, out);
					ret.setExpirationString(xmlData.getChildTextTrim(((String) out[0]).intern()));

					float length = PointF.length(0.0F, 0.0F);
					decodeShiftedString(/*length*/(length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 9
							, ""
							, /*shift*/1 - (ViewConfiguration.getFadingEdgeLength() >> 16)
							, /*reverse*/true
							, /*key*/215 - (ViewConfiguration.getFadingEdgeLength() >> 16)
							, out);
					// A case-insensitive match with the decoded marker makes the license unlimited
					// and leaves mExpiration unset. Any other text must parse as a date, or
					// setExpiration throws.
					if (ret.getExpirationString().equalsIgnoreCase(((String) out[0]).intern()))
					{
						ret.setIsUnlimited(true);
					}
					else
					{
						ret.setIsUnlimited(false);
						ret.setExpiration(ret.getExpirationString());
					}

					long packedPositionForGroup1 = ExpandableListView.getPackedPositionForGroup(0);
					decodeShiftedString(/*length*/13 - (packedPositionForGroup1 < 0L ? -1 : packedPositionForGroup1 == 0L ? 0 : 1)
							, ""
							, /*shift*/13 - Color.red(0)
							, /*reverse*/true
							, /*key*/Color.green(0) + 209
							, out);
					// The raw demo text is kept because getLicenseHash hashes it. The boolean
					// below comes from a second read of a decoded child name, compared with a
					// decoded literal while ignoring case.
					ret.setIsDemoLicenseString(xmlData.getChildTextTrim(((String) out[0]).intern()));

					// check if is Demo
					decodeShiftedString(/*length*/Drawable.resolveOpacity(0, 0) + 13
							, ""
							, /*shift*/13 - TextUtils.indexOf("", "")
							, /*reverse*/true
							, /*key*/209 - TextUtils.getOffsetAfter("", 0)
							, out);
					String isDemoText = xmlData.getChildTextTrim(((String) out[0]).intern());
					decodeXorString(/*offset*/79 - KeyEvent.normalizeMetaState(0)
							, /*mask*/(char) TextUtils.getCapsMode("", 0, 0)
							, /*count*/4 - (ViewConfiguration.getKeyRepeatTimeout() >> 16)
							, out);
					ret.setIsDemoLicense(isDemoText.equalsIgnoreCase(((String) out[0]).intern()));

					ArrayList<Product> products = new ArrayList<Product>();
					long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
					float length1 = PointF.length(0.0F, 0.0F);
					decodeShiftedString(/*length*/View.getDefaultSize(0, 0) + 8
							, ""
							, /*shift*/zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1
							, /*reverse*/false
							, /*key*/217 - (length1 > 0.0F ? 1 : length1 == 0.0F ? 0 : -1)
							, out);
					// Products sit as children of one container element, and
					// Product.FromXmlElement parses each direct child without this code checking
					// its name. A missing or empty container yields an empty list, which
					// checkLicenseContents later rejects.
					Element pp = xmlData.getChild(((String) out[0]).intern());
					if (pp != null)
					{
						List<Element> pl = pp.getChildren();
						if (pl != null && !pl.isEmpty())
						{
							for (Element p : pl)
							{
								products.add(Product.FromXmlElement(p));
							}
						}
					}
					ret.setProducts(products);

					float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
					float length2 = PointF.length(0.0F, 0.0F);
					decodeShiftedString(/*length*/9 - TextUtils.indexOf("", "", 0, 0)
							, ""
							, /*shift*/(complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 6
							, /*reverse*/false
							, /*key*/216 - (length2 > 0.0F ? 1 : length2 == 0.0F ? 0 : -1)
							, out);
					// The signature is kept as hex text and is decoded only in decryptSignature.
					ret.setSignatureString(xmlData.getChildTextTrim(((String) out[0]).intern()));
				}
				else
				{
					// This branch handles a root that has the right name but no child elements.
					decodeXorString(/*offset*/16 - (android.os.Process.myTid() >> 22)
							, /*mask*/(char) (10426 - (ViewConfiguration.getPressedStateDuration() >> 16))
							, /*count*/(ViewConfiguration.getTapTimeout() >> 16) + 46
							, out);
					throw new IllegalArgumentException(((String) out[0]).intern());
				}
			}
			else
			{
				// For a wrong root name, the decoded message is followed by the name actually
				// found.
				float scrollFriction = ViewConfiguration.getScrollFriction();
				decodeShiftedString(/*length*/TextUtils.lastIndexOf("", '0', 0) + 59
						, ""
						, /*shift*/(KeyEvent.getMaxKeyCode() >> 16) + 18
						, /*reverse*/false
						, /*key*/(scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 204
						, out);
				throw new IllegalArgumentException(((String) out[0]).intern() + xmlData.getName());
			}
		}
		else
		{
			// This branch handles a null element.
			decodeShiftedString(/*length*/62 - (ViewConfiguration.getKeyRepeatTimeout() >> 16)
					, ""
					, /*shift*/(ViewConfiguration.getKeyRepeatTimeout() >> 16) + 61
					, /*reverse*/false
					, /*key*/208 - TextUtils.indexOf("", "", 0, 0)
					, out);
			throw new IllegalArgumentException(((String) out[0]).intern());
		}

		return ret;
	}

	// Methods
	/**
	 * Loads the <code>ProductLicense</code> object from an encrypted file on the given path.
	 * 
	 * @param filePath
	 *            The path on the file system, from which to load the object.
	 * @return The new object instance, or null if nothing could be loaded
	 */
	public static ProductLicense loadFromFile(String filePath)
	{
		ProductLicense ret;
		// Reads the object that save2File wrote, using the same key string. A null result from
		// FileHandler makes this method return null.
		Object o = FileHandler
				.loadObjectFromEncryptedFile(new File(filePath), Long.toString(serialVersionUID));
		if (o != null)
		{
			// The cast assumes the stored object is a ProductLicense. init is needed because the
			// static key arrays are not part of any instance's state and the loaded object may not
			// have passed through a constructor.
			ret = (ProductLicense) o;
			ret.init();
		}
		else
		{
			ret = null;
		}
		return ret;
	}

	/**
	 * Saves this license encrypted to the given file on disk.
	 * 
	 * @param filePath
	 *            The path including filename to save the license to.
	 */
	public void save2File(String filePath)
	{
		// The key string is the decimal serialVersionUID, the same one loadFromFile passes.
		FileHandler.saveObject2EncryptedFile(this, filePath, Long.toString(serialVersionUID));
	}

	public boolean checkChallenge(String installationUUID) throws NoSuchAlgorithmException, ProductLicenseException
	{
		// Passes the stored challenge text and the given installation id to
		// Challenge.CheckChallengeBinding.
		return Challenge.CheckChallengeBinding(mChallengeString, installationUUID);
	}

	public byte[] decryptSignature() throws ProductLicenseException
	{
		Object[] out = new Object[1];
		// A null, empty or whitespace-only signature throws at once instead of attempting
		// decryption.
		if (!CheckString.isNullOrEmptyOrOnlyWhiteSpace(mSignatureString))
		{
			// Any exception in hex decoding, key derivation or decryption is caught below and
			// rethrown as ProductLicenseException with the original message.
			try
			{
				// decrypt
				byte[] signatureBytes = Hex.decode(mSignatureString);

                SecretKeyFactory factory;
                {
                  long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                  decodeXorString(/*offset*/(ViewConfiguration.getScrollBarSize() >> 8) + 83
                      , /*mask*/(char) ((globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 1)
                      , /*count*/(ViewConfiguration.getWindowTouchSlop() >> 8) + 18
                      , out);
                  factory = SecretKeyFactory.getInstance(((String) out[0]).intern());
                }
				// The pass phrase bytes become chars through the platform default charset. The
				// salt, an iteration count of 2 and a 256-bit key length complete the PBE spec, so
				// identical key-source strings and charsets give the same key.
				KeySpec keySpec = new PBEKeySpec(new String(sPassPhraseBytes).toCharArray(),
						sSaltValueBytes, 2, 256);
				SecretKey tmp = factory.generateSecret(keySpec);

				decodeXorString(/*offset*/101 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)
						, /*mask*/(char) (36440 - Color.alpha(0))
						, /*count*/(ViewConfiguration.getMinimumFlingVelocity() >> 16) + 3
						, out);
				// Only the derived key bytes are reused, wrapped under a decoded algorithm name so
				// the Cipher accepts them for that algorithm.
				SecretKey secret = new SecretKeySpec(tmp.getEncoded(), ((String) out[0]).intern());

				decodeXorString(/*offset*/Color.alpha(0) + 104
						, /*mask*/(char) Color.green(0)
						, /*count*/TextUtils.lastIndexOf("", '0') + 21
						, out);
				Cipher cipher = Cipher.getInstance(((String) out[0]).intern());
				// The IV is the static sInitVectorBytes set by init, so init must have run before
				// this call.
				cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(sInitVectorBytes));

				// doFinal decrypts the whole signature in one step, and checkSignature compares
				// the plaintext byte for byte with getLicenseHash.
				return cipher.doFinal(signatureBytes);
			}
			catch (Exception e)
			{
				throw new ProductLicenseException(e.getLocalizedMessage());
			}
		}
		else
		{
			long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
			float maxVolume = AudioTrack.getMaxVolume();
			decodeShiftedString(/*length*/(elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 17
					, ""
					, /*shift*/View.getDefaultSize(0, 0) + 12
					, /*reverse*/false
					, /*key*/212 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)
					, out);
			throw new ProductLicenseException(((String) out[0]).intern());
		}
	}

	/**
	 * These arrays hold key material shared by all instances and rebuilt on every init call. They
	 * are static, so Java serialization never stores them.
	 */
	private static byte[]	sInitVectorBytes;

	// pass phrase for the key derivation
	private static byte[]	sPassPhraseBytes;

	private static byte[]	sSaltValueBytes;

    // hash-Algorithm
    private static final DigestAlgorithms HASH_ALG = DigestAlgorithms.Sha1;


    public byte[] getLicenseHash() throws ProductLicenseException
    {
        try
        {
            // Concatenates the trimmed challenge, expiration text and issued-to, the product count
            // in decimal and the trimmed demo text. For example, two products add the digit 2. The
            // order and the trimming must match the data the signature was made from, or
            // checkSignature returns false. A null field throws, and that exception is rethrown as
            // ProductLicenseException.
            String data = mChallengeString.trim() + mExpirationString.trim() + mIssuedTo.trim() + mProducts.size() + mIsDemoLicenseString.trim() ;
            //for each Product we need its name, version, maxreleasedate and features
            for (Product p: mProducts)
            {
            	// mandatory elements
            	data += p.getNameString().trim();
            	// optional elements
            	if (p.getVersionString() != null)
            	{
            		data += p.getVersionString().trim();
            	}
            	if (p.getFeatures() != null)
            	{
            		data += p.getFeatures().trim();
            	}
            	// Version and features are appended only when non-null, and the max release date
            	// text is appended without trimming.
            	data += p.getMaxReleaseDateString();
            }
            Object[] out = new Object[1];
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            decodeXorString(/*offset*/125 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)
                    , /*mask*/(char) View.MeasureSpec.makeMeasureSpec(0, 0)
                    , /*count*/(ViewConfiguration.getMaximumFlingVelocity() >> 16) + 6
                    , out);
            // The concatenated text is encoded with a decoded charset name before hashing.
            byte[] signedData = data.getBytes(((String) out[0]).intern());

            // the first four bytes are not part of the hashed data
            byte[] signedData2 = new byte[signedData.length - 4];
            // Copies everything from index 4 onward, so a 30-byte encoding leaves 26 bytes. An
            // encoding shorter than four bytes makes the array size above negative, and that
            // exception is rethrown as ProductLicenseException.
            System.arraycopy(signedData, 4, signedData2, 0, signedData.length - 4);
            // Hashes with HASH_ALG (Sha1) through HashBinding and returns the raw hash bytes.
            HashBinding myHash = HashBinding.fromData(signedData2, HASH_ALG);
            return myHash.getHash();
        }
        catch (Exception e)
        {
            throw new ProductLicenseException(e.getLocalizedMessage());
        }
    }

	/**
	 * Checks the contents first so missing fields throw a ProductLicenseException with a specific
	 * message before getLicenseHash can fail on them. It then decrypts the signature and compares
	 * it with the computed hash. A length difference returns false, and so does the first
	 * differing byte: a 20-byte hash and signature that differ only at index 19 fail on the loop's
	 * last pass.
	 */
	public boolean checkSignature() throws ProductLicenseException
	{
		// check contents
		checkLicenseContents();

		// decrypted signature
		byte[] mySignature = decryptSignature();

		byte[] myHash = getLicenseHash();

		// compare signature with hash
		if (myHash.length != mySignature.length)
		{
			return false;
		}
		for (int i = 0; i < myHash.length; i++)
		{
			if (myHash[i] != mySignature[i])
			{
				return false;
			}
		}
		return true;
	}

	public Product getProduct(String name)
	{
		// Returns the first product whose name equals the argument exactly (case-sensitive). It
		// returns null when the list is null or empty or nothing matches.
		if (mProducts != null && mProducts.size() != 0)
		{
			for (Product p : mProducts)
			{
				if (p.getNameString().equals(name))
				{
					return p;
				}
			}
		}
		return null;
	}

    /**
     * Checks whether the license has expired.
     *  
     * @return true  -> is expired.
     *         false -> if unlimited or the expiration date has not been reached yet.
     */          
    public boolean isExpired()
    {
        if (mIsUnlimited)
        {
            return false;
        }
        else
        {
            // The license counts as expired as soon as the current time reaches the expiration
            // instant, so equality already counts as expired.
            Date d = new Date();
            if (!d.before(mExpiration))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

	public boolean checkValid() throws ProductLicenseException
	{
		// Runs every check without stopping at the first failure and logs each failure under a
		// decoded tag. Only then is the combined result stored in mIsValid. An exception from any
		// check is rethrown as ProductLicenseException before that assignment, so mIsValid keeps
		// its previous value.
		boolean retValid = true;
		Object[] out = new Object[1];
		decodeShiftedString(/*length*/11 - (ViewConfiguration.getMaximumFlingVelocity() >> 16)
				, ""
				, /*shift*/Drawable.resolveOpacity(0, 0) + 2
				, /*reverse*/false
				, /*key*/214 - Color.green(0)
				, out);
		String tag = ((String) out[0]).intern();
		try
		{
			// The product is looked up by the running app's product name from AppContext.
			Product p = this.getProduct(AppContext.getProductName());
			if (p == null)
			{
				retValid = false;
				decodeXorString(/*offset*/(ViewConfiguration.getKeyRepeatTimeout() >> 16) + 130
						, /*mask*/(char) TextUtils.indexOf("", "", 0, 0)
						, /*count*/(ViewConfiguration.getKeyRepeatDelay() >> 16) + 28
						, out);
				String message = ((String) out[0]).intern() + AppContext.getProductName();
				float scrollFriction = ViewConfiguration.getScrollFriction();
				decodeShiftedString(/*length*/20 - TextUtils.getCapsMode("", 0, 0)
						, ""
						, /*shift*/(KeyEvent.getMaxKeyCode() >> 16) + 10
						, /*reverse*/false
						, /*key*/(scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 200
						, out);
				SIGNificantLog.w(tag, message + ((String) out[0]).intern());
			}
			// The installation id from DeviceUuidFactory must match the license challenge.
			if (!checkChallenge(DeviceUuidFactory.getUserIdAsString()))
			{
				retValid = false;
				decodeShiftedString(/*length*/KeyEvent.getDeadChar(0, 0) + 45
						, ""
						, /*shift*/View.resolveSizeAndState(0, 0, 0) + 30
						, /*reverse*/false
						, /*key*/ExpandableListView.getPackedPositionGroup(0L) + 206
						, out);
				SIGNificantLog.w(tag, ((String) out[0]).intern()
						+ DeviceUuidFactory.getUserIdAsString());
			}
			if (isExpired())
			{
				retValid = false;
				double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
				decodeXorString(/*offset*/158 - TextUtils.indexOf("", "", 0, 0)
						, /*mask*/(char) ((convertQuartSecToDecDegrees > 0.0 ? 1
								: convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 44843)
						, /*count*/(ViewConfiguration.getFadingEdgeLength() >> 16) + 36
						, out);
				String message = ((String) out[0]).intern() + mExpirationString;
				decodeShiftedString(/*length*/2 - (ViewConfiguration.getTapTimeout() >> 16)
						, ""
						, /*shift*/1 - TextUtils.getCapsMode("", 0, 0)
						, /*reverse*/false
						, /*key*/ExpandableListView.getPackedPositionType(0L) + 148
						, out);
				SIGNificantLog.w(tag, message + ((String) out[0]).intern());
			}
			// A demo license never counts as valid here, even when every other check passes.
			if (mIsDemoLicense)
			{
				decodeXorString(/*offset*/193 - TextUtils.lastIndexOf("", '0', 0)
						, /*mask*/(char) (24083 - MotionEvent.axisFromString(""))
						, /*count*/(ViewConfiguration.getKeyRepeatTimeout() >> 16) + 41
						, out);
				SIGNificantLog.w(tag, ((String) out[0]).intern());
				retValid = false;
			}
			// The version check applies only when the product specifies a version, and it compares
			// with the app version ignoring case.
			if (!CheckString.isNullOrEmptyOrOnlyWhiteSpace(p.getVersionString()))
			{
				if (!p.getVersionString().equalsIgnoreCase(AppContext.getAppVersion()))
				{
					decodeXorString(/*offset*/234 - (byte) KeyEvent.getModifierMetaStateMask()
							, /*mask*/(char) (TextUtils.indexOf("", "") + 7146)
							, /*count*/39 - TextUtils.indexOf("", "", 0, 0)
							, out);
					SIGNificantLog.w(tag, ((String) out[0]).intern()
                                + p.getVersionString());
					retValid = false;
				}
			}
			// A product that is not unlimited fails when the app build date is strictly after its
			// max release date. A build at exactly that instant still passes.
			if (!p.isUnlimited())
			{
				if (AppContext.mBuildDate.after(p.getMaxReleaseDate()))
				{
					decodeXorString(/*offset*/(android.os.Process.getThreadPriority(0) + 20 >> 6) + 274
							, /*mask*/(char) View.MeasureSpec.getMode(0)
							, /*count*/37 - TextUtils.indexOf("", '0')
							, out);
					SIGNificantLog.w(
				        tag
                        , ((String) out[0]).intern()
                                + p.getMaxReleaseDate());
					retValid = false;
				}
			}
			// The signature check runs last. It also re-runs checkLicenseContents, which throws
			// for missing fields rather than returning false.
			if (!checkSignature())
			{
				decodeShiftedString(/*length*/(ViewConfiguration.getTapTimeout() >> 16) + 40
						, ""
						, /*shift*/(ViewConfiguration.getEdgeSlop() >> 16) + 24
						, /*reverse*/true
						, /*key*/207 - (ViewConfiguration.getKeyRepeatTimeout() >> 16)
						, out);
				SIGNificantLog.w(tag, ((String) out[0]).intern());
				retValid = false;
			}
		}
		catch (Exception e)
		{
			throw new ProductLicenseException(e.getLocalizedMessage());
		}
		this.mIsValid = retValid;
		return retValid;
	}

	public void checkLicenseContents() throws ProductLicenseException
	{
		Object[] out = new Object[1];
		// Checks the required fields in a fixed order and throws for the first one that is null,
		// empty or whitespace only. The order is challenge, expiration text, issued-to, a
		// non-empty product list, then each product's name and max release date text. The demo
		// text and the signature are not checked here.
		if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(this.mChallengeString))
		{
			decodeXorString(/*offset*/(ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 312
					, /*mask*/(char) (53641 - ExpandableListView.getPackedPositionGroup(0L))
					, /*count*/(ViewConfiguration.getPressedStateDuration() >> 16) + 18
					, out);
			throw new ProductLicenseException(((String) out[0]).intern());
		}
		else if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(this.mExpirationString))
		{
			decodeXorString(/*offset*/330 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)
					, /*mask*/(char) View.MeasureSpec.getMode(0)
					, /*count*/19 - (android.os.Process.myPid() >> 22)
					, out);
			throw new ProductLicenseException(((String) out[0]).intern());
		}
		else if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(this.mIssuedTo))
		{
			decodeShiftedString(/*length*/17 - View.resolveSize(0, 0)
					, ""
					, /*shift*/TextUtils.getTrimmedLength("") + 2
					, /*reverse*/false
					, /*key*/207 - TextUtils.indexOf("", "")
					, out);
			throw new ProductLicenseException(((String) out[0]).intern());
		}
		else if (mProducts == null || mProducts.isEmpty())
		{
			decodeXorString(/*offset*/(ViewConfiguration.getScrollDefaultDelay() >> 16) + 349
					, /*mask*/(char) View.resolveSize(0, 0)
					, /*count*/17 - (ViewConfiguration.getScrollDefaultDelay() >> 16)
					, out);
			throw new ProductLicenseException(((String) out[0]).intern());
		}

		// This loop is reached only when every license-level field passed, since each failure
		// above throws.
		for (Product p : mProducts)
		{
			if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(p.getNameString()))
			{
				decodeXorString(/*offset*/366 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)
						, /*mask*/(char) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 21358)
						, /*count*/(ViewConfiguration.getMaximumFlingVelocity() >> 16) + 20
						, out);
				throw new ProductLicenseException(((String) out[0]).intern());
			}
			else if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(p.getMaxReleaseDateString()))
			{
				double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
				float maxVolume = AudioTrack.getMaxVolume();
				decodeXorString(/*offset*/(convertQuartSecToDecDegrees > 0.0 ? 1
								: convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 386
						, /*mask*/(char) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 51412)
						, /*count*/Color.green(0) + 31
						, out);
				throw new ProductLicenseException(((String) out[0]).intern());
			}
		}
	}

	
	// Getter & Setters
	public String getChallengeString()
	{
		return mChallengeString;
	}

	public void setChallengeString(String challengeString)
	{
		mChallengeString = challengeString;
	}

	public String getIssuedTo()
	{
		return mIssuedTo;
	}

	public void setIssuedTo(String issuedTo)
	{
		mIssuedTo = issuedTo;
	}

	public String getExpirationString()
	{
		return mExpirationString;
	}

	public void setExpirationString(String expirationString)
	{
		mExpirationString = expirationString;
	}

	public Date getExpiration()
	{
		return mExpiration;
	}

	public void setExpiration(Date expiration)
	{
		mExpiration = expiration;
	}

	public void setExpiration(String expiration) throws ProductLicenseException
	{
		Object[] out = new Object[1];
		decodeShiftedString(/*length*/TextUtils.lastIndexOf("", '0') + 11
				, ""
				, /*shift*/-TextUtils.lastIndexOf("", '0', 0, 0)
				, /*reverse*/true
				, /*key*/Gravity.getAbsoluteGravity(0, 0) + 203
				, out);
        // The pattern is decoded at run time. Locale.US fixes month and day names, so parsing does
        // not depend on the device locale.
        DateFormat df = new SimpleDateFormat(((String) out[0]).intern(),
                Locale .US
        );

		try
		{
			this.mExpiration = df.parse(expiration);
		}
		catch (ParseException e)
		{
			// On a parse error, the stack trace is printed and the method throws a
			// ProductLicenseException whose message is a decoded text plus the rejected input.
			// mExpiration keeps its old value.
			e.printStackTrace();
			decodeShiftedString(/*length*/58 - (ViewConfiguration.getFadingEdgeLength() >> 16)
					, ""
					, /*shift*/1 - TextUtils.getTrimmedLength("")
					, /*reverse*/false
					, /*key*/204 - Color.alpha(0)
					, out);
			throw new ProductLicenseException(
					((String) out[0]).intern()
                                + expiration);
		}
	}

	public boolean isUnlimited()
	{
		return mIsUnlimited;
	}

	public void setIsUnlimited(boolean isUnlimited)
	{
		mIsUnlimited = isUnlimited;
	}

	public String getIsDemoLicenseString()
	{
		return mIsDemoLicenseString;
	}

	public void setIsDemoLicenseString(String isDemoLicenseString)
	{
		mIsDemoLicenseString = isDemoLicenseString;
	}

	public boolean isDemoLicense()
	{
		return mIsDemoLicense;
	}

	public void setIsDemoLicense(boolean isDemoLicense)
	{
		mIsDemoLicense = isDemoLicense;
	}

	public boolean isValid()
	{
		return mIsValid;
	}

	public void setValid(boolean isValid)
	{
		mIsValid = isValid;
	}

	public ArrayList<Product> getProducts()
	{
		// Returns the list itself, so a caller's changes affect later hashing and validation.
		return mProducts;
	}

	public void setProducts(ArrayList<Product> products)
	{
		// Stores the given reference without copying it.
		mProducts = products;
	}

	public String getSignatureString()
	{
		return mSignatureString;
	}

	public void setSignatureString(String signatureString)
	{
		this.mSignatureString = signatureString;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Writes in the exact order the Parcel constructor reads. The key-source strings are left
		// out because that constructor decodes them itself.
		out.writeString(mChallengeString);
		out.writeString(mIssuedTo);
		out.writeString(mExpirationString);
		// The date is written as epoch milliseconds, and the Parcel constructor turns it back into
		// a Date.
		out.writeLong(mExpiration.getTime());
		out.writeString(mIsDemoLicenseString);

		// The order unlimited, demo, valid must match the indices read in the Parcel constructor.
		boolean[] bools = new boolean[3];
		bools[0] = mIsUnlimited;
		bools[1] = mIsDemoLicense;
		bools[2] = mIsValid;
		out.writeBooleanArray(bools);

		// Each Product is written through its own parcel code and read back with Product.CREATOR.
		out.writeTypedList(mProducts);

		out.writeString(mSignatureString);
	}

	@Override
	public int describeContents()
	{
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	public static ArrayList<ProductLicense> convertParcelableArrayList2ProductLicenseArrayList(ArrayList<Parcelable> pList)
	{
		// Casts each element to ProductLicense, and returns null rather than an empty list when
		// the input is null or empty.
		ArrayList<ProductLicense> ret = null;
		if (pList != null && pList.size() > 0)
		{
			ret = new ArrayList<ProductLicense>();
			for (Parcelable p : pList)
			{
				ret.add((ProductLicense) p);
			}
		}
		return ret;
	}

	// offset subtracted from every character by decodeShiftedString
	private static int decodeShift;
	// multiplier for the character index in decodeXorString
	private static long decodeKey;
	// character table read by decodeXorString
	private static char[] decodeTable;

    static void initDecodeKeys()
    {
        // These values are read by both decoders, and the static block calls this method before
        // its first decode, so it must stay first there.
        decodeShift = 111;
        decodeKey = -2373218259270922252L;
        decodeTable = new char[]{};
    }

	/**
	 * Decodes a string by shifting its characters, rotating them to the left by the given count
	 * and optionally reversing them. The result is stored in out[0].
	 */
	private static void decodeShiftedString(
			int length, String string, int stringEnd, boolean invert, int key, Object[] out
    ) {
		// The first parameter sets how many characters are read from the encoded text and written
		// to the result, so the text must be at least that long.
		char[] encoded = (string != null) ? string.toCharArray() : null;
		String decoded;
		// ShiftDecoderState.index, current and shift are shared static fields used as loop state,
		// so the whole decode holds ShiftDecoderState.lock. Without it, two threads would advance
		// each other's index.
		synchronized (ShiftDecoderState.lock)
		{
			char[] buffer = new char[length];
			for (ShiftDecoderState.index = 0; ShiftDecoderState.index < length; ShiftDecoderState.index++)
			{
				ShiftDecoderState.current = encoded[ShiftDecoderState.index];
				// Each character becomes stored + key - decodeShift, kept to 16 bits by the char
				// cast. For example, a stored 100 with key 200 and a decodeShift of 111 gives 189.
				buffer[ShiftDecoderState.index] = (char) (ShiftDecoderState.current + key);
				buffer[ShiftDecoderState.index] -= decodeShift;
			}
            // A positive stringEnd rotates the buffer left by that many places: with length 5 and
            // stringEnd 2, abcde becomes cdeab. Zero or a negative value skips the rotation, and a
            // value above length makes the copy lengths negative, so arraycopy throws.
            if(stringEnd > 0) {
                ShiftDecoderState.shift = stringEnd;
                char[] tempBuffer=new char[length];
                System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
                System.arraycopy(tempBuffer,ShiftDecoderState.shift,buffer,0,length-ShiftDecoderState.shift);
                System.arraycopy(tempBuffer,0,buffer,length-ShiftDecoderState.shift,ShiftDecoderState.shift);
          }
			// Reversal happens after the rotation, so cdeab from the example above becomes baedc.
			if (invert)
			{
				char[] temp = new char[length];
				for (ShiftDecoderState.index = 0; ShiftDecoderState.index < temp.length; ShiftDecoderState.index++)
				{
					temp[ShiftDecoderState.index] = buffer[buffer.length - ShiftDecoderState.index - 1];
				}
				buffer = temp;
			}
			decoded = new String(buffer);
		}
		// The result goes into out[0] after the lock is released. Callers reuse one out array
		// across calls and read it immediately.
		out[0] = decoded;
	}

	/**
	 * Decodes keyForXor characters of the decode table starting at the given offset by xor-ing them
	 * with the index-dependent key and the mask. The result is stored in out[0].
	 */
	private static void   decodeXorString(
			int length, char xorMask, int keyForXor, Object[] out) {
		String decoded;
		// XorDecoderState.index is shared static loop state, hence the lock around the whole
		// decode.
		synchronized (XorDecoderState.lock) {
			char[] buffer = new char[keyForXor];
			for (XorDecoderState.index=0; XorDecoderState.index<keyForXor; XorDecoderState.index++) {
				// Each output char is table[start + i] xor (decodeKey * i) xor mask, truncated to
				// its low 16 bits. At i = 0 the key term is 0, so the first char is just
				// table[start] xor mask. The first argument is the start index into decodeTable,
				// and the table needs at least start + count entries.
				buffer[XorDecoderState.index] = (char)(
						decodeTable[length + XorDecoderState.index]
						^ (decodeKey * XorDecoderState.index)
						^xorMask);
			}
			decoded = new String(buffer);
		}
		out[0] = decoded;
	}

}
