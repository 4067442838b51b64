package com.evberel.ui;

/**
 * Told by the SigView when a signature starts (first touch) and when no touch followed for the
 * signature timeout.
 */
public interface SignatureTimeoutListener
{
	void onSignatureStart();

	void onSignatureTimeout();
}
