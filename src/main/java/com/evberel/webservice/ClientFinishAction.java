/*
 * A ksoap2 value object with three properties, a client name, a close-app flag and a URL, that
 * ksoap2 reads and fills by index. The index order 0, 1, 2 must match across getProperty,
 * getPropertyInfo and setProperty. The names set in getPropertyInfo are the element names in the
 * SOAP message.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class ClientFinishAction implements KvmSerializable
{
    private String clientName;
    private boolean closeApp;
    private String url;

    public String getClientName()
    {
        return clientName;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public boolean isCloseApp()
    {
        return closeApp;
    }

    public void setCloseApp(boolean closeApp)
    {
        this.closeApp = closeApp;
    }

    /**
     * Gets the url.
     *
     * @return the url
     */
    public String getURL()
    {
        return this.url;
    }

    /**
     * Sets the url.
     *
     * @param url the new url
     */
    public void setURL(String url)
    {
        this.url = url;
    }

    @Override
    public Object getProperty(int propertyIndex)
    {
        switch (propertyIndex)
        {
            case 0:
                return this.clientName;
            case 1:
                return this.closeApp;
            case 2:
                return this.url;

            default:
                break;
        }
        // Indices outside 0 to 2 return null; getPropertyCount keeps ksoap2 within that range.
        return null;
    }

    @Override
    public int getPropertyCount()
    {
        return 3;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info)
    {
        switch (index)
        {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ClientName";
                break;
            case 1:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "CloseApp";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "URL";
                break;

            default:
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        switch (index)
        {
            case 0:
                // value must not be null, since its text is taken with toString.
                this.clientName = value.toString();
                break;
            case 1:
                // Parsed from the value's text, so only "true" in any letter case sets the flag,
                // and "1" or "yes" clear it.
                this.closeApp = Boolean.parseBoolean(value.toString());
                break;
            case 2:
                this.url = value.toString();
                break;

            default:
                break;
        }
    }
}
