package com.evberel.sdk;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.dialog.GenericSimpleDialog;

/**
 * Listener an embedding app registers with the {@link SdkManager} for application-wide events.
 * A method that returns true tells the app that the listener handled the event.
 */
public interface ApplicationEventListener
{
	/** Errors reported through {@link #onSDKError}. */
	enum SDKError
	{
		ActivityNotFound,
		FileAlreadyExist,
		FileWriteError,
		OutOfMemoryError,
		SSLClientCertificateCannotBeLoaded,
		SSLClientCertificateWasDeniedByUser,
		SSLServerCertificateCannotBeLoaded,
		WorkstepListIsNull
	}

	boolean onSDKError(SDKError error, Exception ex, String message);

	boolean onWebServiceResultError(WebServiceResult result, WebServiceCall webserviceCall, Exception exception, String message);

	/** @return the path of a file to open, or null to let the app show its own file picker */
	String onStartOpenFileIntent();

	boolean onShowDialog(GenericSimpleDialog.DialogType dialogType);

	boolean onDeviceNotAllowedToSign();

	/** @return the alias of a key chain certificate to use for SSL connections, or null */
	String onPreselectClientCertificateFromKeyChainForSSLConnections();

	void onProductGotLicensed();

	boolean onProductFailedToBeLicensed(Exception ex);
}
