package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * One document of an envelope workstep (Document element of EnvelopeInformation): its number
 * (DocRefNumber), name, page count, and whether it is enabled and optional.
 */
public class EnvelopeDocumentInformation implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "Document";

	private int mDocRefNumber;
	private String mDocumentName;
	private int mNumberOfPages;
	private boolean mEnabled;
	private boolean mOptionalDocument;

	public int getDocRefNumber() { return mDocRefNumber; }
	public String getDocumentName() { return mDocumentName; }
	public int getNumberOfPages() { return mNumberOfPages; }
	public boolean isEnabled() { return mEnabled; }
	public boolean isOptionalDocument() { return mOptionalDocument; }

	/** A page appended to the document on the client. */
	void addPage()
	{
		mNumberOfPages++;
	}

	/** Reads a Document element: attributes DocRefNumber, name, pages, enabled and optional (1/0). */
	public static EnvelopeDocumentInformation FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing envelope Document: Wrong Root Element found: " + element.getName());
		EnvelopeDocumentInformation info = new EnvelopeDocumentInformation();
		info.mDocRefNumber = Integer.parseInt(element.getAttributeValue("DocRefNumber"));
		info.mDocumentName = element.getAttributeValue("name");
		info.mNumberOfPages = Integer.parseInt(element.getAttributeValue("pages"));
		info.mEnabled = !"0".equals(element.getAttributeValue("enabled"));
		info.mOptionalDocument = "1".equals(element.getAttributeValue("optional"));
		return info;
	}
}
