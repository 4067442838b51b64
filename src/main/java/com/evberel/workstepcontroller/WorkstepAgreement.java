package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.jdom2.Element;

/**
 * The agreement the signer must accept before the workstep (WorkstepAgreement element): its text
 * in one or more languages (Agreement children with a language attribute).
 */
public class WorkstepAgreement implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "WorkstepAgreement";

	private final LinkedHashMap<String, String> mAgreements = new LinkedHashMap<String, String>();

	/** The text in this language, else the first one given, or null when there is none. */
	public String getAgreement(String language)
	{
		String text = mAgreements.get(language);
		if (text == null && !mAgreements.isEmpty())
			text = mAgreements.values().iterator().next();
		return text;
	}

	public static WorkstepAgreement FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing WorkstepAgreement: Wrong Root Element found: " + element.getName());
		WorkstepAgreement agreement = new WorkstepAgreement();
		for (Element text : element.getChildren("Agreement"))
			agreement.mAgreements.put(text.getAttributeValue("language"), text.getText());
		return agreement;
	}
}
