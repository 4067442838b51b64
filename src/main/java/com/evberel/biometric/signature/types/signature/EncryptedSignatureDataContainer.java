/*
 * Parses an XML element describing encrypted signature data into this container's public fields.
 * loadFromXmlDocument checks the root name and that there are exactly two children, then fills the
 * fields in a fixed order: first the session key part, then the encrypted data part. Any missing
 * element or attribute stops parsing with an ArgumentException that names it. The static branch
 * counters are shared by every instance and rewritten by each helper, so every parse moves them
 * on. decodeString guards its shared DecoderState position with DecoderState.LOCK.
 */
package com.evberel.biometric.signature.types.signature;

import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;

import com.support.strings.DecoderState;
import com.evberel.pdf.exceptions.ArgumentException;

import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Holds the result of a parse. Parsing fills the fields in place, so a container that failed part
 * way keeps whatever fields were set before the failure.
 */
public class EncryptedSignatureDataContainer implements ISignatureDataContainer {

    // Branch counters; their parity decides which path each method takes.
    private static int sBranchSeed = 1;
    private static int sBranchState;

    /**
     * Mixed into every character by decodeString, multiplied by the character's index.
     */
    private static long sKey = -4050749581973925573L;

    /**
     * Source characters for decodeString; offset plus length must not exceed its three entries.
     */
    private static char[] sEncodedChars = {'A', '\ud17e', '\ua225'};

    /**
     * Base64-decoded text of the EncryptedSessionKey element.
     */
    public byte[] mEncryptedSessionKey;
    public String mRsaPadding;
    public byte[] mEncryptedData;
    public int mKeySizeInBits;
    public int mIvSizeInBits;
    public int mCipherSizeInBits;
    public Object mPaddingMode;
    public Object mCipherMode;
    /**
     * Holds the byte[] decoded from the Certificate attribute of EncryptedSessionKey.
     */
    public Object mEncryptionCertificate;
    /**
     * Set to a new Object only after the SymmetricAlgorithm attribute matched the decoded name.
     */
    public Object mSymmetricAlgorithm;

    @Override
    public Document toXmlDocument() {
        int step = sBranchSeed;
        int next = step + 5;
        sBranchState = next % 128;
        if (next % 2 == 0) {
            step += 89;
            sBranchState = step % 128;
            return null;
        }
        throw null;
    }

    /**
     * Reads the element into this instance. The root must be named EncryptedSessionKey's parent,
     * EncryptedSignatureDataContainer, with exactly two children. Example: one EncryptedSessionKey
     * plus one EncryptedData passes. Two EncryptedSessionKey children pass this count but fail in
     * loadSessionKey.
     */
    public void loadFromXmlDocument(Element xmlElement) throws ArgumentException {
        // With the initial seed 1, step is 90, which is even, so the parity check below does not
        // apply on the first call.
        int step = sBranchSeed + 89;
        sBranchState = step % 128;
        boolean isRootElement = xmlElement.getName().equals("EncryptedSignatureDataContainer");
        if (step % 2 != 0) {
            int trap = 86 / 0;
        }
        // The name test runs before the child count, so a wrong root is reported first even when
        // it also lacks children.
        if (!isRootElement) {
            throw new ArgumentException("Parsing encrypted signature data file XML: wrong root element found");
        }
        if ((xmlElement.getChildren() == null) || (xmlElement.getChildren().size() != 2)) {
            throw new ArgumentException("Parsing encrypted signature data file XML: child nodes are missing/invalid.");
        }
        int next = sBranchState + 111;
        sBranchSeed = next % 128;
        // The session key is loaded before the encrypted data, so a fault in both parts reports
        // only the session key fault.
        loadSessionKey(this, xmlElement);
        loadEncryptedData(this, xmlElement);
        if (next % 2 == 0) {
            throw null;
        }
    }

    /**
     * Static factory that builds a new container and fills it. An ArgumentException from parsing
     * propagates, and no container is returned.
     */
    public static EncryptedSignatureDataContainer FromXmlDocument(Element el) throws ArgumentException {
        EncryptedSignatureDataContainer edc = new EncryptedSignatureDataContainer();
        edc.loadFromXmlDocument(el);
        sBranchSeed = (sBranchState + 93) % 128;
        return edc;
    }

