/*
 * Holds one captured signature (device information, the pen packets and an optional document
 * binding) and converts it between Android parcels, an XML form and an encrypted container.
 * toJDomDocument builds the XML and packs the packets into Base64 bytes through packSignatureData;
 * FromXmlElement reverses this through UnPackSignature. writeToParcel and the Parcel constructor
 * must handle fields in the same order. Encrypt serializes the XML, encrypts it with a newly
 * generated secret session key, and wraps that key with the public key of a certificate chosen
 * from the demo and file-system flags. Several attribute and algorithm names are built at run time
 * by getString, which shares static state in DecoderState under its lock.
 */
package com.evberel.signature;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.strings.decoding.DecoderState;
import com.evberel.enums.IBindingType;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.XMLOutputter;
import org.kobjects.base64.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Container for holding all the data which are part of a signature and are used
 * to verify the signature.
 */
public class SignatureDataContainer implements Parcelable, Serializable
{
    /**
     * Value that getString subtracts from every decoded char; it is set by initDecodeKey from the
     * static initializer below.
     */
    private static int decodeKey;

    /**
     * Runs once when the class loads, so decodeKey is set before any static or instance code can
     * call getString.
     */
    static
    {
        initDecodeKey();
    }

    /**
     * Element names shared by toJDomDocument and FromXmlElement; renaming one breaks reading XML
     * written with the other name.
     */
    public static final String XmlRootNode = "SignatureDataContainer";
    protected static final String XmlRootNodeVersionAttrib = "version";
    protected static final String XmlRootNodeVersionAttribValue = "1.0";

    private static final String XmlNameBinding = "Binding";
    protected static final String XmlNameSignatureData = "SignatureData";

    /**
     * Besides Java serialization compatibility, its decimal text is the salt passed to FileHandler
     * in save2File and loadFromFile, so changing it affects files already saved.
     */
    private static final long serialVersionUID = 5355460866160613027L;

    /**
     * Set by normalizeSignatureData once the y axis has been flipped, so a second call does not
     * flip the points back. It travels through parcels but not through the XML form.
     */
    protected boolean mNormalized;

    // decide whether to use demo or real certificate
    private boolean mUseDemoCertificate;
    // decide whether to read certificate from file system or server
    private boolean mUseCertificateFromFileSystem;
    // when using server: save certificate obtained from server here
    private String mCertificateFromServer;

    /**
     * Contains information about the device where the signature has been taken
     */
    protected DeviceInformation _deviceInfo;

    /**
     * Contains the signature data packets
     */
    protected Packet[] _signatureData;

    /**
     * Binds the document and the signature together.
     */
    private IBinding _binding;
    /**
     * When true, toJDomDocument writes no SignatureData element. FromXmlElement sets it from the
     * absence of that element.
     */
    private boolean mIsTransactionCodeDataContainer;

