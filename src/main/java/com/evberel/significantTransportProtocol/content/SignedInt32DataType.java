package com.evberel.significantTransportProtocol.content;

/**
 * A signed 32 bit integer value of the transport protocol's value list.
 */
public class SignedInt32DataType extends DataType
{
    private final int mValue;

    public SignedInt32DataType(int value)
    {
        mValue = value;
    }

    @Override
    public Object getValue()
    {
        return Integer.valueOf(mValue);
    }
}
