package com.evberel.signonphone.online;

/**
 * Told by SOPOnlineCommunication about the customer logo it loaded and about errors of its calls.
 */
public interface SOPOnlineResultListener
{
	void onLoadLogoWithResult(byte[] result);

	void onHandleError(String resultCode, String errorMessage);
}
