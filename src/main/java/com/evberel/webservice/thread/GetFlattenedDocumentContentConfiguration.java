/*
 * Holds three settings for a flattened-document request and turns them into a JDOM element:
 * whether to sign, a document reference number, and whether to combine the envelope's documents.
 * The one-argument constructor turns signing on and combining off. toJdomElement builds a fixed
 * root with three child elements in a fixed order, writing booleans as "1" or "0" and the number
 * as decimal text.
 */
package com.evberel.webservice.thread;

import com.evberel.pdf.exceptions.ArgumentNullException;

import org.jdom2.Element;

public class GetFlattenedDocumentContentConfiguration 
{
	private static final String rootElementName			   = "GetFlattenedDocumentContentConfiguration";
	private static final String signDocumentElement		   = "SignDocument";
	private static final String docRefNumberElement		   = "DocRefNumber";	
	private static final String combineDocumentsElement	   = "CombineDocuments";	
	
	private boolean signDocument;
	private int docRefNumber;
	private boolean combineEnvelopeDocuments;
		
	public boolean isSignDocument() 
	{
		return signDocument;
	}

	/**
	 * Example: passing 3 gives the same object as the three-argument constructor called with true,
	 * 3, false.
	 */
	public GetFlattenedDocumentContentConfiguration(int docRefNumber)
	{
		this(true, docRefNumber, false);
	}
	
	public GetFlattenedDocumentContentConfiguration(boolean signDocument, int docRefNumber, boolean combineEnvelopeDocuments) 
	{
		this.signDocument = signDocument;
		this.docRefNumber = docRefNumber;
		this.combineEnvelopeDocuments = combineEnvelopeDocuments;
	}
	
	public void setSignDocument(boolean signDocument) 
	{
		this.signDocument = signDocument;
	}
		
	public int getDocRefNumber() 
	{
		return docRefNumber;
	}

	public void setDocRefNumber(int docRefNumber) 
	{
		this.docRefNumber = docRefNumber;
	}

	public boolean isCombineEnvelopeDocuments() 
	{
		return combineEnvelopeDocuments;
	}

	public void setCombineEnvelopeDocuments(boolean combineEnvelopeDocuments) 
	{
		this.combineEnvelopeDocuments = combineEnvelopeDocuments;
	}
		
	public Element toJdomElement() throws ArgumentNullException
	{
		return GetFlattenedDocumentContentConfiguration.toJdomElement(this);
	}
	
	public static Element toJdomElement(GetFlattenedDocumentContentConfiguration getFlattenedDocumentContentConfig) throws ArgumentNullException
	{
		// A null argument throws ArgumentNullException instead of returning an empty element.
		if(getFlattenedDocumentContentConfig == null)
		{
			throw new ArgumentNullException("GetFlattenedDocumentContentConfiguration.toJdomElement() ... param was null!");
		}
		
		Element root 														= new Element(rootElementName);
		Element signDocumentConfigElement 								= new Element(signDocumentElement);
		Element docRefNumberConfigElement 								= new Element(docRefNumberElement);
		Element combineEnvelopeDocconfigResourceElement					= new Element(combineDocumentsElement);
		
		// Example: sign true, number 2, combine false gives SignDocument "1", DocRefNumber "2" and
		// CombineDocuments "0".
		signDocumentConfigElement.setText(getFlattenedDocumentContentConfig.isSignDocument() ? "1" : "0");
		docRefNumberConfigElement.setText(String.valueOf(getFlattenedDocumentContentConfig.getDocRefNumber()));
		combineEnvelopeDocconfigResourceElement.setText(getFlattenedDocumentContentConfig.isCombineEnvelopeDocuments() ? "1" : "0");
		
		// Children are appended in this order, so the output always lists SignDocument, then
		// DocRefNumber, then CombineDocuments.
		root.addContent(signDocumentConfigElement);
		root.addContent(docRefNumberConfigElement);
		root.addContent(combineEnvelopeDocconfigResourceElement);
		
		return root;
	}
}
