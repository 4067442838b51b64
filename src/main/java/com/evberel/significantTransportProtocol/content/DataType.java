package com.evberel.significantTransportProtocol.content;

/**
 * One typed value of the transport protocol's value list.
 */
public abstract class DataType
{
    public abstract Object getValue();
}
