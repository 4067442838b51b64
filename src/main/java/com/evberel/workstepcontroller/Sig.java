/*
 * Sig holds one signature field of a workstep: its page, position and size, the enabled, completed
 * and bio flags, the allowed signature type, and every other parameter as a string in a Bundle.
 * FromXmlElement turns a <sig> element into a Sig, and signatureRectanglesToSigXmlElements builds
 * <sig> elements from on-screen SignatureRectangles, converting pixels to points and moving the y
 * origin to the page bottom. The Bundle is transient, so writeObject and readObject carry its
 * entries by hand and must stay in step. getDeepCopy gives a Sig with its own Bundle, so changing
 * the copy's params leaves the source unchanged.
 */
package com.evberel.workstepcontroller;

import android.os.Build;
import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.Calculate;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jdom2.Content;
import org.jdom2.Element;

/**
 * Class to contain the <sig> element in the workstep with all parameter
 * <p>
 * Contains functions to Parse the object from the xml and save it to the xml
 *
 */
public class Sig implements Serializable {
    /**
     * XmlName further down is an alias of this value, so both name the same <sig> element.
     */
    public static final String XmlRootNode = "sig";

    public static final String XmlNameId = "id";
    public static final String XmlNameParam = "param";
    public static final String XmlNameParamName = "name";
    public static final String XmlNamePositionX = "positionX";
    public static final String XmlNamePositionY = "positionY";
    public static final String XmlNameWidth = "width";
    public static final String XmlNameHeight = "height";
    public static final String XmlNamePositionPage = "positionPage";
    public static final String XmlNameParamLY = "ly";
    public static final String XmlNameParamCompleted = "completed";
    public static final String XmlNameParamBio = "bio";
    public static final String XmlNameParamEnabled = "enabled";
    public static final String XmlNameParamFD = "fd";
    public static final String XmlNameParamFDDateFormat = "fd_dateformat";
    public static final String XmlNameParamFDTimeFormat = "fd_timeformat";
    public static final String XmlNameParamTransactionMode = "trModType";
    public static final String XmlNameParamTrModTypeRemoteSignature = "RemoteSignature";
    public static final String XmlNameDocRefNumber = "DocRefNumber";
    public static final String XmlNameAllowedSignatureTypes = "AllowedSignatureTypes";
    public static final String XmlNameParamSigType = "sigType";
    public static final String XmlNameParamPositioning = "positioning";
    public static final String XmlNameParamPhonenumber = "phonenumber";
    public static final String XmlNameParamIsPhonenumberRequired = "isPhoneNumberRequired";
    public static final String XmlNameParamTrValidityInSeconds = "trValidityInSeconds";
    public static final String XmlNameParamTrRsNamRemoteDeviceId = "trRsNamRemoteDeviceId";
    public static final String XmlNameParamUID = "UID";
    public static final String XmlName = XmlRootNode;
    public static final String XmlNameParamTrRsNamUserId = "trRsNamUserId";
    public static final String XmlNameParamLyRemoteCertificate = "remoteCertificate";
    public static final String SigStringParamReq = "req";
    public static final String SigStringParamSq = "sq";
    public static final String SigStringParamWidth = "sfw";
    public static final String SigStringParamHeight = "sfh";
    public static final String SigStringParamOffsetX = "offx";
    public static final String SigStringParamOffsetY = "offy";
    /**
     * Flag values are compared to this case-insensitively when parsing; anything else, including a
     * missing value, reads as false, and the writer emits either this or "0".
     */
    public static final String SigStringValueOn = "1";
    /**
     * Must stay unchanged so that Sig objects serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -6551448696651172959L;
    public String mId;
    public float mX;
    public float mY;
    public float mHeight;
    public float mWidth;
    public int mPage;
    public boolean mIsEnabled;
    public boolean mIsCompleted;
    public boolean mIsBioVerificationEnabled;
    public boolean mRequired;
    /**
     * Holds every param that is not one of the three flags, keyed by its name, all values stored
     * as strings; writeObject and readObject carry it, since Bundle is not serialized with the
     * default fields.
     */
    public transient Bundle mParamsBundle;
    public AllowedSignatureTypes mAllowedSigTypes;
    /**
     * reference number of the document this sig belongs to
     */

