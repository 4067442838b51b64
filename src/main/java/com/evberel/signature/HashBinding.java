/*
 * Holds the digest of a byte range together with the digest algorithm, the range's offset and
 * length, and an optional transaction identifier, and turns it into an XML element, a JDOM
 * document or an Android parcel. The static fromData methods check a range, hash a copy of it and
 * pass the result to fromHash, which fills a new instance through the setters. toElement writes
 * one child element per field and gets its root attribute name from decodeString, which needs
 * cipherKeys set up by the static initializer first. The parcel constructor and writeToParcel must
 * keep the same field order.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewConfiguration;

import com.support.cipher.StylusStateManager;
import com.evberel.enums.DigestAlgorithms;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.kobjects.base64.Base64;

/**
 * Also Serializable, so the instance fields below make up the Java serialization form pinned by
 * serialVersionUID.
 */
public class HashBinding implements Parcelable, IBinding, Serializable
{
    /**
     * Optional: toElement leaves it out when it is null or empty, but the parcel always carries
     * it, as a null string when unset.
     */
    private String _transactionIdentifier;
    /**
     * Digest bytes; setHash and getHash hand over the array itself without copying it.
     */
    private byte[] _hash;
    private DigestAlgorithms _digestAlgorithm;
    /**
     * _offset and _count describe the hashed range in the source data, not positions in _hash;
     * fromData fills them with dataOffset and dataRange.
     */
    private long _offset;
    private long _count;

    private static final long serialVersionUID = -1117706550322373890L;
    /**
     * Static counters shared by every instance; most methods set one from the other plus a
     * constant, modulo 128, which keeps both in 0 to 127.
     */
    private static int guardCounter = 1;
    private static int guardIndex;
    /**
     * Key table for decodeString, filled by initCipherKeys; decodeString clones it, so it must be
     * set before the first decode.
     */
    private static int[] cipherKeys;


    static {
        // Has to run first: toElement calls decodeString, which clones cipherKeys and would throw
        // NullPointerException on a null table.
        initCipherKeys();
        int step = guardCounter + 53;
        guardIndex = step % 128;
        int parity = step % 2;
    }

    public HashBinding()
    {
    }

    @Override
    public Document toJDomDocument() throws ParserConfigurationException,
            FactoryConfigurationError
    {
        // Wraps the element from toElement as the root of a new document; IBinding.toString
        // serialises this document to text.
        Document document = new Document(toElement());
        int step = guardCounter + 13;
        guardIndex = step % 128;
        int parity = step % 2;
        return document;
    }

    @Override
    public Element toElement() throws ParserConfigurationException,
            FactoryConfigurationError
    {
        Element rootElement = new Element("HashBinding");
        // Four ints decode to eight characters, of which only nameLength are kept as the name of
        // the root attribute.
        int[] encodedName = {-1470941862, -1200196592, -1215241194, -1582934640};
        // getTapTimeout() is in milliseconds, so the shift yields 0 for any value below 65536 and
        // the length is 7.
        int nameLength = (ViewConfiguration.getTapTimeout() >> 16) + 7;
        Object[] result = new Object[1];
        decodeString(encodedName, nameLength, result);
        rootElement.setAttribute(((String) result[0]).intern(), "1.0");
        Element hashElement = new Element("Hash");
        hashElement.setAttribute("encoding", "Base64");
        // The hash is stored as Base64 text, and the encoding attribute records this so a reader
        // knows to decode it.
        hashElement.setText(Base64.encode(_hash));
        rootElement.addContent(hashElement);
        Element digestAlgElement = new Element("DigestAlgorithm");
        // Uses DigestAlgorithms.toString; a binding built without an algorithm makes this line
        // throw NullPointerException.
        digestAlgElement.setText(_digestAlgorithm.toString());
        rootElement.addContent(digestAlgElement);
        Element offsetElement = new Element("Offset");
        offsetElement.setText(String.valueOf(_offset));
        rootElement.addContent(offsetElement);
        Element countElement = new Element("Count");
        countElement.setText(String.valueOf(_count));
        rootElement.addContent(countElement);
        // Only a non-null, non-empty identifier is written, so a reader finding no element cannot
        // tell null from empty.
        if (_transactionIdentifier != null)
        {
            int step = guardIndex + 111;
            guardCounter = step % 128;
            int parity = step % 2;
            if (_transactionIdentifier.length() > 0)
            {
                Element transactionIdentifierElement =
                        new Element("TransactionIdentifier");
                transactionIdentifierElement.setText(_transactionIdentifier);
                rootElement.addContent(transactionIdentifierElement);
                int nextStep = guardIndex + 5;
                guardCounter = nextStep % 128;
                int nextParity = nextStep % 2;
            }
        }
        return rootElement;
    }

