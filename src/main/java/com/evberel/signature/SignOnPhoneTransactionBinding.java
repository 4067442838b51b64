package com.evberel.signature;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ExpandableListView;

import com.runtime.cipher.CipherState;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneTransactionBinding implements Parcelable, IBinding, Serializable {
   
    private static final long serialVersionUID = -2063138392890153102L;

    static {
        initCipherKey();
    }

    public static final String XmlRoot = "TransactionBinding";

    private String mTransactionIdentifier;
    private static final String transactionIdentifierTag = "TransactionIdentifier";

    public SignOnPhoneTransactionBinding() {
    }

    public SignOnPhoneTransactionBinding(String transactionIdentifier) {
            mTransactionIdentifier = transactionIdentifier;
        }

    public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError {
        Document doc = new org.jdom2.Document(toElement());
        return doc;
    }

    public Element toElement() throws ParserConfigurationException, FactoryConfigurationError {
                Element elem = new org.jdom2.Element("TransactionBinding");
                float length = PointF.length(0.0F, 0.0F);
                int rotation = 6 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);
                int count = TextUtils.getOffsetBefore("", 0) + 7;
                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                int shift = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 176;
                Object[] result = new Object[1];
                decodeString(false, "\ufff7\u0004\u0005\ufffb\u0001\0\b", rotation, count, shift, result);
                elem.setAttribute(((String) result[0]).intern(), "1.0");
                if(mTransactionIdentifier != null && mTransactionIdentifier.length() > 0) {
                        Element elem2 = new Element(transactionIdentifierTag);
                        elem2.setText(mTransactionIdentifier);
                        elem.addContent(elem2);
                    }
                return elem;
            }

    public static SignOnPhoneTransactionBinding FromXmlElement(Element elem) throws IllegalArgumentException, NullPointerException {
                SignOnPhoneTransactionBinding transactionBinding = new SignOnPhoneTransactionBinding();
                transactionBinding.mTransactionIdentifier = elem.getChildTextTrim(transactionIdentifierTag);
                return transactionBinding;
            }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTransactionIdentifier);
    }

    public static final Parcelable.Creator<SignOnPhoneTransactionBinding> CREATOR = new Parcelable.Creator<SignOnPhoneTransactionBinding>() {

        public SignOnPhoneTransactionBinding createFromParcel(Parcel inParcel) {
            return new SignOnPhoneTransactionBinding(inParcel);
        }

        public SignOnPhoneTransactionBinding[] newArray(int size) {
            return new SignOnPhoneTransactionBinding[size];
        }
    };

    public SignOnPhoneTransactionBinding(Parcel inParcel) {
        mTransactionIdentifier = inParcel.readString();
    }

    private static int cipherKey;

    // Shifts each char by (shift - cipherKey), rotates the result left by rotation and optionally reverses it
    private static void decodeString(boolean reverse, String cipherText, int rotation, int length, int shift, Object[] result) {

        char[] cipherChars = cipherText != null ? cipherText.toCharArray() : null;
        String decoded;

        synchronized (CipherState.lock) {
            char[] cipherCharArr = new char[length];
            CipherState.index = 0;

            while (CipherState.index < length) {
                CipherState.current = cipherChars[CipherState.index];
                cipherCharArr[CipherState.index] = (char) (CipherState.current + shift);
                cipherCharArr[CipherState.index] -= cipherKey;

                CipherState.index++;
            }

            if (rotation > 0) {
                CipherState.offset = rotation;
                char[] cipherCopy = new char[length];
                System.arraycopy(cipherCharArr, 0, cipherCopy, 0, length);

                System.arraycopy(cipherCopy, 0, cipherCharArr, length - CipherState.offset, CipherState.offset);
                System.arraycopy(cipherCopy, CipherState.offset, cipherCharArr, 0, length - CipherState.offset);
            }

            if (reverse) {
                char[] reversedCharArr = new char[length];
                CipherState.index = 0;
                while (CipherState.index < length) {
                    reversedCharArr[CipherState.index] = cipherCharArr[length - CipherState.index - 1];
                    CipherState.index++;
                }
                cipherCharArr = reversedCharArr;
            }

            decoded = new String(cipherCharArr);
        }
        result[0] = decoded;
    }

    static void initCipherKey() {
        cipherKey = 65;
    }

}
