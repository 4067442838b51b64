/*
 * Holds the data of one signature and turns it into a JDOM `signature` element through ToXml. That
 * data is the field position, the image bitmap, the location/time/display-name config, the
 * transaction-code values, additional information, the signature data and the signature type. The
 * object can be passed as a Parcelable and stored with Java serialization. Because the Bitmap
 * cannot be serialized, the image field is transient, and writeObject/readObject carry it
 * separately as PNG bytes inside a BitmapDataObject. ToXml writes each optional part only when its
 * field is non-null, and for biometric signatures it encrypts mSignatureData, which must then be
 * set.
 */
package com.evberel.workstepcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.SigType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.workstepcontroller.signature.SigFieldPosition;
import com.evberel.workstepcontroller.signature.SignatureConfig;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import exceptions.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.CertificateEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

public class Signature implements Parcelable, java.io.Serializable
{
	private static final long serialVersionUID = 2835214633724152893L;

	public static final String XmlRootNode = "signature";
	public static final String XmlName = XmlRootNode;
	
	public static final String XmlNameSigFieldId = "";
	public static final String XmlNameSigFieldPosition = "sigFieldPosition";
	public static final String XmlNamePositionX = "positionX";
	public static final String XmlNamePositionY = "positionY";
	public static final String XmlNameWidth = "width";
	public static final String XmlNameHeight = "height";
	public static final String XmlNameDocRefNumber = "DocRefNumber";
	public static final String XmlNamePositionPage = "positionPage";
	public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";
	public static final String XmlNameSignatureImage = "signatureImage";
	public static final String XmlNameSignatureConfig = "signatureConfig";
	public static final String XmlNameLocation = "location";
	public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";	
	public static final String XmlNameDisplayNameKey = "displayNameKey";
	public static final String XmlNameDisplayNameValue = "displayNameValue";

	public static final String XmlNameTransactionId = "transactionId";
	public static final String XmlNameTransactionToken = "transactionToken";
	public static final String XmlNameAdditionalInformation = "AdditionalInformation";
	public static final String XmlNameInformation = "Information";
	
	//ID of the signature
	public String mSignatureID;
	
	//data defining the signature field
	public SigFieldPosition mPositionOfSigField;	
	
	//signature image as a bitmap
	public transient Bitmap mSignatureImage;
	
	//location, local time and display name of the signature
	public SignatureConfig mSignatureConfig;
	
	//values regarding the TAN-Signature
	public TransactionCodeSignatureValues mTransactionCodeSignatureValues;
	
	//if true, no signature field id is written to the xml
	public boolean mSignatureIsAdhoc = false;
	
	//signature data, encrypted when mSigType==SigType.biometricsignature
	public SignatureDataContainer mSignatureData;
	
	//signature type
	public SigType mSigType;
	
	/**
	 * Optional extra values; when non-null, ToXml writes one AdditionalInformation element with
	 * one keyed Information child per non-empty value.
	 */
	public AdditionalInformationConfigValues mAdditionalInformationConfigValues;
	
	/**
	 * Leaves every reference field null and mSignatureIsAdhoc false, so ToXml on a fresh object
	 * writes only the root and the field-id element, unless mSigType is set to biometricsignature.
	 */
	public Signature(){}
	
