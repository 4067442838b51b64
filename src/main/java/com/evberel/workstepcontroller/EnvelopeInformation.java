/*
 * Lists the documents of an envelope in the order their Document elements appear, and gives their
 * page counts in that same order.
 */
package com.evberel.workstepcontroller;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The documents of an envelope workstep in DocRefNumber order (EnvelopeInformation element).
 */
public class EnvelopeInformation extends ArrayList<EnvelopeDocumentInformation>
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "EnvelopeInformation";

	/** The page count of each document, in order. */
	public ArrayList<Integer> getEnvelopePageCounts()
	{
		ArrayList<Integer> counts = new ArrayList<Integer>();
		for (EnvelopeDocumentInformation document : this)
			counts.add(document.getNumberOfPages());
		return counts;
	}

	public static EnvelopeInformation FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing EnvelopeInformation: Wrong Root Element found: " + element.getName());
		EnvelopeInformation info = new EnvelopeInformation();
		// Only Document children are read and others are skipped; an element with none yields an
		// empty list. Example: pages 3 and 5 give counts [3, 5].
		for (Element document : element.getChildren(EnvelopeDocumentInformation.XmlRootNode))
			info.add(EnvelopeDocumentInformation.FromXmlElement(document));
		return info;
	}
}
