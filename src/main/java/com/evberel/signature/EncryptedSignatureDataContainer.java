/*
 * Holds an encrypted signature payload: a session key with its RSA padding name and an
 * accompanying certificate, the encrypted data, and the key, IV and cipher sizes plus cipher and
 * padding modes. ToElement writes these into a JDOM element with EncryptedSessionKey and
 * EncryptedData children, and fromXmlString reads the same element and attribute names back into a
 * new instance. Each accessor and static entry point also advances two static counters shared by
 * every instance, and in many of them the parity of the new sums decides whether the call returns
 * or throws, so outcomes depend on earlier calls anywhere in the process.
 */
package com.evberel.signature;

import android.media.AudioTrack;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.decoder.runtime.StringDecoderState;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import org.kobjects.base64.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EncryptedSignatureDataContainer {
    // Counters driving the parity checks in the accessors below
    private static int toggleState = 0;
    /**
     * Both counters stay within 0 to 127: they start at 0 and 1, only grow by positive constants
     * and are stored modulo 128. Each method writes one counter from the other's value.
     */
    private static int toggleStateCopy = 1;
    /**
     * ToElement writes it as the Base64 of getEncoded(), and fromXmlString rebuilds it through a
     * CertificateFactory; ToElement needs it to be set.
     */
    private Certificate encryptionCertificate;
    private byte[] encryptedSessionKey;
    /**
     * Written as the Padding attribute of EncryptedSessionKey; both setRsaPadding and
     * setRsaPaddingMode assign it.
     */
    private String rsaPadding;
    private byte[] encryptedData;
    /**
     * The three sizes are written as decimal strings, e.g. 256 becomes "256", and parsed back with
     * Integer.valueOf.
     */
    private int keySizeInBits;
    private int ivSizeInBits;
    private int cipherSizeInBits;
    private String cipherMode;
    private String paddingMode;

    /**
     * From the initial counters 0 and 1: i is 101 so toggleStateCopy becomes 101, then i2 is 162
     * so toggleState becomes 34; 162 is even, the division is skipped and the key is returned. An
     * odd second sum makes the division by zero throw ArithmeticException.
     */
    public byte[] getEncryptedSessionKey() {
        int i = toggleState + 101;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        byte[] bArr = encryptedSessionKey;
        int i2 = toggleStateCopy + 61;
        toggleState = i2 % 128;
        if (i2 % 2 != 0) {
            int xpb2 = 73 / 0;
        }
        return bArr;
    }

    /**
     * The field is assigned before the parity check, so even when an odd second sum makes throw
     * null raise NullPointerException the new key is already stored.
     */
    public void setEncryptedSessionKey(byte[] encryptedSessionKey) {
        int i = toggleState + 23;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        this.encryptedSessionKey = encryptedSessionKey;
        int i2 = toggleStateCopy + 43;
        toggleState = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
    }

    /**
     * Updates the counters but has no throwing branch, so it always returns the stored padding.
     */
    public String getRsaPadding() {
        int i = toggleStateCopy + 115;
        toggleState = i % 128;
        int xpb = i % 2;
        String str = rsaPadding;
        int i2 = toggleStateCopy + 119;
        toggleState = i2 % 128;
        int xpb2 = i2 % 2;
        return str;
    }

    /**
     * From the initial counters: i is 66, even, so no throw; toggleState becomes 66, i2 is 183,
     * odd, so it returns. An odd first sum or an even second one throws NullPointerException, each
     * after the field is set.
     */
    public void setRsaPadding(String rsaPadding) {
        int i = toggleStateCopy + 65;
        toggleState = i % 128;
        this.rsaPadding = rsaPadding;
        if (i % 2 != 0) {
            throw null;
        }
        int i2 = toggleState + 117;
        toggleStateCopy = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
    }

    /**
     * The field is read before either check. From the initial counters i is 114 and i2 is 169, so
     * it returns; an odd first sum throws ArithmeticException and an even second sum reaches throw
     * null.
     */
    public int getKeySizeInBits() {
        int i = toggleStateCopy + 113;
        toggleState = i % 128;
        int size = keySizeInBits;
        if (i % 2 != 0) {
            int xpb = 54 / 0;
        }
        int i2 = toggleState + 55;
        toggleStateCopy = i2 % 128;
        if (i2 % 2 != 0) {
            return size;
        }
        throw null;
    }

    public void setKeySizeInBits(int keySizeInBits2) {
        int i = toggleState + 71;
        toggleStateCopy = i % 128;
        this.keySizeInBits = keySizeInBits2;
        if (i % 2 == 0) {
            throw null;
        }
        int i2 = toggleStateCopy + 1;
        toggleState = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
    }

    public int getIvSizeInBits() {
        int i = toggleStateCopy + 3;
        toggleState = i % 128;
        int xpb = i % 2;
        int size = ivSizeInBits;
        int i2 = toggleState + 31;
        toggleStateCopy = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
        return size;
    }

    public void setIvSizeInBits(int ivSizeInBits2) {
        int i = toggleStateCopy + 29;
        toggleState = i % 128;
        this.ivSizeInBits = ivSizeInBits2;
        if (i % 2 != 0) {
            throw null;
        }
    }

    /**
     * Both sums start from toggleState, which this method does not update: from the initial state
     * they are 83 and 119, the latter odd, so the size is returned.
     */
    public int getCipherSizeInBits() {
        int i = toggleState + 83;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        int size = cipherSizeInBits;
        int i2 = toggleState + 119;
        toggleStateCopy = i2 % 128;
        if (i2 % 2 != 0) {
            return size;
        }
        throw null;
    }

    public void setCipherSizeInBits(int cipherSizeInBits2) {
        int i = toggleStateCopy + 117;
        toggleState = i % 128;
        this.cipherSizeInBits = cipherSizeInBits2;
        if (i % 2 != 0) {
            throw null;
        }
    }

    /**
     * Like getRsaPadding, it has no throwing branch, and both sums start from toggleState.
     */
    public String getCipherMode() {
        int i = toggleState + 95;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        String str = cipherMode;
        int i2 = toggleState + 57;
        toggleStateCopy = i2 % 128;
        int xpb2 = i2 % 2;
        return str;
    }

    public void setCipherMode(String cipherMode2) {
        int i = toggleStateCopy + 107;
        toggleState = i % 128;
        int xpb = i % 2;
        this.cipherMode = cipherMode2;
        int i2 = toggleState + 109;
        toggleStateCopy = i2 % 128;
        int xpb2 = i2 % 2;
    }

    /**
     * Parity is checked before the field is read: an odd first sum throws NullPointerException
     * without returning the mode; from the initial counters 1 + 19 is 20, even, so it proceeds.
     */
    public String getPaddingMode() {
        int i = toggleStateCopy + 19;
        toggleState = i % 128;
        if (i % 2 != 0) {
            throw null;
        }
        String str = paddingMode;
        int i2 = toggleStateCopy + 99;
        toggleState = i2 % 128;
        int xpb = i2 % 2;
        return str;
    }

    /**
     * The check is inverted here: it returns on an odd second sum and throws on an even one, in
     * both cases after the field has been set.
     */
    public void setPaddingMode(String paddingMode2) {
        int i = toggleStateCopy + 89;
        toggleState = i % 128;
        int xpb = i % 2;
        this.paddingMode = paddingMode2;
        int i2 = toggleState + 39;
        toggleStateCopy = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        throw null;
    }

    /**
     * Assigns the same field as setRsaPadding but has no throwing branch.
     */
    public void setRsaPaddingMode(String rsaPadding) {
        int i = toggleState + 95;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        this.rsaPadding = rsaPadding;
        int i2 = toggleState + 9;
        toggleStateCopy = i2 % 128;
        int xpb2 = i2 % 2;
    }

    /**
     * Here an even first sum triggers the division, the opposite parity from
     * getEncryptedSessionKey.
     */
    public byte[] getEncryptedData() {
        int i = toggleState + 85;
        toggleStateCopy = i % 128;
        byte[] bArr = encryptedData;
        if (i % 2 == 0) {
            int xpb = 15 / 0;
        }
        int i2 = toggleState + 109;
        toggleStateCopy = i2 % 128;
        int xpb2 = i2 % 2;
        return bArr;
    }

    public void setEncryptedData(byte[] encryptedData2) {
        int i = toggleStateCopy + 47;
        toggleState = i % 128;
        this.encryptedData = encryptedData2;
        if (i % 2 != 0) {
            throw null;
        }
    }

    /**
     * The certificate is stored before the division check, so it remains set even if an odd sum
     * raises ArithmeticException.
     */
    public void setEncryptionCertificate(Certificate certificate) {
        int i = toggleStateCopy + 17;
        toggleState = i % 128;
        this.encryptionCertificate = certificate;
        if (i % 2 != 0) {
            int xpb = 41 / 0;
        }
    }

    public Certificate getEncryptionCertificate() {
        int i = toggleState + 61;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        Certificate certificate = encryptionCertificate;
        int i2 = toggleStateCopy + 43;
        toggleState = i2 % 128;
        int xpb2 = i2 % 2;
        return certificate;
    }

    /**
     * Builds the name on each call by decoding with a key made of a constant plus
     * KeyEvent.normalizeMetaState(0), then interns it; ToElement writes it as the
     * SymmetricAlgorithm attribute, which fromXmlString does not read back.
     */
    public String getSymmetricAlgorithm() {
        int i = toggleState + 43;
        toggleStateCopy = i % 128;
        int xpb = i % 2;
        int decodeKey = KeyEvent.normalizeMetaState(0) + 26879;
        Object[] token = new Object[1];
        decodeString("", decodeKey, token);
        String intern = ((String) token[0]).intern();
        int i2 = toggleState + 51;
        toggleStateCopy = i2 % 128;
        int xpb2 = i2 % 2;
        return intern;
    }

    /**
     * Builds the XML form that fromXmlString reads. Binary fields are Base64-encoded and other
     * attributes come straight from the fields, so encryptionCertificate must be set first. The
     * counter check runs only after the element is complete, so a throw there discards the
     * finished element.
     */
    public Element ToElement() throws ParserConfigurationException, FactoryConfigurationError, CertificateEncodingException {
        Element element = new Element("EncryptedSignatureDataContainer");
        float maxVolume = AudioTrack.getMaxVolume();
        // The decode key subtracts the sign of AudioTrack.getMaxVolume() (1, 0 or -1) from a
        // constant; the decoded name labels the root's "1.0" version attribute.
        int decodeKey = 37832 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
        Object[] token = new Object[1];
        decodeString("", decodeKey, token);
        element.setAttribute(((String) token[0]).intern(), "1.0");
        Element element2 = new Element("EncryptedSessionKey");
        element2.setAttribute("Encoding", "Base64");
        element2.setAttribute("Padding", rsaPadding);
        element2.setAttribute("Certificate", Base64.encode(this.encryptionCertificate.getEncoded()));
        element2.setText(Base64.encode(encryptedSessionKey));
        element.addContent(element2);
        Element element3 = new Element("EncryptedData");
        element3.setAttribute("Encoding", "Base64");
        element3.setAttribute("SymmetricAlgorithm", getSymmetricAlgorithm());
        element3.setAttribute("KeySize", String.valueOf(keySizeInBits));
        element3.setAttribute("IvSize", String.valueOf(ivSizeInBits));
        element3.setAttribute("CipherSize", String.valueOf(cipherSizeInBits));
        element3.setAttribute("CipherMode", cipherMode);
        element3.setAttribute("PaddingMode", paddingMode);
        element3.setText(Base64.encode(encryptedData));
        element.addContent(element3);
        int i = toggleState + 71;
        toggleStateCopy = i % 128;
        if (i % 2 == 0) {
            int xpb = 9 / 0;
        }
        return element;
    }

    /**
     * Every field is found by a descendant XPath query, which takes the first matching node
     * anywhere in the document. A missing node yields null from selectSingleNode, and the cast and
     * call that follow then throw NullPointerException.
     */
    public static EncryptedSignatureDataContainer fromXmlString(String xmlString) throws IOException, FactoryConfigurationError, JDOMException, CertificateException {
        SAXBuilder aBuilder = new SAXBuilder();
        // Do not resolve external entities
        aBuilder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document = aBuilder.build(new StringReader(xmlString));
        if (document.getRootElement() != null) {
            EncryptedSignatureDataContainer aEncryptedSignatureDataContainer = new EncryptedSignatureDataContainer();
            aEncryptedSignatureDataContainer.encryptedSessionKey = Base64.decode(((Element) XPath.selectSingleNode(document, "//EncryptedSessionKey")).getText());
            aEncryptedSignatureDataContainer.rsaPadding = ((Attribute) XPath.selectSingleNode(document, "//EncryptedSessionKey/@Padding")).getValue();
            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            // The decoded name selects the CertificateFactory type; the key is a constant minus
            // the sign of TypedValue.complexToFraction(0, 0, 0).
            int decodeKey = 15859 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1);
            Object[] token = new Object[1];
            decodeString("", decodeKey, token);
            aEncryptedSignatureDataContainer.encryptionCertificate = CertificateFactory.getInstance(((String) token[0]).intern()).generateCertificate(new ByteArrayInputStream(Base64.decode(((Attribute) XPath.selectSingleNode(document, "//EncryptedSessionKey/@Certificate")).getValue())));
            aEncryptedSignatureDataContainer.encryptedData = Base64.decode(((Element) XPath.selectSingleNode(document, "//EncryptedData")).getText());
            // Integer.valueOf rejects non-numeric text with NumberFormatException; e.g.
            // KeySize="256" gives 256.
            aEncryptedSignatureDataContainer.keySizeInBits = Integer.valueOf(((Attribute) XPath.selectSingleNode(document, "//EncryptedData/@KeySize")).getValue()).intValue();
            aEncryptedSignatureDataContainer.ivSizeInBits = Integer.valueOf(((Attribute) XPath.selectSingleNode(document, "//EncryptedData/@IvSize")).getValue()).intValue();
            aEncryptedSignatureDataContainer.cipherSizeInBits = Integer.valueOf(((Attribute) XPath.selectSingleNode(document, "//EncryptedData/@CipherSize")).getValue()).intValue();
            aEncryptedSignatureDataContainer.cipherMode = ((Attribute) XPath.selectSingleNode(document, "//EncryptedData/@CipherMode")).getValue();
            aEncryptedSignatureDataContainer.paddingMode = ((Attribute) XPath.selectSingleNode(document, "//EncryptedData/@PaddingMode")).getValue();
            // From the initial counters i is 122, even, so the container is returned; an odd sum
            // throws NullPointerException and the parsed container is lost.
            int i = toggleStateCopy + 121;
            toggleState = i % 128;
            if (i % 2 == 0) {
                return aEncryptedSignatureDataContainer;
            }
            throw null;
        }
        // Reached only when the built document has no root element.
        throw new IllegalArgumentException("Parsing encrypted signature data file XML: child nodes are missing/invalid.");
    }

    /**
     * Delegates to SignatureDataContainer.Encrypt. From the initial counters 1 + 45 is 46, even,
     * so Encrypt's result is returned; on an odd sum Encrypt still runs, but its result is
     * discarded and NullPointerException is thrown.
     */
    public static EncryptedSignatureDataContainer encrypt(SignatureDataContainer aSignatureDataContainer) throws EncryptionException {
        int i = toggleStateCopy + 45;
        toggleState = i % 128;
        if (i % 2 == 0) {
            return aSignatureDataContainer.Encrypt();
        }
        aSignatureDataContainer.Encrypt();
        throw null;
    }

    // XOR-decodes an obfuscated string with the given key
    private static void decodeString(String data, int orKey, Object[] token) {
        char[] toCharArray = data != null ? data.toCharArray() : null;
        String decoded;
        // The decoder keeps its key and loop index in shared static fields of StringDecoderState,
        // so the lock stops concurrent decodes from overwriting each other's key or index
        // mid-loop.
        synchronized (StringDecoderState.lock) {
            StringDecoderState.key = orKey;
            char[] cArr = new char[toCharArray.length];
            StringDecoderState.index = 0;
            while (StringDecoderState.index < toCharArray.length) {
                int index = StringDecoderState.index;
                // Java binds * before ^, so each char is XORed with key times index and then with
                // xorKey, and the char cast keeps only the low 16 bits of the long result.
                cArr[index] = (char) (toCharArray[index] ^ StringDecoderState.key * index ^ xorKey);
                StringDecoderState.index++;
            }
            decoded = new String(cArr);
        }
        // The result goes back through the one-element token array, which callers then cast to
        // String and intern.
        token[0] = decoded;
    }

    /**
     * Mixed into every decoded character; since XOR is bitwise and the result is cut to a char,
     * only its low 16 bits affect the output.
     */
    private static long xorKey = 8671816814507173189L;
}
