package com.evberel.enums;

/**
 * Chooses which store InAppBillingServices routes billing calls to.
 */
public enum AppStores {
	/**
	 * The google play app store.
	 */
	GOOGLE_PLAY,
	/**
	 * The amazon app store.
	 */
	AMAZON_APP_STORE,
	/**
	 * The samsung app store.
	 */
	SAMSUNG_APP_STORE
}
