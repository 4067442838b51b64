package com.evberel.workstepcontroller;

import org.jdom2.Element;

/**
 * The id the server gives an uploaded document (DocumentId element of the answer's okInfo).
 */
public class DocumentId
{
	public static final String XmlRootNode = "DocumentId";

	/** The id from a DocumentId element, or from the DocumentId child of the element given. */
	public static String FromXmlElement(Element element)
	{
		if (element.getName().equals(XmlRootNode))
			return element.getTextTrim();
		return element.getChildTextTrim(XmlRootNode);
	}
}
