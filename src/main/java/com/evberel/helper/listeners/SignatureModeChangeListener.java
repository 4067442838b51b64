package com.evberel.helper.listeners;

import com.evberel.enums.SignatureModes;

/**
 * Told when the sign view switches between touch, pen and Bluetooth pen input.
 */
public interface SignatureModeChangeListener
{
	void setNewSignatureMode(SignatureModes newSignatureMode);
}