    /**
     * Android uses this to rebuild containers from a Parcel; both methods only delegate.
     */
    public static final Parcelable.Creator<SignatureDataContainer> CREATOR = new Parcelable.Creator<SignatureDataContainer>()
    {
        @Override
        public SignatureDataContainer createFromParcel(Parcel source)
        {
            return new SignatureDataContainer(source);
        }

        @Override
        public SignatureDataContainer[] newArray(int size)
        {
            return new SignatureDataContainer[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: four flags, server certificate
     * string, device info, packet array, binding type tag, then the binding. Any change to one
     * method must be mirrored in the other.
     */
    public SignatureDataContainer(Parcel in)
    {
        mNormalized = false;
        mUseDemoCertificate = false;
        mUseCertificateFromFileSystem = true;
        mCertificateFromServer = null;
        _deviceInfo = null;
        _signatureData = null;
        mIsTransactionCodeDataContainer = false;


        // Length must match the four entries written by writeToParcel. Index 0 is normalized, 1 is
        // demo certificate, 2 is transaction code and 3 is file-system certificate.
        boolean[] boolValueArr = new boolean[4];

        in.readBooleanArray(boolValueArr);
        mNormalized = boolValueArr[0];
        setUseDemoCertificate(boolValueArr[1]);
        mIsTransactionCodeDataContainer = boolValueArr[2];
        mUseCertificateFromFileSystem = boolValueArr[3];
        mCertificateFromServer = in.readString();


        _deviceInfo = in.readParcelable(DeviceInformation.class.getClassLoader());

        Parcelable[] parcelablePacketArr = in.readParcelableArray(Packet.class
                .getClassLoader());
        // A null or zero-length packet array leaves _signatureData null, so an empty array does
        // not survive a parcel round trip as an empty array.
        if (parcelablePacketArr != null && parcelablePacketArr.length > 0)
        {
            _signatureData = new Packet[parcelablePacketArr.length];

            // Convert Parcelable[] into Packet[]
            for (int i = 0; i < parcelablePacketArr.length; i++)
            {
                // readParcelableArray returns Parcelable[], so each element is cast individually
                // rather than casting the whole array.
                _signatureData[i] = (Packet) parcelablePacketArr[i];
            }
        }

        // The tag decides which class loader reads the next parcelable. For NONE, writeToParcel
        // writes nothing more, so nothing further is read here.
        IBindingType ibt = in.readParcelable(IBindingType.class.getClassLoader());
        switch (ibt)
        {
            case HashBinding:
                _binding = (IBinding) in.readParcelable(HashBinding.class.getClassLoader());
                break;
            case SignOnPhoneTransactionBinding:
                _binding = (IBinding) in.readParcelable(SignOnPhoneTransactionBinding.class.getClassLoader());
                break;
            case SignOnPhoneHashBinding:
                _binding = (IBinding) in.readParcelable(SignOnPhoneHashBinding.class.getClassLoader());
                break;
            case SignOnPhoneMultiBinding:
                _binding = (IBinding) in.readParcelable(SignOnPhoneMultiBinding.class.getClassLoader());
                break;
            default:
                _binding = null;
                break;
        }
    }

    /**
     * Create an SignatureContainer containing a binding as an
     * {@link IBinding}
     * 
     * @param deviceInfo
     *            {@link DeviceInformation} of the device where the signature
     *            was taken on.
     * @param signatureData
     *            {@link Packet}[] of the signature
     * @param binding
     *            {@link IBinding} binding of the document signed on
     */
    public SignatureDataContainer(DeviceInformation deviceInfo, Packet[] signatureData,
            IBinding binding)
    {
        // Defaults match the other constructors: real certificate, read from the file system, and
        // a container that carries signature data.
        mNormalized = false;
        mUseDemoCertificate = false;
        mUseCertificateFromFileSystem = true;
        mCertificateFromServer = null;
        mIsTransactionCodeDataContainer = false;

        this._deviceInfo = deviceInfo;
        this._signatureData = signatureData;
        this._binding = binding;
    }

    /**
     * Create an empty SignatureContainer
     */
    public SignatureDataContainer(boolean isTransactionCodeDataContainer)
    {
        // Device info and packets start null, so toJDomDocument and Encrypt fail until they are
        // set. The binding also starts null.
        mNormalized = false;
        mUseDemoCertificate = false;
        mUseCertificateFromFileSystem = true;
        mCertificateFromServer = null;
        _deviceInfo = null;
        _signatureData = null;
        mIsTransactionCodeDataContainer = isTransactionCodeDataContainer;
    }

    /**
     * Create an empty SignatureContainer
     */
    public SignatureDataContainer()
    {
        this(false);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Flag order here defines the indexes the Parcel constructor reads back.
        boolean[] boolValueArr = new boolean[4];
        boolValueArr[0] = mNormalized;
        boolValueArr[1] = useDemoCertificate();
        boolValueArr[2] = mIsTransactionCodeDataContainer;
        boolValueArr[3] = mUseCertificateFromFileSystem;

        dest.writeBooleanArray(boolValueArr);
        dest.writeString(mCertificateFromServer);

        dest.writeParcelable(_deviceInfo, flags);
        dest.writeParcelableArray(_signatureData, flags);

        // The binding is written as a type tag followed by the object. Only these four classes are
        // recognized; any other binding, or null, is written as NONE and comes back null.
        if (_binding instanceof HashBinding)
        {
            dest.writeParcelable(IBindingType.HashBinding, flags);
            dest.writeParcelable((HashBinding) _binding, flags);
        }
        else if (_binding instanceof SignOnPhoneTransactionBinding)
        {
            dest.writeParcelable(IBindingType.SignOnPhoneTransactionBinding, flags);
            dest.writeParcelable((SignOnPhoneTransactionBinding) _binding, flags);
        }
        else if (_binding instanceof SignOnPhoneHashBinding)
        {            
            dest.writeParcelable(IBindingType.SignOnPhoneHashBinding, flags);
            dest.writeParcelable((SignOnPhoneHashBinding) _binding, flags);
        }
        else if (_binding instanceof SignOnPhoneMultiBinding)
        {
            dest.writeParcelable(IBindingType.SignOnPhoneMultiBinding, flags);
            dest.writeParcelable((SignOnPhoneMultiBinding) _binding, flags);
        }
        else {
            dest.writeParcelable(IBindingType.NONE, flags);
        }
    }

    /**
     * Only clears the flag. The points keep their flipped y values, and the next
     * normalizeSignatureData flips them again.
     */
    public void resetNormalization()
    {
        mNormalized = false;
    }

    public DeviceInformation getDeviceInfo()
    {
        return _deviceInfo;
    }

    public void setDeviceInfo(DeviceInformation mDeviceInfo)
    {
        this._deviceInfo = mDeviceInfo;
    }

    public Packet[] getSignatureData()
    {
        return _signatureData;
    }

    public IBinding getBinding()
    {
        return _binding;
    }

    public void setSignatureData(Packet[] mSignatureData)
    {
        this._signatureData = mSignatureData;
    }

    public void setBinding(IBinding _binding)
    {
        this._binding = _binding;
    }

    /**
     * Returns the XML text of toJDomDocument, or an empty string if building it throws, for
     * example when device info or packets are missing.
     */
    @Override
    public String toString()
    {
        String docString;
        XMLOutputter outter = new XMLOutputter();

        try
        {
            Document document = toJDomDocument();
            docString = outter.outputString(document);
        }
        catch (Exception e)
        {
            // something went wrong with serialization
            e.printStackTrace();
            docString = "";
        }

        return docString;
    }

    /**
     * Builds the root with a version attribute, then a copy of the device information, an optional
     * Binding wrapper around the binding's own root, and unless this is a transaction-code
     * container a SignatureData element holding the packed packets. _deviceInfo must be non-null.
     */
    public Document toJDomDocument() throws IllegalArgumentException, ParserConfigurationException,
            FactoryConfigurationError
    {
        // Create root node
        Element rootElement = new Element(XmlRootNode);

        // The attribute name comes from getString with the arguments shown; the value is the
        // version constant.
        rootElement.setAttribute(getString(true, "", 5 - (byte) KeyEvent.getModifierMetaStateMask(),
                Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 7,
                ExpandableListView.getPackedPositionGroup(0L) + 231).intern(),
                XmlRootNodeVersionAttribValue);

        // Create new XML Document
        Document document = new Document(rootElement);

        // add device information
        rootElement.addContent(this._deviceInfo.toJDomDocument().getRootElement().clone());

        // add binding if available
        if (_binding != null)
        {
            Element bindingElement = new Element(XmlNameBinding);

            // A clone is added because the binding's root element still belongs to its own JDOM
            // document and an attached element cannot be given a second parent.
            bindingElement.addContent(_binding.toJDomDocument().getRootElement().clone());

            rootElement.addContent(bindingElement);
        }

        if (!mIsTransactionCodeDataContainer)
        {
            // Throws IllegalArgumentException when there are no packets or no device info, so a
            // signature container needs both before it can be serialized.
            PackedSignatureData packedSignature = packSignatureData();

            // add signature data
            Element signatureDataElement = new Element(XmlNameSignatureData);
            signatureDataElement.setAttribute(getString(true, "",
                    (ViewConfiguration.getScrollBarSize() >> 8) + 6,
                    6 - (byte) KeyEvent.getModifierMetaStateMask(),
                    231 - (ViewConfiguration.getTouchSlop() >> 8)).intern(),
                    XmlRootNodeVersionAttribValue);
            // FromXmlElement reads these two attributes back and passes them to UnPackSignature,
            // which checks the decoded byte length against them.
            signatureDataElement.setAttribute("packagingInfo",
                    Integer.toString(packedSignature.getPackingMethode()));
            signatureDataElement.setAttribute("nrOfPackets",
                    Integer.toString(packedSignature.getNrOfPackets()));

            // Base64 text of the packed packet bytes.
            signatureDataElement.setText(packedSignature.getSignatureAsString());

            rootElement.addContent(signatureDataElement);
        }

        return document;
    }

    /**
     * Both aliases return the same newly built document.
     */
    public Document ToXmlDoc()
            throws IllegalArgumentException, ParserConfigurationException, FactoryConfigurationError
    {
        return toJDomDocument();
    }

    public Document ToXmlDocument()
            throws IllegalArgumentException, ParserConfigurationException, FactoryConfigurationError
    {
        return toJDomDocument();
    }

    /**
     * Returns null instead of throwing when serialization fails. The returned element is still
     * attached to the document built for it.
     */
    public Element ToXmlElement() throws IllegalArgumentException
    {
        Element xmlElement = null;

        try
        {
            xmlElement = this.toJDomDocument().getRootElement();
        }
        catch (Exception e)
        {
            // something went wrong with serialization
            e.printStackTrace();
        }

        return xmlElement;
    }

    /**
     * Parses the string with external entities replaced by empty input. JDOM and IO errors are
     * printed and give null, but IllegalArgumentException from FromXmlElement propagates to the
     * caller.
     */
    public static SignatureDataContainer FromXml(String xmlString)
    {
        SAXBuilder parser = new SAXBuilder();
        // do not resolve external entities
        parser.setEntityResolver(new EntityResolver()
        {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });

        try
        {
            return FromXmlDoc(parser.build(new StringReader(xmlString)));
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as {@link #FromXml(String)}.
     */
    public static SignatureDataContainer FromXmlString(String xmlString)
    {
        return FromXml(xmlString);
    }

    /**
     * Returns null when the document has no usable root element. Errors from FromXmlElement are
     * not JDOMExceptions, so they are not caught here.
     */
    public static SignatureDataContainer FromXmlDoc(Document xmlDocument)
    {
        try
        {
            // extract root element
            Element root = xmlDocument.getRootElement();
            if (null != root && root.isRootElement())
            {
                return FromXmlElement(root);
            }
            throw new JDOMException("Parsing DeviceInformationXml: Wrong or no Root Element found");
        }
        catch (JDOMException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as {@link #FromXmlDoc(Document)}.
     */
    public static SignatureDataContainer FromDocument(Document xmlDocument)
    {
        return FromXmlDoc(xmlDocument);
    }

    /**
     * Requires the SignatureDataContainer root with at least one child. Device information is
     * mandatory, the binding is optional, and signature data is read unless the SignatureData
     * element is absent. The certificate flags and mNormalized are not part of the XML, so they
     * return to constructor defaults.
     */
    public static SignatureDataContainer FromXmlElement(Element root)
            throws IllegalArgumentException
    {
        if (!root.getName().equals(XmlRootNode))
            throw new IllegalArgumentException(
                    "Parsing Signature Data File Xml: Wrong Root Element found");

        // toJDomDocument writes no signature data for a transaction-code container
        SignatureDataContainer container = new SignatureDataContainer(
                root.getChild(XmlNameSignatureData) == null);

        // check if document children are valid
        if (!root.getChildren().isEmpty())
        {
            // Parse Device Information XML
            try
            {
                // getChild returns null when the element is missing. Any exception from
                // DeviceInformation parsing is replaced by one generic IllegalArgumentException.
                container._deviceInfo = DeviceInformation.FromXmlElement(root
                        .getChild("DeviceInformation"));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Parsing DeviceInformationXml: "
                        + "Device Information incorrect.");
            }

            // the binding's own root element, read back as IBinding.getBindingFromString reads it
            Element bindingElement = root.getChild(XmlNameBinding);
            // Only the first child of Binding is used. It is written back to text so that
            // IBinding.getBindingFromString can decide the binding type.
            if (bindingElement != null && !bindingElement.getChildren().isEmpty())
            {
                container._binding = IBinding.getBindingFromString(
                        new XMLOutputter().outputString(bindingElement.getChildren().get(0)));
            }

            // a transaction-code container carries no signature data
            if (container.mIsTransactionCodeDataContainer)
                return container;

            // A missing element or attribute (NullPointerException), a non-numeric attribute, or
            // an unpacking error all end in the same IllegalArgumentException.
            try
            {
                Element element = root.getChild(XmlNameSignatureData);

                // Get parameter from node
                int packagingMode = element.getAttribute("packagingInfo").getIntValue();
                int nrOfPackets = element.getAttribute("nrOfPackets").getIntValue();

                // Get and decode data
                String _encodedData = element.getText();

                // Unpack Data
                Packet[] pSignaturePackets = UnPackSignature(_encodedData, packagingMode,
                        nrOfPackets);

                container._signatureData = pSignaturePackets;
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("Parsing Signature Data: "
                        + "Signature Data incorrect.");
            }
        }
        else
        {
            throw new IllegalArgumentException(
                    "Parsing Signature Data File Xml: No child nodes");
        }

        return container;
    }

    /**
     * Same as {@link #FromXmlElement(Element)}.
     */
    public static SignatureDataContainer FromElement(Element root) throws IllegalArgumentException
    {
        return FromXmlElement(root);
    }

    /**
     * Decodes Base64 and reads fixed-size big-endian records from a ByteBuffer. Mode 1 uses 14
     * bytes per packet (int x, int y, short pressure, int time), mode 2 uses 21 bytes with all
     * fields, and mode 3 uses 8 bytes of four shorts. packSignatureData only writes modes 1 and 2.
     * Fields a mode does not store are set to zero.
     */
    public static Packet[] UnPackSignature(String encodedData, int packingMode, int nrOfPackets)
            throws IllegalArgumentException
    {
        if (encodedData == null || encodedData.length() <= 0)
            throw new IllegalArgumentException("No signature data provided");

        // Checked before allocation so a zero or negative count cannot create an empty or invalid
        // array.
        if (nrOfPackets <= 0)
        {
            throw new IllegalArgumentException("Invalid length provided.");
        }

        Packet[] mSignatureData = new Packet[nrOfPackets];
        byte[] decodedBytes = Base64.decode(encodedData);
        ByteBuffer buffer = ByteBuffer.wrap(decodedBytes);

        switch (packingMode)
        {
            // x, y, pressure and time of each packet
            case 1:

                // Check size of signature string
                if (decodedBytes.length != nrOfPackets * 14)
                    throw new IllegalArgumentException(
                            "Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");

                for (int i = 0; i < nrOfPackets; i++)
                {
                    // Java evaluates arguments left to right, so the buffer reads must appear in
                    // the same order as packSignatureData's puts. Example: 10 packets in mode 1
                    // need exactly 140 decoded bytes.
                    mSignatureData[i] = new Packet(buffer.getInt(), buffer.getInt(), (short) 0,
                            buffer.getShort(), buffer.getInt(), (short) 0, (byte) 0, (short) 0);
                }

                break;
            // all fields of each packet
            case 2:
                // 4+4+2+2+4+2+1+2 = 21 bytes per packet. The exact-length check guarantees the
                // reads below cannot run past the buffer.
                if (decodedBytes.length != nrOfPackets * 21)
                    throw new IllegalArgumentException(
                            "Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");

                for (int i = 0; i < nrOfPackets; i++)
                {
                    // Argument order matches the puts in packSignatureData's mode 2: x, y, z,
                    // pressure, time, azimuth, elevation, pen rotation.
                    mSignatureData[i] = new Packet(buffer.getInt(), buffer.getInt(),
                            buffer.getShort(), buffer.getShort(), buffer.getInt(),
                            buffer.getShort(), buffer.get(), buffer.getShort());
                }
                break;
            // x, y, pressure and time of each packet as 16 bit values
            case 3:
                if (decodedBytes.length != nrOfPackets * 8)
                    throw new IllegalArgumentException(
                            "Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");

                for (int i = 0; i < nrOfPackets; i++)
                {
                    // Each 16-bit value is sign-extended where the Packet parameter is wider than
                    // short.
                    mSignatureData[i] = new Packet(buffer.getShort(), buffer.getShort(), (short) 0,
                            buffer.getShort(), buffer.getShort(), (short) 0, (byte) 0, (short) 0);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid Packing Method provided");
        }

        return mSignatureData;
    }

    /**
     * Flips each y to height minus y using the signature area height. Example: height 400 and y
     * 100 give 300. Returns false only when there are no packets, and needs _deviceInfo whenever
     * packets exist.
     */
    public boolean normalizeSignatureData()
    {
        if (mNormalized) // prevent normalizing the same points several times
            return true;

        if (null != _signatureData)
        {
            final int moveY = _deviceInfo.SignatureArea.getHeight();

            // Normalize all data points by flipping the y axis
            for (int i = 0; i < _signatureData.length; i++)
            {
                _signatureData[i].setY(moveY - _signatureData[i].getY());
            }

            // Flipping twice restores the original points, which is why the flag must be set here
            // and checked on entry.
            mNormalized = true;
            return true;
        }
        else
            return false;
    }

    /**
     * Chooses mode 1 when the device reports no z axis, azimuth, elevation or pen rotation,
     * otherwise mode 2, then writes every packet into a big-endian buffer and Base64-encodes it.
     * Example: 3 packets in mode 1 give 42 bytes, which encode to 56 characters.
     */
    private PackedSignatureData packSignatureData() throws IllegalArgumentException
    {
        if (null == _signatureData)
            throw new IllegalArgumentException("No signature data available.");

        if (_signatureData.length <= 0)
            throw new IllegalArgumentException("signature data array länge ist 0.");

        if (_deviceInfo == null)
            throw new IllegalArgumentException("No device information available");

        // Choose packing method: 1 = x, y, pressure and time only, 2 = all fields
        int packingMode;
        if (!_deviceInfo.zAxisInfo.isSupported() && !_deviceInfo.AzimuthSupported
                && !_deviceInfo.ElevationSupported && !_deviceInfo.PenRotationSupported)
        {
            packingMode = 1;
        }
        else
            packingMode = 2;

        SIGNificantLog.d("PackSignature is using packaging method: " + packingMode);

        // Store nr of packets in xml file
        PackedSignatureData mPacked = new PackedSignatureData();
        // The count and mode are stored next to the data because UnPackSignature needs both to
        // know the record size and how many records to read.
        mPacked.setNrOfPackets(_signatureData.length);
        mPacked.setPackingMethode(packingMode);

        ByteBuffer bb;

        if (packingMode != 2)
        {
            // Buffer size is exactly 14 bytes per packet, so the puts fill it completely and
            // bb.array() contains no unused bytes.
            bb = ByteBuffer.allocate(_signatureData.length * 14);
            for (int i = 0; i < _signatureData.length; i++)
            {
                Packet paket = _signatureData[i];

                bb.putInt(paket.getX());
                bb.putInt(paket.getY());
                bb.putShort(paket.getPressure());
                bb.putInt(paket.getTime());
            }
        }
        else
        {
            // 21 bytes per packet; the put order must match the read order in UnPackSignature's
            // mode 2.
            bb = ByteBuffer.allocate(_signatureData.length * 21);
            for (int i = 0; i < _signatureData.length; i++)
            {
                bb.putInt(_signatureData[i].getX());
                bb.putInt(_signatureData[i].getY());
                bb.putShort(_signatureData[i].getZ());
                bb.putShort(_signatureData[i].getPressure());
                bb.putInt(_signatureData[i].getTime());
                bb.putShort(_signatureData[i].getAzimuth());
                bb.put(_signatureData[i].getElevationAngle());
                bb.putShort(_signatureData[i].getPenRotation());
            }
        }

        String signatureString = Base64.encode(bb.array());
        mPacked.setSignatureAsString(signatureString);

        return mPacked;
    }

    /**
     * Bounding box of the given packets in their current y orientation. It does not depend on
     * instance fields. An empty array returns a Rect built from the unchanged MAX and MIN start
     * values.
     */
    public Rect getSignatureRectangle(final Packet[] signaturePackets)
    {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        // In Android's Rect, top is the smaller y value, so top takes the minimum and bottom the
        // maximum.
        for (int i = 0; i < signaturePackets.length; i++)
        {
            left = Math.min(left, signaturePackets[i].getX());
            right = Math.max(right, signaturePackets[i].getX());

            bottom = Math.max(bottom, signaturePackets[i].getY());
            top = Math.min(top, signaturePackets[i].getY());
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Same bounding box as getSignatureRectangle, with the int coordinates widened to float for a
     * RectF.
     */
    public RectF getSignatureRectangleF(final Packet[] signaturePackets)
    {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float bottom = Float.MIN_VALUE;

        for (int i = 0; i < signaturePackets.length; i++)
        {
            left = Math.min(left, signaturePackets[i].getX());
            right = Math.max(right, signaturePackets[i].getX());

            bottom = Math.max(bottom, signaturePackets[i].getY());
            top = Math.min(top, signaturePackets[i].getY());
        }

        return new RectF(left, top, right, bottom);
    }

    /**
     * Generates a random IV and a secret session key, tries 256 bits and falls back to 128, and
     * encrypts the serialized XML with it. The session key followed by the IV is then encrypted
     * with a certificate's public key, and everything is stored in the returned container. Every
     * listed exception, including NullPointerException, is rethrown as EncryptionException
     * carrying only its message.
     */
    public EncryptedSignatureDataContainer Encrypt() throws EncryptionException
    {
        EncryptedSignatureDataContainer container = null;
        try
        {
            // 16 bytes = 128 bits, matching the IV size recorded in the container below.
            byte[] iv = new byte[16];

            // create random initialization vector for encryption
            SecureRandom ivRandom = new SecureRandom();
            // The same SecureRandom later seeds the key generator.
            ivRandom.nextBytes(iv);
            // Algorithm names here and below come from getString with the arguments shown.
            AlgorithmParameters algorithmParameters = AlgorithmParameters
                    .getInstance(getString(true, "",
                            2 - Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)),
                            KeyEvent.getDeadChar(0, 0) + 3,
                            193 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern());
            algorithmParameters.init(new IvParameterSpec(iv));

            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            Cipher cipher = Cipher.getInstance(getString(true, "",
                    ExpandableListView.getPackedPositionGroup(0L) + 14,
                    19 - ImageFormat.getBitsPerPixel(0),
                    199 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1)).intern());
            float maxVolume = AudioTrack.getMaxVolume();
            KeyGenerator keygen = KeyGenerator.getInstance(getString(true, "",
                    3 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
                    4 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                    View.MeasureSpec.getSize(0) + 193).intern());

            // check if jurisdiction policies allow 256bit encryption or not and
            // check if key size is available
            int keySizeInBits;
            SecretKey sessionKey;
            try
            {
                // use 256 bit for the session key if possible
                keygen.init(256, ivRandom);
                // If the cipher rejects a 256-bit key with InvalidKeyException, the generator is
                // re-initialized for 128 bits and a new key is generated. keySizeInBits records
                // which one was used.
                sessionKey = keygen.generateKey();
                cipher.init(Cipher.ENCRYPT_MODE, sessionKey, algorithmParameters);
                keySizeInBits = 256;
            }
            catch (InvalidKeyException e)
            {
                // if key size is not accepted by cipher, use a 128 bit version
                keygen.init(128, ivRandom);
                sessionKey = keygen.generateKey();
                cipher.init(Cipher.ENCRYPT_MODE, sessionKey, algorithmParameters);
                keySizeInBits = 128;
            }

            // create XML transformer
            DOMOutputter outputter = new DOMOutputter();
            // The JDOM document is converted to W3C DOM so that a default Transformer can
            // serialize it to bytes. Missing packets or device info fail here and become
            // EncryptionException.
            org.w3c.dom.Document domDoc = outputter.output(this.toJDomDocument());
            DOMSource domSource = new DOMSource(domDoc.getDocumentElement());
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            StreamResult streamResult = new StreamResult(byteOutputStream);

            // encrypt data
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, streamResult);
            byte[] signatureDataContainerBytes = byteOutputStream.toByteArray();
            // Encrypts the complete XML bytes in a single doFinal call.
            byte[] encryptedData = cipher.doFinal(signatureDataContainerBytes);

            // encrypt the session key with the public key of the certificate

            // Get the certificate - what to choose depends on demo mode and source
            InputStream certificateInputStream;
            // The certificate factory type also comes from getString.
            CertificateFactory cf = CertificateFactory.getInstance(getString(false, "",
                    (KeyEvent.getMaxKeyCode() >> 16) + 3,
                    5 - KeyEvent.keyCodeFromString(""),
                    179 - ExpandableListView.getPackedPositionType(0L)).intern());

            // With file-system certificates, demo mode uses the bundled demo certificate and other
            // modes use the bundled encryption certificate. With server certificates, demo mode
            // still uses the bundled demo certificate, otherwise the Base64 server string is used
            // and must be non-empty.
            if (useCertificateFromFileSystem())
            {
                if (useDemoCertificate())
                {
                    certificateInputStream = AppContext.mResources.openRawResource(R.raw.democertificate);
                }
                else
                {
                    certificateInputStream = AppContext.mResources.openRawResource(R.raw.encryptioncertificate);
                }
            }
            else
            {
                if (useDemoCertificate())
                {
                    certificateInputStream = AppContext.mResources.openRawResource(R.raw.democertificate);
                }
                else if (mCertificateFromServer != null && !mCertificateFromServer.equals(""))
                {
                    // Base64 decode
                    byte[] decodedBytes = Base64.decode(mCertificateFromServer);
                    // The server string must be the Base64 encoding of certificate bytes that
                    // CertificateFactory accepts.
                    certificateInputStream = new ByteArrayInputStream(decodedBytes);
                }
                else
                {
                    // no certificate from server: real signature data must not be encrypted with the demo certificate
                    throw new CertificateException("No certificate received from server");
                }
            }

            Certificate certificate = cf.generateCertificate(certificateInputStream);
            // Inserts BouncyCastle as the first provider. If it is already installed, JCA leaves
            // the provider list unchanged, so repeated calls to Encrypt do not add duplicates.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);

            // Transformation and provider name both come from getString. Naming the provider
            // explicitly ties this cipher to the provider registered above.
            Cipher keyCipher = Cipher.getInstance(
                    getString(true, "", 13 - Color.red(0),
                            22 - Long.signum(SystemClock.elapsedRealtime()),
                            (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 205).intern(),
                    getString(false, "", -16777215 - Color.rgb(0, 0, 0),
                            (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 2,
                            187 - (android.os.Process.myPid() >> 22)).intern());
            keyCipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Key bytes come first, then the 16 IV bytes, so a receiver splits by keySizeInBits.
            // Example: a 256-bit key gives 32 + 16 = 48 plaintext bytes.
            outputStream.write(sessionKey.getEncoded());
            outputStream.write(iv);

            byte[] encryptedSessionKeyWithInitVector = keyCipher.doFinal(outputStream.toByteArray());

            container = new EncryptedSignatureDataContainer();
            // The cipher size is recorded as 128 regardless of which key size was used.
            container.setCipherSizeInBits(128);
            container.setKeySizeInBits(keySizeInBits);
            container.setIvSizeInBits(128);
            // Mode and padding names stored for the receiver also come from getString.
            container.setCipherMode(getString(false, "",
                    4 - Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()),
                    3 - (KeyEvent.getMaxKeyCode() >> 16),
                    Long.signum(ViewConfiguration.getZoomControlsTimeout()) + 186).intern());
            maxVolume = AudioTrack.getMaxVolume();
            container.setPaddingMode(getString(false, "", 5 - Drawable.resolveOpacity(0, 0),
                    5 - KeyEvent.getDeadChar(0, 0),
                    (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 192).intern());
            container.setEncryptedSessionKey(encryptedSessionKeyWithInitVector);
            double decDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            container.setRsaPaddingMode(getString(true, "", Gravity.getAbsoluteGravity(0, 0) + 4,
                    (decDegrees > 0.0 ? 1 : decDegrees == 0.0 ? 0 : -1) + 6,
                    184 - MotionEvent.axisFromString("")).intern());
            container.setEncryptedData(encryptedData);
            container.setEncryptionCertificate(certificate);

        }
        catch (TransformerException | FactoryConfigurationError | ParserConfigurationException
                | JDOMException | IllegalArgumentException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | InvalidKeyException | IOException | BadPaddingException
                | IllegalBlockSizeException | InvalidParameterSpecException
                | TransformerFactoryConfigurationError | NoSuchProviderException
                | NoSuchAlgorithmException | CertificateException | NullPointerException e)
        {
            // Only the localized message is kept; the original exception is not attached as a
            // cause.
            throw new EncryptionException(e.getLocalizedMessage());
        }

        return container;
    }

    /**
     * Read by Encrypt when choosing the certificate and written as flag 1 in the parcel.
     */
    public boolean useDemoCertificate() {
        return mUseDemoCertificate;
    }

    public void setUseDemoCertificate(boolean useDemoCertificate) {
        this.mUseDemoCertificate = useDemoCertificate;
    }

    /**
     * True by default. When false, Encrypt needs a server certificate unless demo mode is on.
     */
    public boolean useCertificateFromFileSystem() {
        return mUseCertificateFromFileSystem;
    }

    public void setUseCertificateFromFileSystem(boolean useCertificateFromFileSystem) {
        this.mUseCertificateFromFileSystem = useCertificateFromFileSystem;
    }

    /**
     * Base64 certificate text used by Encrypt when file-system certificates are off and demo mode
     * is off.
     */
    public String getCertificateFromServer() {
        return mCertificateFromServer;
    }

    public void setCertificateFromServer(String certificateFromServer) {
        this.mCertificateFromServer = certificateFromServer;
    }

    /**
     * Loads through FileHandler with the serialVersionUID text as salt. The cast throws
     * ClassCastException if the file holds a different type.
     */
    public static SignatureDataContainer loadFromFile(String path)
    {
        // load Object from an encrypted file using the unique salt
        return (SignatureDataContainer) FileHandler.loadObjectFromEncryptedFile(
                new File(path), Long.toString(serialVersionUID));
    }

    /**
     * Writes this object through FileHandler using the same salt that loadFromFile uses.
     */
    public void save2File(String filePath)
    {
        // save Object to a file using the unique salt
        FileHandler.saveObject2EncryptedFile(this, filePath, Long.toString(serialVersionUID));
    }

    /**
     * Called from the static initializer; getString depends on this value being set first.
     */
    static void initDecodeKey()
    {
        decodeKey = 121;
    }

    // Decodes a string constant stored in encoded form
    private static String getString(boolean reverse, String encoded, int rotation, int len, int offset)
    {
        // Adds offset minus decodeKey to each of the first len chars, rotates the result left by
        // rotation, and reverses it when requested. encoded must hold at least len chars, and
        // rotation must not exceed len, or the array accesses throw.
        char[] arr = encoded != null ? encoded.toCharArray() : null;

        // The index, current char and rotation are static fields of DecoderState, so the lock
        // stops concurrent callers from corrupting each other's loop state.
        synchronized (DecoderState.LOCK)
        {
            char[] tempStr = new char[len];
            DecoderState.index = 0;

            // Decode char-by-char
            while (DecoderState.index < len) {
                DecoderState.current = arr[DecoderState.index];
                // A char with value c becomes c + offset − decodeKey, truncated to 16 bits by the
                // char cast.
                tempStr[DecoderState.index] = (char) (DecoderState.current + offset);
                tempStr[DecoderState.index] -= decodeKey;
                DecoderState.index++;
            }

            // Rotate string
            if (rotation > 0)
            {
                DecoderState.rotation = rotation;
                char[] newTemp = new char[len];

                System.arraycopy(tempStr, 0, newTemp, 0, len);

                // The first rotation chars move to the end and the rest move to the front.
                // Example: "abcde" with rotation 2 becomes "cdeab".
                System.arraycopy(newTemp, 0, tempStr, len - DecoderState.rotation, DecoderState.rotation);

                System.arraycopy(newTemp, DecoderState.rotation, tempStr, 0, len - DecoderState.rotation);
            }

            // Reverse string if needed
            if (reverse)
            {
                // Reversal runs after rotation. Example: "cdeab" becomes "baedc".
                char[] newTemp = new char[len];
                DecoderState.index = 0;
                while (DecoderState.index < len) {
                    newTemp[DecoderState.index] = tempStr[(len - DecoderState.index) - 1];
                    DecoderState.index++;
                }
                tempStr = newTemp;
            }

            return new String(tempStr);
        }
    }
}