	/// <summary>
    /// writes the signature image as PNG bytes, outside of the standalone app
    /// </summary>
	@SuppressWarnings("unused")
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Writes all non-transient fields first; readObject mirrors this with defaultReadObject
		// before reading the extra image object, so the two orders must stay identical.
		out.defaultWriteObject();
		// The reader tests the same flag, so a stream written with one value of
		// AppContext.isStandaloneApp() can only be read where the flag has that same value.
		if(!AppContext.isStandaloneApp())//Bitmap can not be serialized
		{
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// With no image, an empty byte array is still written, so readObject always finds a
			// BitmapDataObject to read; decoding the empty array yields no bitmap.
			if(mSignatureImage != null)
				mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
			BitmapDataObject bitmapObject = new BitmapDataObject();
			bitmapObject.imageByteArray = baos.toByteArray();
			out.writeObject(bitmapObject);
		}
	}
	
	/// <summary>
    /// reads the signature image written by writeObject, outside of the standalone app
    /// </summary>
	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, 
			ClassNotFoundException
	{
		in.defaultReadObject();
		if(!AppContext.isStandaloneApp())
		{
			// The cast relies on writeObject having written a BitmapDataObject directly after the
			// default fields.
			BitmapDataObject bitmapObject = (BitmapDataObject)in.readObject();
			mSignatureImage = BitmapFactory.decodeByteArray(bitmapObject.imageByteArray, 0, 
					bitmapObject.imageByteArray.length);
		}
	}
	
	/**
	 * Converts a signature and its members to an xml element.
	 * @return The created xml element.
	 * @throws EncryptionException 
	 */
	public Element ToXml() throws EncryptionException
	{
		Element signatureElement = new Element(XmlName);
		Element tempElement;
		
		// Ad-hoc signatures have no predefined field, so the field-id child is left out for them.
		if(!mSignatureIsAdhoc)
		{
			tempElement = new Element(XmlNameSigFieldId);
			tempElement.setText(mSignatureID);
			signatureElement.addContent(tempElement);
		}
		
		//the double format determines the decimal separator for the culture.
		//since we do not want to parse it ourselves, we always use the english culture
		//on decimal separator is used, no 1000-separators are used
		NumberFormat formatProviderEn = NumberFormat.getNumberInstance(Locale.US);
		((DecimalFormat)formatProviderEn).applyPattern("#.###");
		
		Element sigFieldPositionElement, positionXElement, positionYElement,
				widthElement, heightElement, positionPageElement, positionReferenceCornerElement,
				docRefNumberElement;
		
		if(mPositionOfSigField != null)
		{
			sigFieldPositionElement = new Element(XmlNameSigFieldPosition);
			
			positionXElement = new Element(XmlNamePositionX);
			// Coordinates use the US "#.###" pattern, so x = 12.3456 is written as "12.346" and a
			// width of 100.0 as "100", always with a dot and without grouping.
			positionXElement.setText(formatProviderEn.format(mPositionOfSigField.x));
			positionYElement = new Element(XmlNamePositionY);
			positionYElement.setText(formatProviderEn.format(mPositionOfSigField.y));
			
			widthElement = new Element(XmlNameWidth);
			widthElement.setText(formatProviderEn.format(mPositionOfSigField.width));
			heightElement = new Element(XmlNameHeight);
			heightElement.setText(formatProviderEn.format(mPositionOfSigField.height));
			
			docRefNumberElement = new Element(XmlNameDocRefNumber);
			docRefNumberElement.setText(String.valueOf(mPositionOfSigField.mDocRefNumber));
			positionPageElement = new Element(XmlNamePositionPage);
			positionPageElement.setText(Integer.toString(mPositionOfSigField.PageNr));
			positionReferenceCornerElement = new Element(XmlNamePositionReferenceCorner);
			positionReferenceCornerElement.setText(mPositionOfSigField.ReferenceCorner);
			
			// The XML child order follows these addContent calls, not the order of creation, so
			// DocRefNumber comes first and the reference corner last.
			sigFieldPositionElement.addContent(docRefNumberElement);
			sigFieldPositionElement.addContent(positionXElement);
			sigFieldPositionElement.addContent(positionYElement);
			sigFieldPositionElement.addContent(widthElement);
			sigFieldPositionElement.addContent(heightElement);
			sigFieldPositionElement.addContent(positionPageElement);
			sigFieldPositionElement.addContent(positionReferenceCornerElement);
			
			signatureElement.addContent(sigFieldPositionElement);
		}//position of sig field
		
		Element signatureImageElement;
		if(mSignatureImage != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is written as lossless PNG and then Base64-encoded so the binary image
			// can be stored as element text.
			mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] resizedImageData = baos.toByteArray();
			String binarySignatureData = Base64.encode(resizedImageData);
			signatureImageElement = new Element(XmlNameSignatureImage);
			signatureImageElement.setText(binarySignatureData);
			signatureElement.addContent(signatureImageElement);
		}//signature image
		
		if(mSignatureConfig!=null)
		{
			Element signatureConfigElement = new Element(XmlNameSignatureConfig);
			// Location is written only when both latitude and longitude are present; a half-filled
			// location produces no location element.
			if(mSignatureConfig.mLocationLatitude!=null &&
					mSignatureConfig.mLocationLongitude!=null)
			{
				Element locationElement = new Element(XmlNameLocation);
				locationElement.setText(mSignatureConfig.mLocationLatitude+""+mSignatureConfig.mLocationLongitude+"");
				signatureConfigElement.addContent(locationElement);
			}//location
			if(mSignatureConfig.mLocalTimeInUtc!=null)
			{
				Element localTimeInUtcElement = new Element(XmlNameLocalTimeInUtc);
				// The pattern and time zone come from AppMembers, and the English locale keeps any
				// month or day names independent of the device language.
				DateFormat dateFormat = new SimpleDateFormat(
						AppMembers.sSimpleDateFormatPattern, Locale.ENGLISH);
				
				dateFormat.setTimeZone(AppMembers.sSimpleTimeZone);
				localTimeInUtcElement.setText(dateFormat.format
						(mSignatureConfig.mLocalTimeInUtc)+"");
				signatureConfigElement.addContent(localTimeInUtcElement);
			}//timezone
			if(mSignatureConfig.mValues!=null)
			{
				Element displayNameKeyElement = new Element(XmlNameDisplayNameKey);
				Element displayNameValueElement = new Element(XmlNameDisplayNameValue);
				displayNameKeyElement.setText(mSignatureConfig.mValues.DisplayNameKey);
				displayNameValueElement.setText(mSignatureConfig.mValues.DisplayNameValue);
				signatureConfigElement.addContent(displayNameKeyElement);
				signatureConfigElement.addContent(displayNameValueElement);
			}//displayNameElements 
			signatureElement.addContent(signatureConfigElement);
		}//signatureConfigElement
		
		if(mTransactionCodeSignatureValues!=null)
		{
			// Transaction id and token are written independently as direct children of the
			// signature element, with no wrapping element.
			if(mTransactionCodeSignatureValues.transactionId!=null)
			{
				Element transactionIdElement = new Element(XmlNameTransactionId);
				transactionIdElement.setText(mTransactionCodeSignatureValues.transactionId);
				signatureElement.addContent(transactionIdElement);
			}
			if(mTransactionCodeSignatureValues.transactionToken!=null)
			{
				Element transactionTokenElement = new Element(XmlNameTransactionToken);
				transactionTokenElement.setText(mTransactionCodeSignatureValues.transactionToken);
				signatureElement.addContent(transactionTokenElement);
			}
		}
		
		if(mAdditionalInformationConfigValues != null)
		{
			// The AdditionalInformation element is added whenever the config object exists, even
			// if all its values are empty and it ends up with no children.
			Element additionalInformationElement = new Element(XmlNameAdditionalInformation);
			
			// TextUtils.isEmpty skips both null and empty strings; the key attribute names which
			// value each Information child carries.
			if(!TextUtils.isEmpty(mAdditionalInformationConfigValues.mNamirialDevicePassword))
			{
				Element informationElement = new Element(XmlNameInformation);
				informationElement.setText(mAdditionalInformationConfigValues.mNamirialDevicePassword);
				informationElement.setAttribute("key", "namirialDevicePassword");
				additionalInformationElement.addContent(informationElement);
			}
			
			if(!TextUtils.isEmpty(mAdditionalInformationConfigValues.mNamirialOtp))
			{
				Element informationElement = new Element(XmlNameInformation);
				informationElement.setText(mAdditionalInformationConfigValues.mNamirialOtp);
				informationElement.setAttribute("key", "namirialOtp");
				additionalInformationElement.addContent(informationElement);
			}
			
			if(!TextUtils.isEmpty(mAdditionalInformationConfigValues.mDeviceInformation))
			{
				Element informationElement = new Element(XmlNameInformation);
				informationElement.setText(mAdditionalInformationConfigValues.mDeviceInformation);
				informationElement.setAttribute("key", "deviceInformation");
				additionalInformationElement.addContent(informationElement);
			}
			
			if(!TextUtils.isEmpty(mAdditionalInformationConfigValues.mSigTypeId))
			{
				Element informationElement = new Element(XmlNameInformation);
				informationElement.setText(mAdditionalInformationConfigValues.mSigTypeId);
				informationElement.setAttribute("key", "");
				additionalInformationElement.addContent(informationElement);
			}
			
			signatureElement.addContent(additionalInformationElement);
		}
		
		//signatureData
		if(mSigType == SigType.biometricsignature)
		{
			Element signatureDataElement;
			try
			{
				signatureDataElement = mSignatureData.Encrypt().ToElement();
			}
			catch(CertificateEncodingException | FactoryConfigurationError | ParserConfigurationException e)
			{	
				// The three checked failures from encrypting and building the element are rethrown
				// as EncryptionException with only the localized message, so the original
				// exception is not attached.
				throw new EncryptionException(e.getLocalizedMessage());
			}
			signatureElement.addContent(signatureDataElement);
		}
		
		return signatureElement;
	}
	
	/**
	 * If true, a demo certificate is used to encrypt the SignatureData,
	 * otherwise a real certificate is used.
	 */
	public boolean getUseDemoCertificate()
	{
		// Delegates to the signature data container and throws a NullPointerException when
		// mSignatureData is null.
		return mSignatureData.useDemoCertificate();
	}
	/**
	 * Delegates to the signature data container; it has no effect on ToXml output except through
	 * the certificate the container then uses.
	 */
	public void setUseDemoCertificate(boolean value)
	{
		mSignatureData.setUseDemoCertificate(value);
	}

	@Override
    public int describeContents()	{ return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	// The Parcel constructor reads the fields in exactly this order, so any field added here
    	// must be read at the same position there.
    	dest.writeString(mSignatureID);
    	dest.writeParcelable(mPositionOfSigField, flags);
    	// Bitmap is itself Parcelable, so in parcels the image travels directly, unlike Java
    	// serialization, which needs the BitmapDataObject wrapper.
    	dest.writeParcelable( mSignatureImage, flags);
    	dest.writeParcelable(mSignatureConfig, flags);
    	dest.writeParcelable(mTransactionCodeSignatureValues, flags);
        dest.writeParcelable(mSignatureData, flags);
        // Written with writeParcelable, so SigType must implement Parcelable for this to compile.
        dest.writeParcelable(mSigType, flags);
        dest.writeParcelable(mAdditionalInformationConfigValues, flags);
        // The boolean goes out as a one-element array, and the reader allocates a matching
        // one-element array.
        dest.writeBooleanArray(new boolean[]{mSignatureIsAdhoc});
    }
    
    public static final Creator<Signature> CREATOR = new Creator<Signature>()
    {
        @Override
        public Signature createFromParcel(final Parcel source)	{ return new Signature(source); }

        @Override
        public Signature[] newArray(final int size) { return new Signature[size]; }
    };
    /**
     * Mirrors writeToParcel field by field; each readParcelable gets the class loader of the
     * expected type so the nested Parcelable classes can be found.
     */
    public Signature(final Parcel source)
    {
    	mSignatureID = source.readString();
    	mPositionOfSigField = source.readParcelable(SigFieldPosition.class.getClassLoader());
    	mSignatureImage = source.readParcelable(Bitmap.class.getClassLoader());
    	mSignatureConfig = source.readParcelable(SignatureConfig.class.getClassLoader());
    	mTransactionCodeSignatureValues =
    			source.readParcelable(TransactionCodeSignatureValues.class.getClassLoader());
    	mSignatureData =
    			source.readParcelable(SignatureDataContainer.class.getClassLoader());
    	mSigType =
    			source.readParcelable(SigType.class.getClassLoader());
    	mAdditionalInformationConfigValues = 
    			source.readParcelable(AdditionalInformationConfigValues.class.getClassLoader());
    	// readBooleanArray fills a caller-supplied array, and its length must match the one
    	// written, here 1.
    	boolean[]  tempBoolArray = new boolean[1];
	    source.readBooleanArray(tempBoolArray);
	    mSignatureIsAdhoc = tempBoolArray[0];
    }
	
    /*
     * holds the signature bitmap as a byte array,
     * so it can be written with java serialization
     * */
    protected static class BitmapDataObject implements Parcelable, java.io.Serializable
    {
    	/**
    	 * Kept fixed so streams containing this wrapper remain readable while its single field is
    	 * unchanged.
    	 */
    	private static final long serialVersionUID = 111696345129311948L;
		public byte[] imageByteArray;

    	@Override
        public int describeContents()	{ return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
        	// The length is written ahead of the bytes so the Parcel constructor can allocate the
        	// array before reading into it; a null array is counted as length 0.
        	dest.writeInt(imageByteArray != null ? imageByteArray.length :0);
        	dest.writeByteArray(imageByteArray);
        }
        
        public static final Creator<BitmapDataObject> CREATOR = 
        		new Creator<BitmapDataObject>()
        {
            @Override
            public BitmapDataObject createFromParcel(final Parcel source)	
            {
            	return new BitmapDataObject(source); 
            }

            @Override
            public BitmapDataObject[] newArray(final int size) 
            { 
            	return new BitmapDataObject[size]; 
            }
        };
        
        public BitmapDataObject(final Parcel source)
        {
        	// Allocates the buffer from the length prefix; readByteArray then fills it, and the
        	// two sizes have to agree.
        	imageByteArray = new byte[source.readInt()];
        	source.readByteArray(imageByteArray);
        }

		/**
		 * Used by writeObject, which creates the wrapper and then assigns imageByteArray directly.
		 */
		public BitmapDataObject()
		{
			
		}
    }
}
