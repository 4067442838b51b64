/*
 * Holds an error code and its message, filled either directly or from a SOAP object's "error" and
 * "errorMsg" properties. It exposes both as two KSOAP2 serializable properties: index 0 is the
 * code and index 1 is the message. The names reported for serialization ("Error", "ErrorMessage")
 * differ from the names read in the SOAP constructor.
 */
package com.evberel.webservice.result;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ErrorResult extends AbstractWebServiceResult implements KvmSerializable
{

    private String error;
    private String errorMessage;

    public ErrorResult(String error, String errorMessage)
    {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public ErrorResult(SoapObject soapObject)
    {
        // These property names differ from the ones getPropertyInfo reports, so output written
        // from this object does not use the names it was parsed from.
        error = soapObject.getPropertySafelyAsString("error");
        errorMessage = soapObject.getPropertySafelyAsString("errorMsg");
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public Object getProperty(int index)
    {
        switch (index)
        {
            case 0:
                return this.error;
            case 1:
                return this.errorMessage;
            // Indexes outside 0 and 1 yield null, matching getPropertyCount.
            default:
                return null;
        }
    }

    @Override
    public int getPropertyCount()
    {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info)
    {
        // No namespace is set here, so info keeps whatever namespace it already holds.
        switch (index)
        {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "Error";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ErrorMessage";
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
                // A null value throws NullPointerException, and a value of any other type is
                // stored as its toString text.
                this.error = value.toString();
                break;
            case 1:
                this.errorMessage = value.toString();
                break;
            default:
                break;
        }
    }
}
