package com.evberel.inapp;

import com.evberel.enums.AppStores;

/**
 * Notified per store when its billing connection opens or closes.
 */
public interface InAppBillingConnectionListener {
	/**
	 * Called when a specific app store connection was opened
	 * @param appStore the app store
	 */
	public void onAppStoreConnectionOpened(final AppStores appStore);
	
	/**
	 * Called when a specific app store connection was closed
	 * @param appStore the app store
	 */
	public void onAppStoreConnectionClosed(final AppStores appStore);
}
