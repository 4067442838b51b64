/*
 * Pairs a WebServiceResult with the bytes of a page PNG; both are fixed in the constructor, there
 * are no setters, and the getter returns the stored array itself.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

public class RetrievePagePNGReturnTypeClass
{
	private byte[] pagePNGbytes;
	private WebServiceResult result;
	
	public RetrievePagePNGReturnTypeClass(WebServiceResult webServiceResult, byte[] pagePNGbytes)
	{
		this.result = webServiceResult;
		this.pagePNGbytes = pagePNGbytes;

	}
	
	public WebServiceResult getResult()
	{
		return this.result;
	}
	
	public byte[] getPagePNGbytes()
	{
		return this.pagePNGbytes;
	}
}