    private int mDocRefNumber = 1;

    /**
     * FromXmlElement starts from this empty object and fills its fields from the element.
     */
    public Sig() {
    }

    /**
     * copy Constructor to make a real deep copy of the given Sig
     *
     * @param sourceToCopy the Sig Object that should be copied
     */
    private Sig(final Sig sourceToCopy) {
        this.mId = sourceToCopy.mId;
        this.mX = sourceToCopy.mX;
        this.mY = sourceToCopy.mY;
        this.mHeight = sourceToCopy.mHeight;
        this.mWidth = sourceToCopy.mWidth;
        this.mPage = sourceToCopy.mPage;
        this.mIsEnabled = sourceToCopy.mIsEnabled;
        this.mIsCompleted = sourceToCopy.mIsCompleted;
        this.mIsBioVerificationEnabled = sourceToCopy.mIsBioVerificationEnabled;
        this.mRequired = sourceToCopy.mRequired;
        // A null source Bundle stays null here; otherwise the copy gets its own Bundle, so
        // putString on one Sig does not show in the other.
        if (sourceToCopy.mParamsBundle != null) {
            this.mParamsBundle = new Bundle(sourceToCopy.mParamsBundle);
        } else {
            this.mParamsBundle = null;
        }
        this.mDocRefNumber = sourceToCopy.mDocRefNumber;
        this.mAllowedSigTypes = sourceToCopy.mAllowedSigTypes;
    }

