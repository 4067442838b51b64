/*
 * A serializable key/value pair usable as a Map.Entry, with custom equality, hashing, text form
 * and serialization of its two fields.
 */
package com.evberel.pdf.signature;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class SIGNificantDataPair<K extends Serializable, V extends Serializable> implements Serializable, Map.Entry<K, V>
{
	private static final long serialVersionUID = -1140820482186010753L;

	private K mKey;
	private V mValue;

	public SIGNificantDataPair(K key, V value)
	{
		mKey = key;
		mValue = value;
	}

	@Override
	public K getKey()
	{
		return mKey;
	}

	/**
	 * Both setters return the value just stored.
	 */
	public K setKey(K k)
	{
		mKey = k;
		return mKey;
	}

	@Override
	public V getValue()
	{
		return mValue;
	}

	@Override
	public V setValue(V v)
	{
		mValue = v;
		return mValue;
	}

	@Override
	public boolean equals(Object o)
	{
		try
		{
			SIGNificantDataPair p = (SIGNificantDataPair)o;
			// A null key or value on either side makes the result false, even when comparing an
			// object with itself, and classes must match exactly.
			boolean keysEqual = p.mKey != null && mKey != null && p.mKey.getClass() == mKey.getClass() && p.mKey.equals(mKey);
			boolean valuesEqual = p.mValue != null && mValue != null && p.mValue.getClass() == mValue.getClass() && p.mValue.equals(mValue);
			return keysEqual && valuesEqual;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A non-pair argument fails the cast and falls back to identity; null passes the cast,
			// throws on p.mKey and ends here as false.
			return super.equals(o);
		}
	}

	@Override
	public int hashCode()
	{
		// Nulls hash as 0, so a pair whose key equals its value hashes to 0.
		return (mKey != null ? mKey.hashCode() : 0) ^ (mValue != null ? mValue.hashCode() : 0);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("SIGNificantDataPair<");
		sb.append(mKey != null ? mKey.getClass().toString() : "?");
		sb.append(", ");
		sb.append(mValue != null ? mValue.getClass().toString() : "?");
		sb.append("> ... Key: ");
		sb.append(mKey != null ? mKey.toString() : "null");
		sb.append(" | Value: ");
		sb.append(mValue != null ? mValue.toString() : "null");
		return sb.toString();
	}

	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		// Must read in the same order writeObject writes: key, then value.
		mKey = (K)inputStream.readObject();
		mValue = (V)inputStream.readObject();
	}

	private void writeObject(ObjectOutputStream outputStream) throws IOException
	{
		outputStream.writeObject(mKey);
		outputStream.writeObject(mValue);
	}
}
