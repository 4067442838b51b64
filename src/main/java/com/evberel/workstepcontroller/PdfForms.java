/*
 * Turns a pdfForms element into an ordered list of PdfFormsGroup objects, one for each direct
 * pdfFormsGroup child, finds a group by its id, and deep-copies the whole set. FromXmlElement
 * checks the root name and hands each child to PdfFormsGroup.FromXmlElement, whose checked
 * exceptions pass straight up. getDeepCopy builds a new group for each one, so the fields in the
 * copy point at the copied group.
 */
package com.evberel.workstepcontroller;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The form fields of a workstep (pdfForms element), as groups that are filled in and sent
 * together.
 */
public class PdfForms implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "pdfForms";

	private ArrayList<PdfFormsGroup> mPdfFormsGroups = new ArrayList<PdfFormsGroup>();

	public ArrayList<PdfFormsGroup> getPdfFormsGroups()
	{
		return mPdfFormsGroups;
	}

	public void setPdfFormsGroups(ArrayList<PdfFormsGroup> pdfFormsGroups)
	{
		// The given list becomes the held list itself, so later changes the caller makes to it
		// show here.
		mPdfFormsGroups = pdfFormsGroups;
	}

	/** The group with this id, or null. */
	public PdfFormsGroup getPdfFormsGroupById(String id)
	{
		for (PdfFormsGroup group : mPdfFormsGroups)
		{
			// A group with a null id never matches, so a null id finds nothing, and when ids
			// repeat the first group in list order wins.
			if (group.getId() != null && group.getId().equals(id))
				return group;
		}
		return null;
	}

	public static PdfForms FromXmlElement(Element pdfFormsElement)
			throws InvalidWorkstepinformationException, UnsupportedWorkstepinformationException
	{
		// A wrong element name throws an unchecked IllegalArgumentException, not one of the
		// declared workstep exceptions.
		if (!pdfFormsElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing pdfForms: Wrong Root Element found: " + pdfFormsElement.getName());
		PdfForms pdfForms = new PdfForms();
		// Children with any other name are skipped.
		for (Element groupElement : pdfFormsElement.getChildren(PdfFormsGroup.XmlRootNode))
			pdfForms.mPdfFormsGroups.add(PdfFormsGroup.FromXmlElement(groupElement));
		return pdfForms;
	}

	public PdfForms getDeepCopy()
	{
		PdfForms copy = new PdfForms();
		for (PdfFormsGroup group : mPdfFormsGroups)
			copy.mPdfFormsGroups.add(group.getDeepCopy());
		return copy;
	}
}
