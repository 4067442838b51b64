/*
 * Holds the result of a send-transaction-code web service call, parsed from XML and passed between
 * Android components as a Parcelable. FromXmlString parses the text, FromXmlDoc checks the root,
 * and FromXmlElement reads baseResult: any value other than ok yields an ErrorInfo, while ok
 * yields an expiration time and an AdditionalInformation map read from okInfo. Task id, hash
 * algorithm, certificate, transaction id and phone number have no fields of their own; each is an
 * entry in that one map under a fixed key. Parse failures at string or document level are printed
 * and become a null return.
 */
package com.evberel.webservice.result;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.AdditionalInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * class of sendTransactionCodeInformation results
 */
public class SendTransactionCodeInformation extends AbstractWebServiceResult implements Parcelable, Serializable {
    /**
     * xml root for SendTransactionCodeInformation
     */
    public static final String XmlRootSendTransactionCodeInformation = "SendTransactionCodeInformation";

    /**
     * key in xml for OK case
     */
    public static final String XmlNameOkInfo = "okInfo";
    /**
     * key in xml for base result
     */
    public static final String XmlNameBaseResult = "baseResult";
    /**
     * key in xml in case of error
     */
    public static final String XmlNameErrorInfo = "errorInfo";
    /**
     * parcelable creator
     */
    public static final Parcelable.Creator<SendTransactionCodeInformation> CREATOR = new Parcelable.Creator<SendTransactionCodeInformation>() {
        // Delegates to the private constructor so that reading stays next to writeToParcel.
        public SendTransactionCodeInformation createFromParcel(Parcel in) {
            return new SendTransactionCodeInformation(in);
        }

        public SendTransactionCodeInformation[] newArray(int size) {
            // The new array has size slots, all null, as the Parcelable contract expects.
            return new SendTransactionCodeInformation[size];
        }
    };
    /**
     * expiration date time
     */
    private Date mExpirationDateTime;
    /**
     * Error information
     */
    private ErrorInfo mErrorInfo;

    /**
     * key for task id
     */
    private final String TaskIdKey = "TaskId";
    /**
     * key for hash algorithm
     */
    private final String HashAlgorithmKey = "HashAlgorithm";
    /**
     * key for base64 encoded certificate
     */
    private final String Base64EncodedCertificateKey = "Base64EncodedCertificate";
    /**
     * key for transaction id
     */
    private final String TransactionIdKey = "TransactionId";
    /**
     * key for phone number
     */
    private final String PhoneNumberKey = "PhoneNumber";
    /**
     * additional information
     */
    private AdditionalInformation mAdditionalInformation;

    /**
     * default constructor
     */
    public SendTransactionCodeInformation() {
        // The map exists from construction so setters on a new object have somewhere to store
        // values; the accessors still check for null because the parcel constructor and
        // FromXmlElement replace this map.
        mAdditionalInformation = new AdditionalInformation();
    }

    /**
     * Private constructor for CREATOR
     *
     * @param in parcel to read from
     */
    private SendTransactionCodeInformation(Parcel in) {
        // Reads must follow the order used in writeToParcel: error info first, then additional
        // information, then expiration date.
        this.mErrorInfo = in.readParcelable(ErrorInfo.class.getClassLoader());
        this.mAdditionalInformation = in.readParcelable(AdditionalInformation.class.getClassLoader());
        // Date is Serializable, so it travels through writeSerializable and readSerializable; a
        // null expiration written by writeToParcel comes back as null.
        this.mExpirationDateTime = (Date) in.readSerializable();
    }

