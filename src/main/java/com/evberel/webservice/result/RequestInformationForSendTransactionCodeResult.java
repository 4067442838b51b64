package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.AdditionalInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * class of requestInformationForSendTransactionCode results
 */
public class RequestInformationForSendTransactionCodeResult extends AbstractWebServiceResult {

    /**
     * xml root for RequestInformationForSendTransactionCodeResult
     */
    public static final String XmlRootRequestInformationForSendTransactionCodeResult = "RequestInformationForSendTransactionCode";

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
     * Error information
     */
    private ErrorInfo errorInfo;
    /**
     * key for device IDs
     */
    private final String deviceIdKey = "DeviceId";

    private final String smsKey = "SMS";

    /**
     * additional information
     */
    private AdditionalInformation additionalInformation;

    /**
     * default constructor
     */
    public RequestInformationForSendTransactionCodeResult() {
        // Starts with an empty map so the getters and setters have a target before any parsing.
        // FromXmlElement replaces this instance with the parsed one.
        additionalInformation = new AdditionalInformation();
    }

    /**
     * Get a list of device IDs
     *
     * @return List of device IDs
     */
    public List<String> getDeviceIds() {
        // Device IDs are stored as one semicolon-joined string, so "a;b" reads back as [a, b].
        // String.split drops trailing empty parts, so "a;b;" also gives [a, b], but an empty
        // stored string yields a list with one empty entry.
        List<String> deviceIds = new ArrayList<>();
        if (additionalInformation != null) {
            String idString = additionalInformation.get(deviceIdKey);
            if (idString != null) {
                String[] ids = idString.split(";");
                deviceIds.addAll(Arrays.asList(ids));
            }
        }

        return deviceIds;
    }

    /**
     * save device IDs
     *
     * @param deviceIds device IDs to be saved
     */
    public void setDeviceIds(List<String> deviceIds) {
        if (additionalInformation != null) {
            // Joins with ";" and no trailing separator, so [a, b, c] becomes "a;b;c". A null list
            // stores an empty string. An ID containing ";" is split into several entries when read
            // back.
            StringBuilder builder = new StringBuilder();
            if (deviceIds != null) {
                for (int i = 0; i < deviceIds.size(); i++) {
                    if (i > 0) {
                        builder.append(";");
                    }
                    builder.append(deviceIds.get(i));
                }
            }

            additionalInformation.put(deviceIdKey, builder.toString());
        }
    }

    /**
     * save error info
     *
     * @param errorInfo ErrorInfo to be saved
     */
    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * get saved error information
     *
     * @return Error information
     */
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public String getSMS() {
        if (additionalInformation != null) {
            return additionalInformation.get(smsKey);
        }
        return null;
    }

    public void setSMS(String sms) {
        if (additionalInformation != null) {
            additionalInformation.put(smsKey, sms);
        }
    }

    /**
     * creates RequestInformationForSendTransactionCodeResult object from xml string
     *
     * @param xmlString string with sendtransactioncodeinfo texto to be parsed
     * @return new RequestInformationForSendTransactionCodeResult object
     * @throws IllegalArgumentException
     */
    public static RequestInformationForSendTransactionCodeResult FromXmlString(String xmlString) throws IllegalArgumentException {
        // Parse failures are printed and turned into a null return, so callers must check for
        // null. An IllegalArgumentException from an unknown baseResult is not caught here and
        // reaches the caller.
        SAXBuilder sb = new SAXBuilder();
        // do not resolve external entities
        sb.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // The resolver above hands every external entity an empty input instead of fetching it.
        Document xmlDoc;
        try {
            xmlDoc = sb.build(new StringReader(xmlString));
            return RequestInformationForSendTransactionCodeResult.FromXmlDoc(xmlDoc);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * creates RequestInformationForSendTransactionCodeResult object from xml document
     *
     * @param xmlDoc document with xml content
     * @return new RequestInformationForSendTransactionCodeResult object
     * @throws IllegalArgumentException
     */
    public static RequestInformationForSendTransactionCodeResult FromXmlDoc(Document xmlDoc) throws IllegalArgumentException {
        try {
            Element xmlRoot = xmlDoc.getRootElement();
            if (xmlRoot == null || !xmlRoot.isRootElement()) {
                // Thrown only to reach the catch below, so a missing root also ends in a null
                // return.
                throw new org.jdom2.JDOMException("Parsing TransactionCodeResult: wrong or no root element found");
            }
            return RequestInformationForSendTransactionCodeResult.FromXmlElement(xmlRoot);
        } catch (org.jdom2.JDOMException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * creates RequestInformationForSendTransactionCodeResult object from jdom element
     *
     * @param elem jdom element with xml content
     * @return new RequestInformationForSendTransactionCodeResult object
     */
    public static RequestInformationForSendTransactionCodeResult FromXmlElement(Element elem) {
        if (elem == null)
            return null;

        AdditionalInformation addInfo = new AdditionalInformation();
        ErrorInfo errorInfo = null;

        String baseResultString = elem.getChildTextTrim(XmlNameBaseResult);
        // Enum.valueOf needs the exact constant name. Other text throws IllegalArgumentException,
        // and a missing baseResult element (null) throws NullPointerException.
        BaseResult baseResult = BaseResult.valueOf(baseResultString);
        if (baseResult != BaseResult.ok) {
            // On any non-ok result the additional information stays empty and only the error info
            // is filled.
            errorInfo = new ErrorInfo(elem.getChild(XmlNameErrorInfo));
        } else {
            // The payload sits at
            // okInfo/RequestInformationForSendTransactionCode/AdditionalInformation. Error info
            // stays null in this branch.
            Element okInfoElem = elem.getChild(XmlNameOkInfo).getChild(XmlRootRequestInformationForSendTransactionCodeResult);
            addInfo = AdditionalInformation.FromXmlElement(okInfoElem.getChild("AdditionalInformation"));
        }
        RequestInformationForSendTransactionCodeResult requestInfo = new RequestInformationForSendTransactionCodeResult();
        // Assigned directly because there is no setter. This replaces the map made by the default
        // constructor.
        requestInfo.additionalInformation = addInfo;
        requestInfo.setErrorInfo(errorInfo);
        return requestInfo;
    }

}
