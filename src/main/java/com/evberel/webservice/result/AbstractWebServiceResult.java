package com.evberel.webservice.result;

/**
 * The common base of every parsed web service answer handed from a task to its listener.
 */
public abstract class AbstractWebServiceResult
{
	/** Set by the answers that carry a request id. */
	protected String mRequestId;

	/**
	 * The id of the request that produced this answer, for answers that carry one; null for the
	 * others.
	 */
	public String getRequestId()
	{
		return mRequestId;
	}
}
