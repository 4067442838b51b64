/*
 * SignOnPhoneHashBinding carries four strings: a hash, a digest algorithm name, an offset and a
 * count. It turns them into a HashBinding XML element and reads them back, and also writes them to
 * and from a Parcel. toElement builds the root, adds a version attribute whose name comes from
 * decodeString, and appends the Hash, DigestAlgorithm, Offset and Count children in that order.
 * FromXmlElement reads the same children back by name. The static initializer fills the tables
 * decodeString reads before CREATOR is built, and decodeString works on the shared DecryptState
 * fields while holding DecryptState.lock.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.decoder.state.DecryptState;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneHashBinding implements Parcelable, IBinding, Serializable
{

    private static final long serialVersionUID = -5773424939388601699L;

    /**
     * These tables and keys are read only by decodeString. initDecodeTables assigns all of them
     * except encodedShorts, which stays unset, so decodeString takes its byte-table branches.
     */
    private static byte[] encodedBytes;

    private static short[] encodedShorts;

    private static int decodeBias;

    private static int decodeOffset;

    private static int charBase;

    /**
     * Text of the Hash element. toElement labels it Base64, but this class never encodes or checks
     * it.
     */
    private String mHash;

    private String mDigestAlgorithm;

    /**
     * Offset and count are kept and emitted as plain strings; nothing here parses them as numbers.
     */
    private String mOffset;

    private String mCount;

    private static int stateIndex = 1;

    private static int stateSlot;

    public static final Parcelable.Creator<SignOnPhoneHashBinding> CREATOR;

    static
    {
        // Runs when the class loads, so the tables are set before any toElement call reaches
        // decodeString.
        initDecodeTables();
        CREATOR = new Parcelable.Creator<SignOnPhoneHashBinding>()
        {

            @Override
            public SignOnPhoneHashBinding createFromParcel(Parcel parcel)
            {

                return new SignOnPhoneHashBinding(parcel);
            }

            @Override
            public SignOnPhoneHashBinding[] newArray(int size)
            {

                return new SignOnPhoneHashBinding[size];
            }
        };
        int state = stateSlot + 65;
        stateIndex = state % 128;
        if (state % 2 == 0)
        {
            throw null;
        }
    }

    static void initDecodeTables()
    {
        decodeOffset = -988969817;
        charBase = -1666603726;
        encodedBytes = new byte[]{71, -66, 78, -71, -75, 87, 0};
        decodeBias = 0;
    }

    public SignOnPhoneHashBinding()
    {

    }

    /**
     * Stores the four values as given, without validation.
     */
    public SignOnPhoneHashBinding(String hash, String digesAlgorithm, String offset, String count)
    {
        mHash = hash;
        mDigestAlgorithm = digesAlgorithm;
        mOffset = offset;
        mCount = count;
    }

    @Override
    public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError
    {
        Document document;
        // The document root is the element from toElement, so it is named HashBinding.
        document = new Document(toElement());
        int state = stateSlot + 59;
        stateIndex = state % 128;
        int parity = state % 2;
        return document;

    }

    public static final String XmlRoot = "HashBinding";

    private static final String hashName = "Hash";

    private static final String digestAlgorithmName = "DigestAlgorithm";

    private static final String offsetName = "Offset";

    private static final String countName = "Count";

    @Override
    public Element toElement() throws ParserConfigurationException, FactoryConfigurationError
    {
        Element e = new Element(XmlRoot);
        Object[] decoded = new Object[1];
        // Each argument combines a constant with a platform call on fixed input. The decoded text
        // lands in decoded[0] and becomes the name of the version attribute.
        decodeString(1666603845 + TextUtils.indexOf("", '0'),
                988969817 + KeyEvent.normalizeMetaState(0), (byte)(-72 - View.MeasureSpec.getSize(0)),
                (short)(-1 - TextUtils.indexOf("", '0', 0)), 7 - (ViewConfiguration.getJumpTapTimeout() >> 16), decoded);

        // intern makes equal attribute names share one String instance.
        String intern1 = ((String) decoded[0]).intern();

        e.setAttribute(intern1, "1.0");
        Element element = new Element(hashName);
        // Children are appended in the order Hash, DigestAlgorithm, Offset, Count; FromXmlElement
        // looks them up by name, so it does not depend on that order.
        element.setAttribute("encoding", "Base64");
        element.setText(mHash);

        e.addContent(element);

        element = new Element(digestAlgorithmName);
        element.setText(mDigestAlgorithm);
        e.addContent(element);

        element = new Element(offsetName);
        element.setText(mOffset);
        e.addContent(element);

        element = new Element(countName);
        element.setText(mCount);
        e.addContent(element);

        int state = stateSlot + 99;
        stateIndex = state % 128;
        int parity = state % 2;

        return e;

    }

    /**
     * getChildTextTrim returns the trimmed text of the first child with that name, or null when
     * there is none. A missing child therefore leaves its field null. The root name and version
     * attribute are not checked.
     */
    public static SignOnPhoneHashBinding FromXmlElement(Element element) throws IllegalArgumentException,
            NullPointerException
    {
        SignOnPhoneHashBinding hashBinding = new SignOnPhoneHashBinding();

        hashBinding.mHash = element.getChildTextTrim(hashName);
        hashBinding.mDigestAlgorithm = element.getChildTextTrim(digestAlgorithmName);
        hashBinding.mOffset = element.getChildTextTrim(offsetName);
        hashBinding.mCount = element.getChildTextTrim(countName);

        int state = stateIndex + 61;
        stateSlot = state % 128;
        int parity = state % 2;
        return hashBinding;
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them.
     */
    public SignOnPhoneHashBinding(Parcel in)
    {
        mHash = in.readString();
        mDigestAlgorithm = in.readString();
        mOffset = in.readString();
        mCount = in.readString();
    }

    @Override
    public int describeContents()
    {
        int state = stateIndex + 125;
        stateSlot = state % 128;
        int parity = state % 2;
        int nextState = stateSlot + 31;
        stateIndex = nextState % 128;
        if (nextState % 2 == 0)
        {
            int fault = 37 / 0;
            return 0;
        }
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        int state = stateSlot + 85;
        stateIndex = state % 128;
        if (state % 2 != 0)
        {
            // The hash, algorithm, offset and count order must stay in step with the Parcel
            // constructor.
            out.writeString(mHash);
            out.writeString(mDigestAlgorithm);

            out.writeString(mOffset);
            out.writeString(mCount);

            int nextState = stateSlot + 111;
            stateIndex = nextState % 128;
            if (nextState % 2 == 0)
            {
                int fault = 72 / 0;
                return;
            }
            return;
        }
        out.writeString(mHash);
        out.writeString(mDigestAlgorithm);

        out.writeString(mOffset);
        out.writeString(mCount);

        throw null;
    }

    // Decodes an obfuscated string from the encoded tables into returnValue[0]
    private static void decodeString(int charKey, int intKey, byte byteKey, short shortKey, int length, Object[] returnValue)
    {
        // Works under DecryptState.lock because the loop keeps its position, characters and
        // counter in DecryptState's static fields, which any other caller would overwrite.
        String decoded;
        synchronized (DecryptState.lock)
        {
            StringBuilder builder = new StringBuilder();
            int bias = decodeBias;
            int charCount = length + bias;
            // A sum of -1 means the length is not given by the caller; it is read from the table
            // at decodeOffset + intKey instead.
            boolean lengthInTable = charCount == -1;
            if (lengthInTable)
            {
                if (encodedBytes != null)
                {
                    charCount = (byte)(encodedBytes[decodeOffset + intKey] + bias);
                }
                else
                {
                    charCount = (short)(encodedShorts[decodeOffset + intKey] + bias);
                }
            }
            // A zero or negative count leaves the builder empty, so the result is an empty string.
            if (charCount > 0)
            {
                // The table is read backwards from this start index, one entry per character after
                // the first.
                DecryptState.sourceIndex = intKey + charCount - 2 + decodeOffset + (lengthInTable ? 1 : 0);
                // The first character comes from charKey and charBase alone, without touching the
                // table.
                builder.append(DecryptState.currentChar = (char)(charKey + charBase));
                DecryptState.previousChar = DecryptState.currentChar;
                DecryptState.counter = 1;
                while (DecryptState.counter < charCount)
                {
                    if (encodedBytes != null)
                    {
                        byte value = encodedBytes[DecryptState.sourceIndex--];
                        // Each further character is the previous character plus the table entry
                        // after adding shortKey and XOR-ing with byteKey, so every character
                        // depends on the one before it.
                        DecryptState.currentChar = (char)(DecryptState.previousChar + ((byte)(value + shortKey) ^ byteKey));
                    }
                    else
                    {
                        short value = encodedShorts[DecryptState.sourceIndex--];
                        DecryptState.currentChar = (char)(DecryptState.previousChar + ((short)(value + shortKey) ^ byteKey));
                    }
                    builder.append(DecryptState.currentChar);
                    DecryptState.previousChar = DecryptState.currentChar;
                    DecryptState.counter++;
                }
            }
            decoded = builder.toString();
        }
        // The result goes into slot 0 of the caller's array after the lock is released.
        returnValue[0] = decoded;
    }
}
