package com.evberel.pdf;

/**
 * A signature field found in a PDF document: its position and name (as in SignatureField), and
 * whether it is required, whether it is already signed and the biometric data and certificate
 * information stored with the signature.
 */
public class ParsedSignatureField extends SignatureField
{
    public boolean mSigned;
    public boolean mIsRequired;
    public String mBioData;
    public String mBioDataCertificateInfo;
}