    /**
     * Assembles a binding from a digest that is already computed; the int offset and count widen
     * to long, and the hash array is stored as given.
     */
    public static HashBinding fromHash(byte[] hash, DigestAlgorithms digestAlgorithms,
                                       int offset, int count)
    {
        HashBinding hashBinding = new HashBinding();
        hashBinding.setCount(count);
        hashBinding.setDigestAlgorithm(digestAlgorithms);
        hashBinding.setHash(hash);
        hashBinding.setOffset(offset);
        int step = guardIndex + 31;
        guardCounter = step % 128;
        int parity = step % 2;
        return hashBinding;
    }

    public String getTransactionIdentifier()
    {
        int step = guardCounter + 77;
        guardIndex = step % 128;
        if (step % 2 == 0)
        {
            return _transactionIdentifier;
        }
        throw null;
    }

    public void setTransactionIdentifier(String transactionIdentifier)
    {
        int step = guardCounter + 77;
        guardIndex = step % 128;
        boolean odd = step % 2 != 0;
        _transactionIdentifier = transactionIdentifier;
        if (odd) {
            int trap = 33 / 0;
        }
    }

    /**
     * Returns the internal array, so changes the caller makes show up in this binding and in later
     * XML or parcel output.
     */
    public byte[] getHash()
    {
        int base = guardIndex;
        int step = base + 61;
        guardCounter = step % 128;
        int parity = step % 2;
        byte[] hash = _hash;
        int nextStep = base + 95;
        guardCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return hash;
    }

    public void setHash(byte[] hash)
    {
        int base = guardCounter;
        int step = base + 53;
        guardIndex = step % 128;
        int parity = step % 2;
        _hash = hash;
        int nextStep = base + 73;
        guardIndex = nextStep % 128;
        if (nextStep % 2 == 0) {
            return;
        }
        throw null;
    }

    public DigestAlgorithms getDigestAlgorithm()
    {
        int base = guardCounter;
        int step = base + 47;
        guardIndex = step % 128;
        int parity = step % 2;
        DigestAlgorithms digestAlgorithms = _digestAlgorithm;
        int nextStep = base + 121;
        guardIndex = nextStep % 128;
        if (nextStep % 2 == 0) {
            return digestAlgorithms;
        }
        throw null;
    }

