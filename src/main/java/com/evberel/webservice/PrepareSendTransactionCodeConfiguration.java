/*
 * Holds a task id and five string values (user id, device id, OTP id, OTP device type, phone
 * number) and turns them into a JDOM element. The task id is a plain field, while the five values
 * live in one AdditionalInformation store under fixed keys, written by the setters and read by the
 * getters. toJdomElement reads the store when it is called, so it reflects whatever was set before
 * then.
 */
package com.evberel.webservice;

import org.jdom2.Element;

public class PrepareSendTransactionCodeConfiguration
{
	public static final String XmlRoot = "prepareSendTransactionCodeConfiguration";

	private String taskId;
	/**
	 * Name of the XML element that carries taskId; the keys below are entry names inside
	 * additionalInformation, not element names of this class.
	 */
	private static final String taskIdKey = "TaskId";

	/**
	 * The constructor always creates this store, so after construction the null guards in the
	 * accessors pass.
	 */
	private AdditionalInformation additionalInformation;
	private final String userIdKey = "userId";
	private final String deviceIdKey = "deviceId";
	private final String otpIdKey = "otpId";
	private final String otpDeviceTypeKey = "otpDeviceType";
	private final String phoneNumberKey = "phoneNumber";

	public PrepareSendTransactionCodeConfiguration (String taskId)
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

	public String getDeviceId ()
	{
		if (this.additionalInformation != null) return this.additionalInformation.get(this.deviceIdKey);
		else return null;
	}

	public void setDeviceId (String deviceId)
	{
		if (this.additionalInformation != null) this.additionalInformation.put(this.deviceIdKey, deviceId);
	}

	public String getOtpId ()
	{
		if (this.additionalInformation != null) return this.additionalInformation.get(this.otpIdKey);
		else return null;
	}

	public void setOtpId (String otpId)
	{
		if (this.additionalInformation != null) this.additionalInformation.put(this.otpIdKey, otpId);
	}

	public String getOtpDeviceType ()
	{
		if (this.additionalInformation != null) return this.additionalInformation.get(this.otpDeviceTypeKey);
		else return null;
	}

	public void setOtpDeviceType (String otpDeviceType)
	{
		if (this.additionalInformation != null) this.additionalInformation.put(this.otpDeviceTypeKey, otpDeviceType);
	}

	public String getPhoneNumber ()
	{
		if (this.additionalInformation != null) return this.additionalInformation.get(this.phoneNumberKey);
		else return null;
	}

	public void setPhoneNumber (String phoneNumber)
	{
		if (this.additionalInformation != null) this.additionalInformation.put(this.phoneNumberKey, phoneNumber);
	}

	/**
	 * TaskId is added as the first child, then the store's own element as the second.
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
