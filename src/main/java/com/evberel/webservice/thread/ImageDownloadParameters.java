/*
 * Holds the inputs for fetching a page image: the page number and document reference number, the
 * PDFDocument, the web service, an optional conversion configuration element, a workstep id, a
 * transaction info XML string, a BitmapReference and the graphics format used. It only stores
 * values. Each one is set separately after the empty constructor, and a TemplateDownloadParameters
 * object can carry one instance.
 */
package com.evberel.webservice.thread;

import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.webservice.WebService;

import org.jdom2.Element;

public class ImageDownloadParameters
{
	private int pagenumber;
	/**
	 * Starts at 1, the same default as in GetPDFFileWithIdChunk_v3_Parameters.
	 */
	private int docRefNumber = 1;
	/**
	 * pdfDocument, serverConvertpdf2jpgConfig and workstepId start as null, so readers must handle
	 * them being absent until they are set.
	 */
	private PDFDocument pdfDocument = null;
	private WebService webService;
	private Element serverConvertpdf2jpgConfig = null;
	private String workstepId = null;
	private String transactioninfoXMLString;
	private BitmapReference bitmapReference;
	private String usedGfxFormat;
	
	public ImageDownloadParameters() 
	{
		
	}
		
	public BitmapReference getBitmapReference() 
	{
		return bitmapReference;
	}
	
	public void setBitmapReference(BitmapReference bitmapReference) 
	{
		this.bitmapReference = bitmapReference;
	}
	
	public WebService getWebService()
	{
		return this.webService;
	}

	public void setWebService(WebService webService)
	{
		this.webService = webService;
	}
	
	public PDFDocument getPDFDocument()
	{
		return this.pdfDocument;
	}

	public void setPDFDocument(PDFDocument pdfDocument)
	{
		this.pdfDocument = pdfDocument;
	}

	public int getPagenumber()
	{
		return this.pagenumber;
	}

	/**
	 * The value is stored unchanged with no range check, so zero or negative page numbers pass
	 * through.
	 */
	public void setPagenumber(int pagenumberrequested)
	{
		this.pagenumber = pagenumberrequested;
	}	
	
	public int getDocRefNumber() {
		return docRefNumber;
	}

	public void setDocRefNumber(int docRefNumber) {
		this.docRefNumber = docRefNumber;
	}
	
	public String getUsedGfxFormat() 
	{
		return usedGfxFormat;
	}
	
	public void setUsedGfxFormat(String usedGfxFormat) 
	{
		this.usedGfxFormat = usedGfxFormat;
	}

	public String getWorkstepId() 
	{
		return workstepId;
	}

	public void setWorkstepId(String workstepId) 
	{
		this.workstepId = workstepId;
	}

	public Element getServerConvertpdf2jpgConfig() 
	{
		return serverConvertpdf2jpgConfig;
	}

	public void setServerConvertpdf2jpgConfig(Element serverConvertpdf2jpg) 
	{
		this.serverConvertpdf2jpgConfig = serverConvertpdf2jpg;
	}

    public String getTransactioninfoXMLString() 
    {
        return transactioninfoXMLString;
    }

    public void setTransactioninfoXMLString(String transactioninfoXMLString) 
    {
        this.transactioninfoXMLString = transactioninfoXMLString;
    }
}
