/*
 * A ksoap2 holder for a single string result at index 0, whose element name comes from the
 * caller's property map.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class GenericWorkstep_v1Response implements KvmSerializable
{
	private String m_s_GenericWorkstepResult;

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return m_s_GenericWorkstepResult;
		default:
			break;
		}

		return null;
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			this.m_s_GenericWorkstepResult = value.toString();
			break;
		default:
			break;
		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable map, PropertyInfo info)
	{
		// The name is taken from the map's "name" entry; with a null map or any other index the
		// info is left unchanged.
		if (index == 0 && map != null)
		{
			info.name = (String) map.get("name");
			info.type = PropertyInfo.STRING_CLASS;
		}
	}

	public String getGenericWorkstepResult()
	{
		return m_s_GenericWorkstepResult;
	}

	public void setGenericWorkstepResult(String s_GenericWorkstepResult)
	{
		this.m_s_GenericWorkstepResult = s_GenericWorkstepResult;
	}

	@Override
	public int getPropertyCount()
	{
		return 1;
	}
}