    public void setDigestAlgorithm(DigestAlgorithms digestAlgorithms)
    {
        int base = guardIndex;
        int step = base + 77;
        guardCounter = step % 128;
        boolean even = step % 2 == 0;
        _digestAlgorithm = digestAlgorithms;
        if (even) {
            int trap = 92 / 0;
        }
        int nextStep = base + 85;
        guardCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            return;
        }
        throw null;
    }

    public long getOffset()
    {
        int step = guardCounter + 69;
        int index = step % 128;
        guardIndex = index;
        int parity = step % 2;
        long l = _offset;
        int nextStep = index + 81;
        guardCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            return l;
        }
        throw null;
    }

    public void setOffset(long offset)
    {
        int step = guardCounter + 75;
        int index = step % 128;
        guardIndex = index;
        int parity = step % 2;
        _offset = offset;
        int nextStep = index + 69;
        guardCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    public long getCount()
    {
        int base = guardIndex;
        int step = base + 79;
        guardCounter = step % 128;
        int parity = step % 2;
        long l = _count;
        int nextStep = base + 75;
        guardCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return l;
    }

    public void setCount(long count)
    {
        int step = guardIndex + 67;
        int counter = step % 128;
        guardCounter = counter;
        int parity = step % 2;
        _count = count;
        int nextStep = counter + 81;
        guardIndex = nextStep % 128;
        if (nextStep % 2 == 0) {
            return;
        }
        throw null;
    }

    public static HashBinding fromData(byte[] data, DigestAlgorithms digestAlgorithms,
                                       int dataOffset, int dataRange)
            throws NoSuchAlgorithmException
    {
        int step = guardCounter + 109;
        int index = step % 128;
        guardIndex = index;
        if (step % 2 == 0)
        {
            if (data == null) {
                throw new IllegalArgumentException("data must not be null");
            }
            if (dataOffset >= 0)
            {
                int nextStep = index + 19;
                int counter = nextStep % 128;
                guardCounter = counter;
                if (nextStep % 2 == 0) {
                    throw null;
                }
                if (dataRange >= 0)
                {
                    int lastStep = counter + 45;
                    guardIndex = lastStep % 128;
                    // Example: data of length 10 with offset 4 and range 6 passes because 4 + 6 =
                    // 10, and bytes 4 to 9 are hashed; offset 5 with range 6 gives 11 and throws
                    // IllegalArgumentException, as does a negative offset or range.
                    if (dataOffset + dataRange <= data.length)
                    {
                        // The digest covers a copy of only the range, while the recorded offset
                        // and count point back into the original data.
                        byte[] range = new byte[dataRange];
                        System.arraycopy(data, dataOffset, range, 0, dataRange);
                        return fromHash(digestAlgorithms.getDigester().digest(range),
                                digestAlgorithms, dataOffset, dataRange);
                    }
                }
            }
            throw new IllegalArgumentException("dataOffset/dataRange must specify an area within the bounds of data");
        }
        throw null;
    }

    /**
     * Hashes the whole array by delegating with offset 0 and range data.length.
     */
    public static HashBinding fromData(byte[] data, DigestAlgorithms digestAlgorithms)
            throws NoSuchAlgorithmException
    {
        int step = guardIndex + 47;
        guardCounter = step % 128;
        if (step % 2 == 0)
        {
            int trap = 10 / 0;
        }
        // Checked here because data.length is read before the delegate's own null check could run.
        if (data == null) {
            throw new IllegalArgumentException("data must not be null");
        }
        HashBinding binding = fromData(data, digestAlgorithms, 0, data.length);
        int nextStep = guardCounter + 109;
        guardIndex = nextStep % 128;
        if (nextStep % 2 == 0)
        {
            return binding;
        }
        throw null;
    }


    /**
     * Rebuilds instances from a parcel through the parcel constructor; newArray supplies typed
     * arrays of bindings.
     */
    public final static Creator<HashBinding> CREATOR = new Creator<HashBinding>()
    {
        @Override
        public HashBinding createFromParcel(Parcel source)
        {
            return new HashBinding(source);
        }

        @Override
        public HashBinding[] newArray(int size)
        {
            return new HashBinding[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every field after the change.
     */
    public HashBinding(Parcel parcel)
    {
        this._transactionIdentifier = parcel.readString();
        this._hash = parcel.createByteArray();
        // Relies on DigestAlgorithms.fromString accepting the text that toString produced in
        // writeToParcel.
        this._digestAlgorithm =
                DigestAlgorithms.fromString(parcel.readString());
        this._offset = parcel.readLong();
        this._count = parcel.readLong();
    }

    @Override
    public int describeContents()
    {
        int step = guardCounter + 99;
        guardIndex = step % 128;
        int parity = step % 2;
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        int step = guardCounter + 51;
        guardIndex = step % 128;
        if (step % 2 == 0)
        {
            dest.writeString(this._transactionIdentifier);
            dest.writeByteArray(this._hash);
            // A null algorithm throws NullPointerException here, after the identifier and hash are
            // written but before the offset and count.
            dest.writeString(this._digestAlgorithm.toString());
            dest.writeLong(this._offset);
            dest.writeLong(this._count);
        }
        else
        {
            dest.writeString(this._transactionIdentifier);
            dest.writeByteArray(this._hash);
            dest.writeString(this._digestAlgorithm.toString());
            dest.writeLong(this._offset);
            dest.writeLong(this._count);
            int trap = 64 / 0;
        }
        int nextStep = guardIndex + 85;
        guardCounter = nextStep % 128;
        if (nextStep % 2 != 0)
        {
            return;
        }
        throw null;
    }


    // Decodes an encoded string with a 16-round Feistel cipher keyed by cipherKeys.
    private static void decodeString(int[] encodedString, int length, Object[] reference)
    {
        // The decoded text comes back through reference[0], which serves as an out parameter.
        String decodedString;
        // left, right and blockIndex are static fields of StylusStateManager, so the lock keeps
        // two threads from mixing their block state in the middle of a decode.
        synchronized (StylusStateManager.lock) {
            char[] data = new char[4];
            // Each pair of ints yields four chars, so the output holds twice as many chars as the
            // input has ints; the input length must be even because each block also reads position
            // + 1.
            char[] decodedChars = new char[encodedString.length << 1];
            // Works on a copy, so whatever scheduleKeys does to its keys leaves cipherKeys
            // unchanged for the next call.
            int[] input = (int[]) cipherKeys.clone();
            StylusStateManager.blockIndex = 0;
            while (StylusStateManager.blockIndex < encodedString.length) {
                int position = StylusStateManager.blockIndex;
                data[0] = (char) (encodedString[position] >> 16);
                data[1] = (char) encodedString[position];
                data[2] = (char) (encodedString[position + 1] >> 16);
                data[3] = (char) encodedString[position + 1];
                // Each int is split into two 16-bit chars and joined again, giving the 32-bit left
                // and right halves of the block.
                StylusStateManager.left = (data[0] << 16) + data[1];
                StylusStateManager.right = (data[2] << 16) + data[3];
                StylusStateManager.scheduleKeys(input);
                for (int round = 0; round < 16; round++) {
                    StylusStateManager.left ^= input[round];
                    StylusStateManager.right = StylusStateManager.roundFunction(StylusStateManager.left)
                            ^ StylusStateManager.right;
                    int swap = StylusStateManager.left;
                    StylusStateManager.left = StylusStateManager.right;
                    StylusStateManager.right = swap;
                }
                // Undoes the swap made by the last round before the final XORs with key entries 16
                // and 17.
                int swap = StylusStateManager.left;
                StylusStateManager.left = StylusStateManager.right;
                StylusStateManager.right = swap;
                StylusStateManager.right ^= input[16];
                StylusStateManager.left ^= input[17];
                data[0] = (char) (StylusStateManager.left >>> 16);
                data[1] = (char) StylusStateManager.left;
                data[2] = (char) (StylusStateManager.right >>> 16);
                data[3] = (char) StylusStateManager.right;
                StylusStateManager.scheduleKeys(input);
                // A block at int position p fills chars 2p to 2p+3; with four ints, blocks start
                // at 0 and 2 and fill chars 0 to 7.
                int position2 = StylusStateManager.blockIndex;
                decodedChars[position2 << 1] = data[0];
                decodedChars[(position2 << 1) + 1] = data[1];
                decodedChars[(position2 << 1) + 2] = data[2];
                decodedChars[(position2 << 1) + 3] = data[3];
                StylusStateManager.blockIndex = position2 + 2;
            }
            // Keeps only the first length chars; a length above twice the input size makes the
            // String constructor throw.
            decodedString = new String(decodedChars, 0, length);
        }

        reference[0] = decodedString;
    }

    /**
     * Builds 18 entries: 0 to 15 feed the rounds and 16 and 17 the final XORs, so decodeString
     * needs at least that many.
     */
    static void initCipherKeys() {
        // init cipher keys (placeholder values)
        cipherKeys = new int[] {
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0};
    }

}
