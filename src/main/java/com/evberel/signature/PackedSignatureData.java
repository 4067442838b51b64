package com.evberel.signature;

/**
 * Signature packets packed into one Base64 string, with the packing method and the number of
 * packets the reader needs to unpack them (the "SignatureData" element's text and attributes).
 */
public class PackedSignatureData
{
    private int mPackingMethode;
    private int mNrOfPackets;
    private String mSignatureAsString;

    public int getPackingMethode()
    {
        return mPackingMethode;
    }

    public void setPackingMethode(int packingMethode)
    {
        mPackingMethode = packingMethode;
    }

    public int getNrOfPackets()
    {
        return mNrOfPackets;
    }

    public void setNrOfPackets(int nrOfPackets)
    {
        mNrOfPackets = nrOfPackets;
    }

    public String getSignatureAsString()
    {
        return mSignatureAsString;
    }

    public void setSignatureAsString(String signatureAsString)
    {
        mSignatureAsString = signatureAsString;
    }
}
