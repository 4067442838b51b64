package com.evberel.sdk.signanywhere;

/**
 * Listener for various events (e.g. starting, cancelling signature process, device not allowed to sign, etc.)
 */
public interface SignAnyWhereEventListener {
    /**
     * Called before the signature view is shown
     * @param token token for signature session
     */
    public abstract void onSignatureTaskWillBeDisplayed(String token);

    /**
     * Called when the signature view will be closed
     */
    public abstract void onSignatureViewWillClose();

    /**
     * Called when the signature was accepted
     * @param result token for signature result
     */
    public abstract void onSignatureAccepted(String result);

    /**
     * Called when the signature view failed
     * @param result result which error occurred
     * @return the listener's result for this failure
     */
    public abstract boolean onSignatureViewFailedWithResult(String result);

    /**
     * Called when signing was cancelled
     * @param result token of the cancelled signature
     */
    public abstract void onSignatureCancelled(String result);

    /**
     * Called when the user tries to start a signature process on a device that is not authorized to perform signatures
     * @return true if this event has been handled by the listener, false if a custom handling by the sdk has to be performed
     */
    public abstract boolean onDeviceNotAllowedToSign();

    /**
     * Provides additional device information
     * @return device information string
     */
    public abstract String getAdditionalDeviceInformation();
}