    /**
     * creates SendTransactionCodeInformation object from xml string
     *
     * @param xmlString string with sendtransactioncodeinfo texto to be parsed
     * @return new SendTransactionCodeInformation object
     * @throws IllegalArgumentException
     */
    public static SendTransactionCodeInformation FromXmlString(String xmlString) throws IllegalArgumentException {
        SAXBuilder sb = new SAXBuilder();
        // do not resolve external entities
        sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document xmlDoc;
        try {
            // Syntax errors (JDOMException) and read errors (IOException) are printed and fall
            // through to the null return, so callers must test for null instead of catching.
            xmlDoc = sb.build(new StringReader(xmlString));
            return SendTransactionCodeInformation.FromXmlDoc(xmlDoc);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * creates SendTransactionCodeInformation object from xml document
     *
     * @param xmlDoc document with xml content
     * @return new SendTransactionCodeInformation object
     * @throws IllegalArgumentException
     */
    public static SendTransactionCodeInformation FromXmlDoc(Document xmlDoc) throws IllegalArgumentException {
        try {
            Element xmlRoot = xmlDoc.getRootElement();
            if (xmlRoot == null || !xmlRoot.isRootElement()) {
                // Thrown only to reach the catch below, which prints it and returns null.
                throw new org.jdom2.JDOMException("Parsing TransactionCodeResult: wrong or no root element found");
            }
            return SendTransactionCodeInformation.FromXmlElement(xmlRoot);
        } catch (org.jdom2.JDOMException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * creates SendTransactionCodeInformation object from jdom element
     *
     * @param elem jdom element with xml content
     * @return new SendTransactionCodeInformation object
     */
    public static SendTransactionCodeInformation FromXmlElement(Element elem) {
        if (elem == null)
            return null;

        AdditionalInformation addInfo = new AdditionalInformation();
        Date expirationDateTime = null;
        ErrorInfo errorInfo = null;

        // The trimmed text must match a BaseResult constant name exactly, since valueOf is
        // case-sensitive; unknown text throws IllegalArgumentException, which leaves FromXmlDoc
        // and FromXmlString uncaught because they catch only JDOM and IO exceptions.
        String baseResultString = elem.getChildTextTrim(XmlNameBaseResult);
        BaseResult baseResult = BaseResult.valueOf(baseResultString);
        // Only a non-ok result sets errorInfo; the object then keeps the empty map created above
        // and a null expiration.
        if (baseResult != BaseResult.ok) {
            errorInfo = new ErrorInfo(elem.getChild(XmlNameErrorInfo));
        } else {
            // The ok payload sits two levels down, okInfo then SendTransactionCodeInformation,
            // which holds both the ExpirationDateTimeUtc attribute and the AdditionalInformation
            // child.
            Element okInfoElem = elem.getChild(XmlNameOkInfo).getChild(XmlRootSendTransactionCodeInformation);

            // get expiration date time attribute
            String dateTimeString = okInfoElem.getAttributeValue("ExpirationDateTimeUtc");
            SimpleDateFormat format;
            // Locale.getDefault(Locale.Category) is available only from API level 24 (N), so older
            // devices use the plain default locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault(Locale.Category.DISPLAY));
            } else {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            }
            // The pattern has no zone field, so UTC is set explicitly; a time of 12:00:00 in the
            // attribute is read as 12:00 UTC, not local time.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                expirationDateTime = format.parse(dateTimeString);
            } catch (ParseException e) {
                // On a parse failure only the expiration stays null; the map and result are still
                // built and returned.
                e.printStackTrace();
            }

            // Replaces the empty map set up at the start of the method.
            addInfo = AdditionalInformation.FromXmlElement(okInfoElem.getChild("AdditionalInformation"));
        }
        SendTransactionCodeInformation sendTransactionCodeInfo = new SendTransactionCodeInformation();
        // The fresh object's own map is discarded in favour of the parsed one, or the empty one on
        // the error path.
        sendTransactionCodeInfo.mAdditionalInformation = addInfo;
        sendTransactionCodeInfo.setErrorInfo(errorInfo);
        sendTransactionCodeInfo.setExpirationDateTime(expirationDateTime);
        return sendTransactionCodeInfo;
    }

    public String getTaskId() {
        if (mAdditionalInformation != null) {
            // Every getter and setter pair below reads or writes one entry of the shared map under
            // its key; with no map the getter returns null and the setter does nothing.
            return mAdditionalInformation.get(TaskIdKey);
        }
        return null;
    }

    public void setTaskId(String taskId) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(TaskIdKey, taskId);
        }
    }

    public String getHashAlgorithm() {
        if (mAdditionalInformation != null) {
            return mAdditionalInformation.get(HashAlgorithmKey);
        }
        return null;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(HashAlgorithmKey, hashAlgorithm);
        }
    }

    public String getBase64EncodedCertificate() {
        if (mAdditionalInformation != null) {
            return mAdditionalInformation.get(Base64EncodedCertificateKey);
        }

        return null;
    }

    /**
     * The parameter holds the certificate text, stored under the certificate key.
     */
    public void setBase64EncodedCertificate(String key) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(Base64EncodedCertificateKey, key);
        }
    }

    public String getTransactionId() {
        if (mAdditionalInformation != null) {
            return mAdditionalInformation.get(TransactionIdKey);
        }

        return null;
    }

    public void setTransactionId(String transactionId) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(TransactionIdKey, transactionId);
        }
    }

    public String getPhoneNumber() {
        if (mAdditionalInformation != null) {
            return mAdditionalInformation.get(PhoneNumberKey);
        }

        return null;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(PhoneNumberKey, phoneNumber);
        }
    }

    public Date getExpirationDateTime() {
        // Returns the stored Date instance itself, so changes a caller makes to it change this
        // object.
        return mExpirationDateTime;
    }

    public void setExpirationDateTime(Date expirationDateTime) {
        this.mExpirationDateTime = expirationDateTime;
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.mErrorInfo = errorInfo;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    @Override
    public int describeContents() {
        // Zero flags that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: error info first, then additional
        // information, then expiration date.
        dest.writeParcelable(this.mErrorInfo, flags);
        // Both nested objects are written with their own class names, which is why the constructor
        // passes class loaders when reading them.
        dest.writeParcelable(this.mAdditionalInformation, flags);
        dest.writeSerializable(this.mExpirationDateTime);
    }
}
