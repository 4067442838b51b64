/*
 * Holds a task id and a single user id, kept in an AdditionalInformation store under the key
 * userId, and wraps both under a requestInformationForSendTransactionCodeConfiguration root
 * element.
 */
package com.evberel.webservice;

import org.jdom2.Element;

public class RequestInformationForSendTransactionCodeConfiguration
{
	public static final String XmlRoot = "requestInformationForSendTransactionCodeConfiguration";

	private String taskId;
	private static final String taskIdKey = "TaskId";

	private AdditionalInformation additionalInformation;
	private final String userIdKey = "userId";

	public RequestInformationForSendTransactionCodeConfiguration (String taskId)
	{
		this.taskId = taskId;

		this.additionalInformation = new AdditionalInformation();
	}

	public String getTaskId ()
	{
		return this.taskId;
	}

	public String getUserId ()
	{
		if (this.additionalInformation != null) return this.additionalInformation.get(this.userIdKey);
		else return null;
	}

	public void setUserId (String userId)
	{
		if (this.additionalInformation != null) this.additionalInformation.put(this.userIdKey, userId);
	}

	/**
	 * Adds a TaskId child holding the raw task id, then the store's element; setUserId must run
	 * first for the user id to appear.
	 */
	public Element toJdomElement ()
	{
		Element element = new Element(XmlRoot);

		Element taskIdElement = new Element(taskIdKey);
		taskIdElement.addContent(this.taskId);
		element.addContent(taskIdElement);

		if (this.additionalInformation != null)
		{
			element.addContent(this.additionalInformation.toJdomElement());
		}

		return element;
	}
}
