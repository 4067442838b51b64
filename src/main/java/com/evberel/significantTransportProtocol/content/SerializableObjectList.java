package com.evberel.significantTransportProtocol.content;

import java.util.ArrayList;

/**
 * An object that the transport protocol carries as a flat list of typed values: serializeTo
 * appends its values, deserializeFrom reads them back from the given index and returns the index
 * just past them.
 */
public abstract class SerializableObjectList
{
    public abstract void serializeTo(ArrayList<DataType> in);

    public abstract int deserializeFrom(ArrayList<DataType> in, int i);
}
