/*
 * SignOnPhoneMultiBinding holds a list of IBinding objects. It turns the list into a MultiBinding
 * XML element with a version attribute and one child per binding, each made by that binding's own
 * toElement and kept in list order. FromXmlElement goes the other way: it builds a
 * SignOnPhoneHashBinding for each HashBinding child, a SignOnPhoneTransactionBinding for each
 * TransactionBinding child, and ignores any other child. For a Parcel the list is written with
 * writeList and read with readArrayList. The attribute name comes from decodeString, which maps
 * input codes through the keyChars table under CharTableState.lock.
 */
package com.evberel.signature;

import android.graphics.ImageFormat;
import android.os.Parcel;
import android.os.Parcelable;

import com.decoder.state.CharTableState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneMultiBinding implements Parcelable, IBinding, Serializable
{
    /**
     * Null after the no-argument constructor, and then toElement emits only the root with its
     * attribute. FromXmlElement and the Parcel constructor assign a list.
     */
    private List<IBinding> mIBindings;

    /**
     * keyChars is the lookup table and keyOffset the amount decodeString subtracts from each entry
     * it picks.
     */
    private static char[] keyChars;

    private static int keyOffset;

    /**
     * initDecodeTables sets useByteKeys to true and nothing here changes it, so decodeString
     * always takes its byte branch.
     */
    private static boolean useByteKeys;

    private static boolean useCharKeys;

    private static int stateIndex;

    private static int stateSlot = 1;

    public static final Parcelable.Creator<SignOnPhoneMultiBinding> CREATOR;

    static
    {
        // Fills the key table before CREATOR exists and before any toElement call can reach
        // decodeString.
        initDecodeTables();
        CREATOR = new Parcelable.Creator<SignOnPhoneMultiBinding>()
        {

            @Override
            public SignOnPhoneMultiBinding createFromParcel(Parcel parcel)
            {

                return new SignOnPhoneMultiBinding(parcel);
            }

            @Override
            public SignOnPhoneMultiBinding[] newArray(int size)
            {

                return new SignOnPhoneMultiBinding[size];
            }
        };
        int state = stateSlot + 87;
        stateIndex = state % 128;
        if (state % 2 != 0)
        {
            int fault = 35 / 0;
        }
    }

    static void initDecodeTables()
    {
        useByteKeys = true;
        keyChars = new char[]{'\u0165', '\u0154', '\u0161', '\u0162', '\u0158', '\u015e', '\u015d'};
        keyOffset = 239;
        useCharKeys = true;
    }

    public SignOnPhoneMultiBinding()
    {

    }

    private static final long serialVersionUID = -2022983298784354431L;

    @Override
    public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError
    {
        Document document;
        // The document root is the MultiBinding element built by toElement.
        document = new Document(toElement());
        int state = stateSlot + 29;
        stateIndex = state % 128;
        int parity = state % 2;
        return document;
    }

    public static final String XmlRoot = "MultiBinding";

    @Override
    public Element toElement() throws ParserConfigurationException, FactoryConfigurationError
    {
        // The offset combines 126 with a platform lookup on a fixed format; decodeString adds it
        // to each encoded byte to index keyChars.
        int shiftValue = 126 - ImageFormat.getBitsPerPixel(0);
        Object[] strVals = new Object[1];
        // The decoded text arrives in strVals[0] and becomes the name of the version attribute.
        decodeString(null, "\u0087\u0086\u0085\u0084\u0083\u0082\u0081", null, shiftValue, strVals);
        Element e = new Element(XmlRoot);
        String intern3 = strVals[0].toString().intern();

        e.setAttribute(intern3, "1.0");

        if (mIBindings != null)
        {
            // Children are appended in list order, and a null entry in the list fails with
            // NullPointerException at toElement.
            Iterator<IBinding> iterator = mIBindings.iterator();

            while (iterator.hasNext())
            {
                int state = stateIndex + 107;
                stateSlot = state % 128;
                if (state % 2 != 0)
                {
                    e.addContent(iterator.next().toElement());
                    continue;
                }
                e.addContent(iterator.next().toElement());
                throw null;
            }
        }

        int endState = stateIndex + 103;
        stateSlot = endState % 128;
        int parity = endState % 2;

        return e;
    }

    public static SignOnPhoneMultiBinding FromXmlElement(Element element) throws IllegalArgumentException,
            NullPointerException
    {
        SignOnPhoneMultiBinding multiBinding = new SignOnPhoneMultiBinding();
        // A fresh list is always created, so the result never holds a null list even when no child
        // matches.
        multiBinding.mIBindings = new ArrayList<IBinding>();
        List<Element> children = element.getChildren();
        for (Element child : children)
        {
            // Names are compared exactly and case-sensitively; other children, including nested
            // MultiBinding elements, are skipped.
            if (child.getName().equals(SignOnPhoneHashBinding.XmlRoot))
            {
                SignOnPhoneHashBinding hashBinding = SignOnPhoneHashBinding.FromXmlElement(child);
                multiBinding.mIBindings.add(hashBinding);
            }
            else if (child.getName().equals("TransactionBinding"))
            {
                int state = stateIndex + 11;
                stateSlot = state % 128;
                int parity = state % 2;

                SignOnPhoneTransactionBinding transactionBinding = SignOnPhoneTransactionBinding.FromXmlElement(child);
                multiBinding.mIBindings.add(transactionBinding);

                int nextState = stateSlot + 63;
                stateIndex = nextState % 128;
                int nextParity = nextState % 2;
            }
        }

        return multiBinding;
    }

    /**
     * The list is whatever readArrayList returns, with elements rebuilt using the IBinding class
     * loader.
     */
    public SignOnPhoneMultiBinding(Parcel in)
    {
        mIBindings = new ArrayList<IBinding>();
        mIBindings = in.readArrayList(IBinding.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        int state = stateIndex + 67;
        stateSlot = state % 128;
        int parity = state % 2;
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        int state = stateSlot + 51;
        stateIndex = state % 128;
        int parity = state % 2;
        // writeList writes each element according to its runtime type, so every binding in the
        // list must be something Parcel can write, as the Parcelable SignOnPhoneHashBinding is.
        out.writeList(mIBindings);

        int nextState = stateIndex + 15;
        stateSlot = nextState % 128;
        if (nextState % 2 != 0)
        {
            return;
        }
        int fault = 49 / 0;
    }

    // Decodes an obfuscated string through the key table into returnValue[0]
    private static void decodeString(int[] intKeys, String encoded, String charKeys, int offset, Object[] returnValue)
    {
        try
        {
            char[] charKeyValues = null;
            byte[] encodedChars = null;
            if (charKeys != null)
            {
                charKeyValues = charKeys.toCharArray();
            }

            if (encoded != null)
            {
                encodedChars = encoded.getBytes("ISO-8859-1");
            }

            // CharTableState's index and length are shared static fields, so the lock keeps
            // concurrent callers from corrupting each other's loop.
            synchronized (CharTableState.lock)
            {
                char[] keyValues = keyChars;
                int key = keyOffset;
                if (useByteKeys)
                {

                    CharTableState.length = encodedChars.length;
                    char[] stringValue = new char[CharTableState.length];
                    CharTableState.index = 0;
                    while (CharTableState.index < CharTableState.length)
                    {
                        stringValue[CharTableState.index] =
                                (char)(keyValues[(encodedChars[(CharTableState.length - 1 - CharTableState.index)] + offset)] - key);
                        CharTableState.index += 1;
                    }
                    returnValue[0] = new String(stringValue);
                    return;
                }
                if (useCharKeys)
                {
                    CharTableState.length = charKeyValues.length;
                    char[] stringValue = new char[CharTableState.length];
                    CharTableState.index = 0;
                    while (CharTableState.index < CharTableState.length)
                    {
                        stringValue[CharTableState.index] =
                                (char)(keyValues[(charKeyValues[(CharTableState.length - 1 - CharTableState.index)] - offset)] - key);
                        CharTableState.index += 1;
                    }
                    returnValue[0] = new String(stringValue);
                    return;
                }
                CharTableState.length = intKeys.length;
                char[] stringValue = new char[CharTableState.length];
                CharTableState.index = 0;
                while (CharTableState.index < CharTableState.length)
                {
                    stringValue[CharTableState.index] =
                            (char)(keyValues[(intKeys[(CharTableState.length - 1 - CharTableState.index)] - offset)] - key);
                    CharTableState.index += 1;
                }
                returnValue[0] = new String(stringValue);
            }
        }
        catch (Throwable intValues)
        {
            throw sneakyThrow(intValues);
        }
    }

    /**
     * The cast to T is erased at run time, so t is rethrown as it is without wrapping. The
     * RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler sees
     * that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
