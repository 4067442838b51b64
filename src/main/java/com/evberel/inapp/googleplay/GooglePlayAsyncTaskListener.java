/*
 * Callbacks through which the Google Play background tasks report a byte response code with the
 * queried SKU list or the consumed SKU.
 */
package com.evberel.inapp.googleplay;

import com.evberel.inapp.SKU;

import java.util.ArrayList;

public interface GooglePlayAsyncTaskListener {
    public void handleAsyncSubscriptionSKUQuery(byte resultCode, ArrayList<SKU> availableSkus);
    public void handleAsyncInAppItemSKUQuery(byte resultCode, ArrayList<SKU> availableSkus);
    public void handleAsyncInAppItemConsumption(byte resultCode, SKU consumedSku);
}
