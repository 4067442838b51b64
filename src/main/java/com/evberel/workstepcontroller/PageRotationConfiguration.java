package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * A page rotation sent with RotateWorkstepDocumentPages_v1: the clockwise angle, the document
 * (DocRefNumber), and either one page (mNumber, 1-based) or all pages (mNumber then holds the
 * document's page count).
 */
public class PageRotationConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "RotatePagesConfiguration";

	public int mClockwiseAngle;
	public int mDocRefNumber = 1;
	public boolean mAllPages;
	public int mNumber;

	/** One Page element (PageNumber, Rotation) per page rotated. */
	public Element toXml()
	{
		Element config = new Element(XmlRootNode);
		config.setAttribute("DocRefNumber", String.valueOf(mDocRefNumber));
		int first = mAllPages ? 1 : mNumber;
		int last = mNumber;
		for (int page = first; page <= last; page++)
		{
			Element pageElement = new Element("Page");
			pageElement.addContent(new Element("PageNumber").setText(String.valueOf(page)));
			pageElement.addContent(new Element("Rotation").setText(String.valueOf(mClockwiseAngle)));
			config.addContent(pageElement);
		}
		return config;
	}
}
