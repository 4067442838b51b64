/*
 * Gathers in one object what a template download needs: nested image and PDF chunk parameters, the
 * web service, the Template, an image-format element, lists of unsigned ad-hoc signature fields
 * and uncompleted ad-hoc picture fields, and the WebServiceCall to make. It only stores references
 * and builds or checks nothing, so each field stays null until its setter runs.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceCall;
import com.evberel.template.Template;
import com.evberel.webservice.WebService;

import java.util.ArrayList;

import org.jdom2.Element;

public class TemplateDownloadParameters
{
	private ImageDownloadParameters imageDownloadParameters;
	/**
	 * Typed as the PDF subclass, so the nested chunk parameters carry workstep and document
	 * reference values as well as the base byte range.
	 */
	private GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters;
	private WebService webService;
	private Template template;
	private Element imageFormat;
	/**
	 * Both field lists keep the caller's own ArrayList references, so later changes the caller
	 * makes to those lists show through here.
	 */
	private ArrayList<Element> unsignedAdhocSignFields;
	private ArrayList<Element> uncompletedAdhocPictureFields;
	/**
	 * Null until set, so a reader has to decide what to do when no call was chosen.
	 */
	private WebServiceCall webServiceToCall;
	
	// Constructors
	public TemplateDownloadParameters()
	{

	}
	
	public ImageDownloadParameters getImageDownloadParameters() 
	{
		return imageDownloadParameters;
	}
	
	public void setImageDownloadParameters(ImageDownloadParameters imageDownloadParameters) 
	{
		this.imageDownloadParameters = imageDownloadParameters;
	}
	
	public WebService getWebService()
	{
		return this.webService;
	}

	public void setWebService(WebService webService)
	{
		this.webService = webService;
	}

	public void setTemplate(Template template)
	{
		this.template = template;
	}

	public Template getTemplate()
	{
		return this.template;
	}

	public void setGetFileWithIdChunkParameters(GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters)
	{
		this.getFileWithIdChunkParameters = getFileWithIdChunkParameters;
	}

	public GetPDFFileWithIdChunk_v3_Parameters getGetFileWithIdChunkParameters()
	{
		return this.getFileWithIdChunkParameters;
	}
	
	public Element getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(Element imageFormat) {
		this.imageFormat = imageFormat;
	}

	public void setUnsignedAdhocSignFields(ArrayList<Element> unsignedAdhocSignFields)
	{
		this.unsignedAdhocSignFields = unsignedAdhocSignFields;
	}

	public ArrayList<Element> getUnsignedAdhocSignFields() {
		return this.unsignedAdhocSignFields;
	}
	
	public void setUncompletedAdhocPictureFields(ArrayList<Element> uncompletedAdhocPictureFields)
	{
		this.uncompletedAdhocPictureFields = uncompletedAdhocPictureFields;
	}
	
	public ArrayList<Element> getUncompletedAdhocPictureFields()
	{
		return this.uncompletedAdhocPictureFields;
	}
	
	public WebServiceCall getWebServiceToCall() {
		return webServiceToCall;
	}
	
	public void setWebServiceToCall(WebServiceCall webServiceToCall) {
		this.webServiceToCall = webServiceToCall;
	}
}
