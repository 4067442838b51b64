package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceResult;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.result.AbstractWebServiceResult;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.jdom2.Element;
import org.repackage.ksoap2.serialization.SoapObject;

/**
 * The errorInfo part of a server answer: the error id (e.g. "ERROR_210001" or a WebServiceResult
 * name) and its message. Built from the answer's errorInfo element or SOAP object, from an
 * exception a task caught, or set field by field.
 */
public class ErrorInfo extends AbstractWebServiceResult implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlNameError = WorkstepControllerResult.XmlNameError;
	public static final String XmlNameErrorMsg = WorkstepControllerResult.XmlNameErrorMsg;

	public String mErrorID;
	public String mErrorMessage;

	public ErrorInfo()
	{
	}

	public ErrorInfo(String errorID, String errorMessage)
	{
		mErrorID = errorID;
		mErrorMessage = errorMessage;
	}

	/** Reads the error and errorMsg children of an errorInfo element. */
	public ErrorInfo(Element errorInfoElement)
	{
		if (errorInfoElement != null)
		{
			mErrorID = errorInfoElement.getChildTextTrim(XmlNameError);
			mErrorMessage = errorInfoElement.getChildTextTrim(XmlNameErrorMsg);
		}
	}

	/** Reads the error and errorMsg properties of an errorInfo SOAP object. */
	public ErrorInfo(SoapObject errorInfoObject)
	{
		if (errorInfoObject != null)
		{
			mErrorID = errorInfoObject.getPrimitivePropertySafelyAsString(XmlNameError);
			mErrorMessage = errorInfoObject.getPrimitivePropertySafelyAsString(XmlNameErrorMsg);
		}
	}

	/**
	 * An error from an exception caught in the named task: the id is the WebServiceResult the
	 * exception stands for (no connection, bad URL, network or generic web service error), the
	 * message names the task and the exception's message.
	 */
	public ErrorInfo(Throwable exception, String source)
	{
		WebServiceResult result;
		if (exception instanceof NoInternetException || exception instanceof UnknownHostException)
			result = WebServiceResult.NoInternetConnection;
		else if (exception instanceof MalformedURLException)
			result = WebServiceResult.MalformedURLError;
		else if (exception instanceof IOException)
			result = WebServiceResult.Network_Generic_Error;
		else
			result = WebServiceResult.WebService_Generic_Error;
		mErrorID = result.toString();
		mErrorMessage = source + ": " + (exception == null ? null : exception.getLocalizedMessage());
	}

	public String getErrorID()
	{
		return mErrorID;
	}

	public void setErrorID(String errorID)
	{
		mErrorID = errorID;
	}

	/** Same as setErrorID: the error element of the answer. */
	public void setError(String error)
	{
		mErrorID = error;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mErrorID);
		dest.writeString(mErrorMessage);
	}

	public static final Parcelable.Creator<ErrorInfo> CREATOR = new Parcelable.Creator<ErrorInfo>()
	{
		public ErrorInfo createFromParcel(Parcel in)
		{
			return new ErrorInfo(in.readString(), in.readString());
		}

		public ErrorInfo[] newArray(int size)
		{
			return new ErrorInfo[size];
		}
	};

	@Override
	public String toString()
	{
		return mErrorID + ": " + mErrorMessage;
	}
}
