/*
 * A list of document ID strings that ksoap2 serializes as one property per element, each written
 * as a string element named "string".
 */
package com.evberel.webservice;

import com.evberel.helper.SIGNificantLog;

import java.util.Hashtable;
import java.util.Vector;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class DocumentIDs extends Vector<String> implements KvmSerializable
{
	private static final long serialVersionUID = -1166006770093411055L;

	@Override
	public Object getProperty(int index)
	{
		return this.get(index);
	}
	
	@Override
	public int getPropertyCount()
	{
		return this.size();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable hashtable,
			PropertyInfo propertyInfo)
	{
		propertyInfo.name = "string";
		propertyInfo.type = PropertyInfo.STRING_CLASS;
	}

	@Override
	public void setProperty(int index, Object value)
	{
		SIGNificantLog.d("DocumentIDs, setProperty index: " + String.valueOf(index));
		// set replaces an existing entry, so the vector must already hold more than index entries.
		this.set(index, value.toString());
	}
}