    /**
     * creates a new sig object from the given root element of this object
     *
     * @param signatureElement the <sig> element to parse
     * @return the parsed Sig
     * @throws IllegalArgumentException
     * @throws UnsupportedWorkstepinformationException
     */
    public static Sig FromXmlElement(final Element signatureElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException {

        Sig resultSig = new Sig();

        // This check and the next run before the try, so their specific messages reach the caller
        // instead of the generic "incorrect" one.
        if (!signatureElement.getName().equals(XmlRootNode)) {
            throw new IllegalArgumentException("Parsing SignatureElement: Wrong Root Element found: " + signatureElement.getName());
        }

        if (signatureElement.getChildren().isEmpty()) {
            throw new IllegalArgumentException("Parsing SignatureElement: No child nodes");
        }

        try {
            // A missing or non-numeric positionX, positionY, height, width, positionPage or
            // DocRefNumber makes these conversions throw, which the catch at the end turns into
            // IllegalArgumentException; DocRefNumber is therefore required, and the default of 1
            // is never kept by a successful parse.
            resultSig.mId = signatureElement.getAttributeValue(XmlNameId);
            resultSig.mX = Float.valueOf(signatureElement.getChildTextTrim(XmlNamePositionX));
            resultSig.mY = Float.valueOf(signatureElement.getChildTextTrim(XmlNamePositionY));
            resultSig.mHeight = Float.valueOf(signatureElement.getChildTextTrim(XmlNameHeight));
            resultSig.mWidth = Float.valueOf(signatureElement.getChildTextTrim(XmlNameWidth));
            resultSig.mPage = Integer.valueOf(signatureElement.getChildTextTrim(XmlNamePositionPage));
            resultSig.mDocRefNumber = Integer.parseInt(signatureElement.getChildTextTrim(XmlNameDocRefNumber));

            // parameter from param are put together in a bundle
            List<Element> paramElements = signatureElement.getChildren(resultSig.XmlNameParam);
            resultSig.mParamsBundle = new Bundle();
            // Params are matched by their name attribute, case-insensitively, so "Enabled" and
            // "enabled" both set mIsEnabled; a repeated name keeps the last value, and a param
            // without a name attribute makes the comparison throw and fails the whole parse.
            for (int i = 0; i < paramElements.size(); ++i) {
                Element runElement = paramElements.get(i);
                if (runElement.getAttributeValue(XmlNameParamName).equalsIgnoreCase(XmlNameParamEnabled)) {
                    resultSig.mIsEnabled = runElement.getTextTrim().equalsIgnoreCase(SigStringValueOn);
                } else if (runElement.getAttributeValue(XmlNameParamName).equalsIgnoreCase(XmlNameParamCompleted)) {
                    resultSig.mIsCompleted = runElement.getTextTrim().equalsIgnoreCase(SigStringValueOn);
                } else if (runElement.getAttributeValue(XmlNameParamName).equalsIgnoreCase(XmlNameParamBio)) {
                    resultSig.mIsBioVerificationEnabled = runElement.getTextTrim().equalsIgnoreCase(SigStringValueOn);
                } else {
                    // Other params keep the exact spelling of their name attribute as the Bundle
                    // key.
                    resultSig.mParamsBundle.putString(runElement.getAttributeValue(XmlNameParamName), runElement.getTextTrim());
                }
            }

            Element allowedTypesElement = signatureElement.getChild(XmlNameAllowedSignatureTypes);
            // Without AllowedSignatureTypes the Sig is returned right away, but first the
            // phone-number check below is run on the params gathered so far.
            if (allowedTypesElement == null) {
                if (SignatureParams.getTransactionModeType(resultSig.mParamsBundle) == TransactionModeType.TransactionCodeSenderPlugin
                        && SignatureParams.getGenericBooleanParamValue(resultSig.mParamsBundle, Sig.XmlNameParamIsPhonenumberRequired)){
                    throw new UnsupportedWorkstepinformationException("A valid phone number needs to be predefined for the TransactionCode-signature.");
                }
                return resultSig;
            }

            List<Element> sigTypes = allowedTypesElement.getChildren(Sig.XmlNameParamSigType);

            // With several sigType children a dialog is shown and a placeholder type
            // TOMUCHSIGTYPES is stored, and the method returns without reading any sigType
            // children or running the phone-number check.
            if (sigTypes.size() > 1) {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASTOMUCHSIGTYPES);
                SIGNificantLog.d("There are to many signature types set");
                resultSig.mAllowedSigTypes = new AllowedSignatureTypes("id", SigType.TOMUCHSIGTYPES, false);
                return resultSig;
            }

            SigType sigTypeAsEnum;

            // With zero sigType children, get(0) throws here too, so an empty
            // AllowedSignatureTypes element shows the unsupported-type dialog and then fails as an
            // incorrect element.
            try {
                String sigtypeStringValue;
                // Locale.Category is only available from Android N, so older versions use the
                // plain default locale.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    sigtypeStringValue = sigTypes.get(0).getAttributeValue("type").toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
                }else{
                    sigtypeStringValue = sigTypes.get(0).getAttributeValue("type").toLowerCase(Locale.getDefault());
                }
                // valueOf needs an exact constant name, so the lower-cased attribute only matches
                // a constant spelled in lower case; an unknown or missing type attribute throws
                // and is reported by the dialog below.
                sigTypeAsEnum = SigType.valueOf(sigtypeStringValue);
            } catch (Exception e) {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
                SIGNificantLog.d("Unsupported signature type, error: " + e.getLocalizedMessage());
                throw e;
            }

            // parseBoolean yields true only for "true" in any case; a missing preferred attribute
            // gives false.
            resultSig.mAllowedSigTypes = new AllowedSignatureTypes(sigTypes.get(0).getAttributeValue("id"),
                    sigTypeAsEnum, Boolean.parseBoolean(sigTypes.get(0).getAttributeValue("preferred")));

            // some parsing of sig parameters needs to be done manually
            for (Content sigElement : sigTypes.get(0).getChildren()) {
                // getChildren only returns elements, so these casts cannot fail.
                if (((Element) sigElement).getName().equalsIgnoreCase(XmlNameParamEnabled)) {
                    resultSig.mIsEnabled = sigElement.getValue().equalsIgnoreCase(SigStringValueOn);
                } else if (((Element) sigElement).getName().equalsIgnoreCase(XmlNameParamCompleted)) {
                    resultSig.mIsCompleted = sigElement.getValue().equalsIgnoreCase(SigStringValueOn);
                } else if (((Element) sigElement).getName().equalsIgnoreCase(XmlNameParamBio)) {
                    resultSig.mIsBioVerificationEnabled = sigElement.getValue().equalsIgnoreCase(SigStringValueOn);
                } else {
                    resultSig.mParamsBundle.putString(((Element) sigElement).getName(), sigElement.getValue());
                }
            }

            // The check runs after both loops, so trModType and isPhoneNumberRequired may come
            // from either a param or a sigType child.
            if (SignatureParams.getTransactionModeType(resultSig.mParamsBundle) == TransactionModeType.TransactionCodeSenderPlugin
                    && SignatureParams.getGenericBooleanParamValue(resultSig.mParamsBundle, Sig.XmlNameParamIsPhonenumberRequired)){
                throw new UnsupportedWorkstepinformationException("A valid phone number needs to be predefined for the TransactionCode-signature.");
            }

        }catch (UnsupportedWorkstepinformationException e){
            throw e;
        } catch (Exception e) {
            // Every other failure, such as a missing number or unknown type, loses its detail
            // here; only the log keeps the original message.
            SIGNificantLog.d("Signature FromXmlElement, error: " + e.getLocalizedMessage());
            throw new IllegalArgumentException("Parsing SignatureElement: incorrect.");
        }
        return resultSig;
    }

    /**
     * the params bundle is transient, so its string entries are written manually
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        // Layout after the default fields is an int entry count followed by that many key/value
        // UTF strings, which readObject reads back in the same order.
        out.defaultWriteObject();
        // A null Bundle is written as zero entries, so after reading it becomes an empty Bundle
        // rather than null.
        if (mParamsBundle == null) {
            out.writeInt(0);
            return;
        }
        Set<String> keys = mParamsBundle.keySet();
        out.writeInt(mParamsBundle.size());
        for (String key : keys) {
            out.writeUTF(key);
            out.writeUTF(mParamsBundle.getString(key));
        }
    }

    /**
     * rebuilds the transient params bundle from the entries written by writeObject
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A new Bundle is always created here, because a deserialized transient field starts out
        // null.
        mParamsBundle = new Bundle();
        int bundleSize = in.readInt();
        for (int i = 0; i < bundleSize; i++) {
            String tmpKey = in.readUTF();
            String tmpString = in.readUTF();
            mParamsBundle.putString(tmpKey, tmpString);
        }
    }

    /**
     * Converts a list of <code>SignatureRectangle</code>s into a list of <code>Element</code>s
     * containing all information of the given SignatureRectangles
     *
     * @param signatureRectangles the SignatureRectangles to get the informations from
     * @param activeDocument      the document the signature rectangles belong to, is used to convert pixels to points
     */
    public static ArrayList<Element> signatureRectanglesToSigXmlElements(final ArrayList<SignatureRectangle> signatureRectangles, WorkstepDocument activeDocument) {

        // An empty list of rectangles gives an empty list of elements.
        ArrayList<Element> resultList = new ArrayList<Element>();


        for (SignatureRectangle signatureRectangle : signatureRectangles) {
            Element sigElement = new Element(Sig.XmlName);
            sigElement.setAttribute(Sig.XmlNameId, signatureRectangle.mId);

            // <positionPage>
            Element sigPosElement = new Element(Sig.XmlNamePositionPage);
            // The page is written 1-based as the rectangle holds it; the DPI lookups below
            // subtract one because pages in WorkstepDocument are counted from zero.
            String currentText = String.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY): Locale.getDefault(), "%d", signatureRectangle.getPage()); //signatureRectangle.getPage() is 1 based, page in WorkstepDocument is zero based
            sigPosElement.addContent(currentText);
            sigElement.addContent(sigPosElement);

            // positions are stored in points starting with 0 on the bottom left side of the page
            float width = Calculate.Pixel2Points(signatureRectangle.getDocRect().width(), activeDocument.getDPIofPage(signatureRectangle.getPage() - 1));
            float height = Calculate.Pixel2Points(signatureRectangle.getDocRect().height(), activeDocument.getDPIofPage(signatureRectangle.getPage() - 1));
            float left = Calculate.Pixel2Points(signatureRectangle.getDocRect().left, activeDocument.getDPIofPage(signatureRectangle.getPage() - 1));
            float top = (Calculate.Pixel2Points(signatureRectangle.getDocRect().top, activeDocument.getDPIofPage(signatureRectangle.getPage() - 1)));

            //transform y coordinate so that 0 is at the bottom of the site
            top = (float) Math.rint(activeDocument.mWorkstepInfo.mPageSizes.get(signatureRectangle.getPage()).getHeight() - height - top);

            // <positionX>, <positionY>,<width>,<height>
            Element sigPosXElement = new Element(Sig.XmlNamePositionX);
            // The locale may print a decimal comma, e.g. 72.456 gives "72,46" in German, so the
            // comma is replaced to always write "72.46", which Float.valueOf in FromXmlElement can
            // read back.
            currentText = String.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault(), "%.2f", left);
            currentText = currentText.replace(",", ".");
            sigPosXElement.addContent(currentText);
            sigElement.addContent(sigPosXElement);
            Element sigPosYElement = new Element(Sig.XmlNamePositionY);
            currentText = String.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault(), "%.2f", top);
            currentText = currentText.replace(",", ".");
            sigPosYElement.addContent(currentText);
            sigElement.addContent(sigPosYElement);
            Element sigPosWidthElement = new Element(Sig.XmlNameWidth);
            currentText = String.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY): Locale.getDefault(), "%.2f", width);
            currentText = currentText.replace(",", ".");
            sigPosWidthElement.addContent(currentText);
            sigElement.addContent(sigPosWidthElement);
            Element sigPosHeightElement = new Element(Sig.XmlNameHeight);
            currentText = String.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY): Locale.getDefault(), "%.2f", height);
            currentText = currentText.replace(",", ".");
            sigPosHeightElement.addContent(currentText);
            sigElement.addContent(sigPosHeightElement);

            //<param Completed> and <param Enabled>
            Element sigElementExtraParamIscompleted = new Element(Sig.XmlNameParam);
            sigElementExtraParamIscompleted.setAttribute(Sig.XmlNameParamName, Sig.XmlNameParamCompleted);
            sigElementExtraParamIscompleted.addContent(signatureRectangle.mIsCompleted ? Sig.SigStringValueOn : "0");
            sigElement.addContent(sigElementExtraParamIscompleted);
            Element sigElementExtraParamIsenabled = new Element(Sig.XmlNameParam);
            sigElementExtraParamIsenabled.setAttribute(Sig.XmlNameParamName, Sig.XmlNameParamEnabled);
            sigElementExtraParamIsenabled.addContent(signatureRectangle.mIsEnabled ? Sig.SigStringValueOn : "0");
            sigElement.addContent(sigElementExtraParamIsenabled);

            // add all other "param" elements
            if (signatureRectangle.mParamsBundle != null) {
                Set<String> keys = signatureRectangle.mParamsBundle.keySet();
                for (String key : keys) {
                    Element currentParamElement = new Element(Sig.XmlNameParam);
                    currentParamElement.setAttribute(Sig.XmlNameParamName, key);
                    String valueText = signatureRectangle.mParamsBundle.getString(key);
                    currentParamElement.addContent(valueText);
                    sigElement.addContent(currentParamElement);
                }
            }

            // <DocRefNumber>
            Element sigElementDocRefNumber = new Element(Sig.XmlNameDocRefNumber);
            // DocRefNumber must always be written, because FromXmlElement fails on a sig without
            // it.
            sigElementDocRefNumber.addContent(String.valueOf(signatureRectangle.getDocRefNumber()));
            sigElement.addContent(sigElementDocRefNumber);

            resultList.add(sigElement);
        }

        return resultList;
    }

    /**
     * @return the mDocRefNumber
     */
    public int getDocRefNumber() {
        // Tells which document of the workstep this sig belongs to.
        return mDocRefNumber;
    }

    /**
     * @param mDocRefNumber the mDocRefNumber to set
     */
    public void setDocRefNumber(int mDocRefNumber) {
        this.mDocRefNumber = mDocRefNumber;
    }

    /**
     * Creates a new Sig object which is a real deep copy of this Sig object
     *
     * @return a new Sig object which is a real deep copy of this Sig object
     */
    public Sig getDeepCopy() {
        // Delegates to the private copy constructor, which copies each field one by one.
        return new Sig(this);
    }

}