    private static void loadSessionKey(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        sBranchSeed = (sBranchState + 109) % 128;
        // In jdom2 this returns the matching children as a list, so an absent element gives size 0
        // and is caught by the size check.
        List<Element> sessionKeyElements = xmlElement.getChildren("EncryptedSessionKey");
        if (sessionKeyElements == null) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedSessionKey is missing.");
        }
        if (sessionKeyElements.size() != 1) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedSessionKey is missing.");
        }
        Element el = sessionKeyElements.get(0);
        // Base64 text is trimmed first, so surrounding whitespace or newlines in the XML do not
        // break decoding. For example " AQID " decodes to bytes 1, 2, 3.
        edc.mEncryptedSessionKey = Base64.decode(el.getText().trim(), Base64.DEFAULT);
        // Padding is read before Certificate, so when both are missing Padding is the one
        // reported.
        loadRsaPadding(edc, el);
        loadCertificate(edc, el);
        sBranchSeed = (sBranchState + 41) % 128;
    }

    private static void loadCertificate(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        sBranchSeed = (sBranchState + 41) % 128;
        Attribute attr = xmlElement.getAttribute("Certificate");
        if (attr == null) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedSessionKey @Certificate is missing.");
        }
        // The certificate attribute is also Base64, trimmed the same way as the key text.
        edc.mEncryptionCertificate = Base64.decode(attr.getValue().trim(), Base64.DEFAULT);
        int next = sBranchState + 35;
        sBranchSeed = next % 128;
        if (next % 2 != 0) {
            return;
        }
        throw null;
    }

    private static void loadRsaPadding(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        int step = sBranchState + 39;
        sBranchSeed = step % 128;
        if (step % 2 != 0) {
            Attribute attr = xmlElement.getAttribute("Padding");
            if (attr == null) {
                throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedSessionKey @Padding is missing.");
            }
            // Stored as trimmed text without checking it against any list of values.
            edc.mRsaPadding = attr.getValue().trim();
            sBranchSeed = (sBranchState + 1) % 128;
            return;
        }
        xmlElement.getAttribute("Padding");
        throw null;
    }

    private static void loadEncryptedData(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        int step = sBranchState + 103;
        sBranchSeed = step % 128;
        if (step % 2 != 0) {
            // getChild returns the first matching child or null, so a second EncryptedData child
            // would be ignored.
            Element encryptedDataElement = xmlElement.getChild("EncryptedData");
            if (encryptedDataElement == null) {
                throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData is missing.");
            }
            // Decoding the text runs before any attribute check, so malformed Base64 fails with
            // Android's IllegalArgumentException rather than an ArgumentException.
            edc.mEncryptedData = Base64.decode(encryptedDataElement.getText().trim(), Base64.DEFAULT);
            // Attributes are read in this order: algorithm, key size, IV size, cipher size, cipher
            // mode, padding mode. The first one missing is the one reported.
            loadSymmetricAlgorithm(edc, encryptedDataElement);
            loadKeySize(edc, encryptedDataElement);
            loadIvSize(edc, encryptedDataElement);
            loadCipherSize(edc, encryptedDataElement);
            loadCipherMode(edc, encryptedDataElement);
            loadPaddingMode(edc, encryptedDataElement);
            sBranchSeed = (sBranchState + 25) % 128;
            return;
        }
        xmlElement.getChild("EncryptedData");
        throw null;
    }

    private static void loadSymmetricAlgorithm(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        int step = sBranchSeed + 67;
        sBranchState = step % 128;
        if (step % 2 == 0) {
            Attribute attr = xmlElement.getAttribute("SymmetricAlgorithm");
            if (attr == null) {
                throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData @SymmetricAlgorithm is missing.");
            }
            // Compared after trimming, and the comparison is case-sensitive.
            String value = attr.getValue().trim();
            // offset, length and mask for decodeString are computed at run time from these
            // platform calls, not stored in the class.
            int offset = ViewConfiguration.getTouchSlop() >> 8;
            int length = View.getDefaultSize(0, 0) + 3;
            char mask = (char) (ViewConfiguration.getFadingEdgeLength() >> 16);
            Object[] decoded = new Object[1];
            decodeString(offset, length, mask, decoded);
            // The decoded text is interned before the equals test. Any other attribute value is
            // rejected.
            if (!value.equals(((String) decoded[0]).intern())) {
                throw new ArgumentException(
                        "Parsing encrypted signature data file XML: EncryptedData @SymmetricAlgorithm is invalid (only AES is supported).");
            }
            edc.mSymmetricAlgorithm = new Object();
            int next = sBranchState + 23;
            sBranchSeed = next % 128;
            if (next % 2 != 0) {
                return;
            }
            throw null;
        }
        xmlElement.getAttribute("SymmetricAlgorithm");
        throw null;
    }

    private static void loadPaddingMode(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        sBranchSeed = (sBranchState + 23) % 128;
        Attribute attr = xmlElement.getAttribute("PaddingMode");
        if (attr == null) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData @PaddingMode is missing.");
        }
        // Kept as trimmed text, not validated.
        edc.mPaddingMode = attr.getValue().trim();
        sBranchSeed = (sBranchState + 121) % 128;
    }

    private static void loadCipherMode(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        int step = sBranchState + 3;
        sBranchSeed = step % 128;
        Attribute attr = xmlElement.getAttribute("CipherMode");
        if (step % 2 == 0) {
            int trap = 88 / 0;
        }
        if (attr == null) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData @CipherMode is missing.");
        }
        edc.mCipherMode = attr.getValue().trim();
        int next = sBranchSeed + 125;
        sBranchState = next % 128;
        if (next % 2 != 0) {
            int trap = 96 / 0;
        }
    }

    private static void loadCipherSize(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        sBranchSeed = (sBranchState + 125) % 128;
        Attribute attr = xmlElement.getAttribute("CipherSize");
        if (attr == null) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData @CipherSize is missing.");
        }
        // Integer.parseInt throws NumberFormatException, not ArgumentException, on non-numeric
        // text. For example " 128 " becomes 128 after trimming, but "128bit" throws.
        edc.mCipherSizeInBits = Integer.parseInt(attr.getValue().trim());
        sBranchState = (sBranchSeed + 11) % 128;
    }

    private static void loadIvSize(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        int step = sBranchSeed + 3;
        sBranchState = step % 128;
        Attribute attr = xmlElement.getAttribute("IvSize");
        if (step % 2 != 0) {
            int trap = 39 / 0;
        }
        if (attr == null) {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData @IvSize is missing.");
        }
        // Parsed as a plain integer; no range or sign check is made, so "-8" is accepted.
        edc.mIvSizeInBits = Integer.parseInt(attr.getValue().trim());
        int next = sBranchState + 107;
        sBranchSeed = next % 128;
        if (next % 2 == 0) {
            int trap = 66 / 0;
        }
    }

    private static void loadKeySize(EncryptedSignatureDataContainer edc, Element xmlElement) throws ArgumentException {
        sBranchSeed = (sBranchState + 81) % 128;
        Attribute attr = xmlElement.getAttribute("KeySize");
        if (attr != null) {
            // Same parsing rule as the other sizes. For example "256" stores 256 in
            // mKeySizeInBits.
            edc.mKeySizeInBits = Integer.parseInt(attr.getValue().trim());
            int next = sBranchSeed + 117;
            sBranchState = next % 128;
            if (next % 2 == 0) {
                return;
            }
            throw null;
        } else {
            throw new ArgumentException("Parsing encrypted signature data file XML: EncryptedData @KeySize is missing.");
        }
    }

    // XOR-decodes a slice of sEncodedChars and stores the result in result[0].
    private static void decodeString(int offset, int length, char mask, Object[] result) {
        String str;
        // The loop index is kept in the shared DecoderState.position, so decoding holds the lock
        // to stop concurrent callers from overwriting each other's index.
        synchronized (DecoderState.LOCK) {
            char[] chars = new char[length];
            DecoderState.position = 0;
            while (true) {
                int index = DecoderState.position;
                if (index >= length) {
                    break;
                }
                // Each source char is XORed with index times sKey and with mask, then cut to its
                // low 16 bits by the char cast. Index 0 therefore uses only the mask.
                chars[index] = (char) (int) (sEncodedChars[offset + index] ^ index * sKey ^ mask);
                index++;
                DecoderState.position = index;
            }
            str = new String(chars);
        }
        // The string is returned through result[0] because the method itself is void.
        result[0] = str;
    }
}
