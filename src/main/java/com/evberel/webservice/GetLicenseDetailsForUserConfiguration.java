/*
 * Builds the request XML for a license-details lookup: a GetLicenseDetailsForUser_v1 root holding
 * one email element with the given address, turned into a string by XmlHandling.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class GetLicenseDetailsForUserConfiguration
{
	public static final String XmlRootNode = "GetLicenseDetailsForUser_v1";
	public static final String XmlNameEmail = "email";

	private String email;

	public GetLicenseDetailsForUserConfiguration(String email)
	{
		this.email = email;
	}

	private Element toXmlElement()
	{
		Element rootElement = new Element(XmlRootNode);
		Element elEmail = new Element(XmlNameEmail);
		elEmail.setText(this.email);
		rootElement.addContent(elEmail);

		return rootElement;
	}

	public String toXMLString()
	{
		return XmlHandling.elementToString(this.toXmlElement());
	}
}
