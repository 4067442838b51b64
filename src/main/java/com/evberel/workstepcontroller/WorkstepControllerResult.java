/*
 * Turns a workstepControllerResult XML reply into a base result plus either the raw okInfo element
 * or an error ID and message. A string goes through FromXmlString, which parses it with
 * SAXBuilder, then FromXmlDoc, then FromXmlElement. Each parse sets only one of mOkInfo and
 * mErrorInfo, and the other stays null. An OutOfMemoryError surfaces as OutOfMemoryException and
 * every other failure as WebServiceWrongResultException.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.OutOfMemoryException;

import exceptions.WebServiceWrongResultException;

import java.io.Serializable;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WorkstepControllerResult implements Serializable
{
	public static final String XmlRootNode = "workstepControllerResult";
	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlNameErrorInfo = "errorInfo";
	public static final String XmlNameError = "error";
	public static final String XmlNameErrorMsg = "errorMsg";
	
	private static final long serialVersionUID = 8579640450525192734L;
	
	public BaseResult mBaseResult;
	public Element mOkInfo;
	public ErrorInfo mErrorInfo;
	
	public static WorkstepControllerResult FromXmlString(String wscXmlString) throws OutOfMemoryException, WebServiceWrongResultException
	{
		SAXBuilder saxBuilder = new SAXBuilder();
		// external entities are never loaded
		saxBuilder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Each external entity resolves to empty text, so its reference expands to
				// nothing.
				return new InputSource(new StringReader(""));
			}
		});
		
		try
		{
			StringReader stringReader = new StringReader(wscXmlString);
			Document canonicalDeviceInfoXml = saxBuilder.build(stringReader);
			return FromXmlDoc(canonicalDeviceInfoXml);
		}
		catch(OutOfMemoryError err)
		{
			err.printStackTrace();
			throw new OutOfMemoryException(err.getLocalizedMessage());
		}
		catch(Exception error)
		{
			error.printStackTrace();
			throw new WebServiceWrongResultException(error.getLocalizedMessage());
		}
	}

	public static WorkstepControllerResult FromXmlDoc(Document workstepControllerResultAsXmlDoc) throws JDOMException
	{
		Element workstepControllerResultAsXmlElement = workstepControllerResultAsXmlDoc.getRootElement();
		// A root that exists is passed on. The name check happens in FromXmlElement.
		if(workstepControllerResultAsXmlElement != null && workstepControllerResultAsXmlElement.isRootElement())
		{
			return FromXmlElement(workstepControllerResultAsXmlElement);    
		}
		else
		{
			throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
		}
	}

	public static WorkstepControllerResult FromXmlElement(Element workstepControllerResultAsXmlElement) throws IllegalArgumentException
	{
		WorkstepControllerResult workstepControllerResult = new WorkstepControllerResult();

		// check for root element
		if (!workstepControllerResultAsXmlElement.getName().equals(XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: Wrong Root Element found: " + workstepControllerResultAsXmlElement.getName());
		}
		else if (workstepControllerResultAsXmlElement.getChildren().isEmpty())
		{
			// check for child nodes
			throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: No child nodes");
		}

		try
		{
			// getChildTextTrim gives null when baseResult is absent, and valueOf then throws. That
			// lands in the catch below, as does a value that is not a BaseResult constant.
			workstepControllerResult.mBaseResult = BaseResult.valueOf(workstepControllerResultAsXmlElement.getChildTextTrim(XmlNameBaseResult));
			
			// Every value other than ok takes the error branch.
			if(workstepControllerResult.mBaseResult == BaseResult.ok)
			{
				// Null if okInfo is absent. The element stays attached to the parsed document.
				workstepControllerResult.mOkInfo = workstepControllerResultAsXmlElement.getChild(XmlNameOkInfo);
			}
			else
			{
				// A missing errorInfo node makes the next lines throw. A missing error or errorMsg
				// child only leaves that field null.
				Element errorInfoNode = workstepControllerResultAsXmlElement.getChild(XmlNameErrorInfo);
				workstepControllerResult.mErrorInfo = new ErrorInfo();
				workstepControllerResult.mErrorInfo.mErrorID = errorInfoNode.getChildTextTrim(XmlNameError);
				workstepControllerResult.mErrorInfo.mErrorMessage = errorInfoNode.getChildTextTrim(XmlNameErrorMsg);
			}
		}
		catch (Exception e)
		{
			// Hier wird die allgemeine Exception abgefangen, NullPointerException, falls child nicht vorhanden, oder ein unbekannter baseResult
			throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: baseResult incorrect.");
		}

		return workstepControllerResult;
	}

}
