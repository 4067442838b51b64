package com.evberel.sdk.signonphone;

/**
 * Events of the SignOnPhone signature view for an app that embeds it (set with
 * SignOnPhoneSdkManager.setSignOnPhoneEventListener).
 */
public interface SignOnPhoneEventListener
{
    /** A signing task of the given token is about to be shown. */
    void onSignatureTaskWillBeDisplayed(String token);

    void onSignatureViewWillClose();

    /** The signature of the given token was accepted. */
    void onSignatureAccepted(String token);

    /** @return whether the app handled the failure itself */
    boolean onSignatureViewFailedWithResult(String errorMessage);

    void onSignatureCancelled(String token);

    /** The phone is connected to a desktop client. */
    void onConnectedToClient();

    /** @return whether the app handled it itself */
    boolean onDeviceNotAllowedToSign();

    /** Extra device information sent along with the signature. */
    String getAdditionalDeviceInformation();
}
