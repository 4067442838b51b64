package com.evberel.inapp;

import com.evberel.enums.AppStores;
import com.evberel.productusage.DeviceUuidFactory;

/**
 * Shared constants for store billing. The Google Play response codes and purchase states are bytes
 * and must equal the values the billing service reports. The two purchase request codes must
 * differ so that in-app and subscription results can be told apart. Bundle keys and SKU detail
 * keys are case-sensitive names.
 */
public class InAppBillingConfigData {
	
	public static final String AMAZON_APP_STORE = "";

	/**
	 * Amazon SKU ids start with STORE_NAME_AMAZON followed by ".evberel.".
	 */
	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_1MONTH = "com.amazon.apps.evberel.sku_signature_subscription_1month";
	
	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_1WEEK = "com.amazon.apps.evberel.sku_signature_subscription_1week";
	
	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_1YEAR = "com.amazon.apps.evberel.sku_signature_subscription_1year";
	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_2MONTH = "com.amazon.apps.evberel.sku_signature_subscription_2month";
	
	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_2WEEK = "com.amazon.apps.evberel.sku_signature_subscription_2week";
	
	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_3MONTH = "com.amazon.apps.evberel.sku_signature_subscription_3month";

	public static final String AMAZON_SKU_SIGNATURE_SUBSCRIPTION_6MONTH = "com.amazon.apps.evberel.sku_signature_subscription_6month";

	/** Byte value of RESPONSE_CODE_RESULT_OK */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_OK = 0;

	/** Byte value of RESPONSE_CODE_RESULT_USER_CANCELED */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** Byte value of RESPONSE_CODE_RESULT_BILLING_UNAVAILABLE */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** Byte value of RESPONSE_CODE_RESULT_ITEM_UNAVAILABLE */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	/** Byte value of RESPONSE_CODE_RESULT_DEVELOPER_ERROR */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	/** Byte value of RESPONSE_CODE_RESULT_ERROR */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_ERROR = 6;

	/** Byte value of RESPONSE_CODE_RESULT_ITEM_ALREADY_OWNED */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** Byte value of RESPONSE_CODE_RESULT_ITEM_NOT_OWNED */
	public static final byte GOOGLE_BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The Google Play apis version */
	public static final byte GOOGLE_PLAY_IAB_API_VERSION = 3;

	/** The available items for purchase key. */
	public static final String GOOGLE_PLAY_AVAILABLE_ITEMS_KEY = "ITEM_ID_LIST";

	/** The buy intent key. */
	public static final String GOOGLE_PLAY_BUY_INTENT = "BUY_INTENT";

	/** SKU details constants. */
	public static final String GOOGLE_PLAY_IAB_SKU_DETAILS = "DETAILS_LIST";

	/** The Google Play intent response data key. */
	public static final String GOOGLE_PLAY_IAB_RESPONSE_CODE = "RESPONSE_CODE";

	/** The continuation token key. */
	public static final String GOOGLE_PLAY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/** The purchase data signature key. */
	public static final String GOOGLE_PLAY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/** The purchased items data signature list key. */
	public static final String GOOGLE_PLAY_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/** The purchase data key. */
	public static final String GOOGLE_PLAY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/** The purchased items data key. */
	public static final String GOOGLE_PLAY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	/** The purchased items list key. */
	public static final String GOOGLE_PLAY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	
	/** Purchase state: canceled */
	public static  final byte GOOGLE_PLAY_INAPP_PURCHASE_STATE_CANCELED = 1;

	/** Purchase state: purchased */
	public static  final byte GOOGLE_PLAY_INAPP_PURCHASE_STATE_PURCHASED = 0;

	/** Purchase state: refunded */
	public static  final byte GOOGLE_PLAY_INAPP_PURCHASE_STATE_REFUNDED = 2;
	/** The Google Play app public key. */
	public static final String GOOGLE_PLAY_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh31kf/jkfHO44Kzmmjk3BglwnkJfPfhgglVsQnKWT9sC+i8m+BySl5JbSD1whalE2gE5TkP4/5st8ilmGSaw/KAm1JOzZii9ybQ5avdxkLQx3h4XJCpLOUUaFX2ZFRQmg3Pjw+pGE8aQ3tVNrfvoutetGdQVgNYts0W8RoRLYSq8CzSeojWM8iDU0p4bkyZSkN/WpE0lJJCHAwxNWQKb+ny6JLJ04GNXInTpsPbCwxWCNelllfyn1xt0qS1ECemSHQd5R1lmiMNVBsZg6BTrOXGd4zEAEHclF8jOud9WJAM5Qw6LdS636p5E/LeBFWWGz0ITdLtx8qIz8Y8dkDdDRwIDAQAB";

	/** The request code for Google Play in app purchases. */
	public static final int GOOGLE_PLAY_PURCHASE_REQUEST_CODE_INAPP = 6006131;

	/** The request code for Google Play subscriptions. */
	public static final int GOOGLE_PLAY_PURCHASE_REQUEST_CODE_SUBSCRIPTION = 6006132;

	/** The Google Play Intent service action. */
	public static final String GOOGLE_PLAY_SERVICE = "com.android.vending.billing.InAppBillingService.BIND";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_DESCRIPTION = "description";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_DEVELOPER_PAYLOAD = "developerPayload";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_ORDER_ID = "orderId";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_PACKAGE_NAME = "packageName";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_PRICE = "price";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_PRODUCT_ID = "productId";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_PURCHASE_STATE = "purchaseState";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_PURCHASE_TIME = "purchaseTime";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_PURCHASE_TOKEN = "purchaseToken";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_TITLE = "title";

	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_TYPE = "type";
	
	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_TYPE_INAPP = "inapp";
	
	/** SKU details constants. */
	public static final String GOOGLE_SKU_DETAIL_TYPE_SUBSCRIPTION = "subs";
	
	/**
	 * Google Play SKU ids start with STORE_NAME_GOOGLE and must match the product ids registered
	 * in the store.
	 */
	public static final String GOOGLE_SKU_SIGNATURE_SUBSCRIPTION = "com.google.play.evberel.sku_signature_subscription";
	
	public static final String GOOGLE_SKU_SIGNATURE_SUBSCRIPTION_YEAR = "com.google.play.evberel.sku_signature_subscription_year";

	public static final String SAMSUNG_APP_STORE = "";

	/**
	 * Samsung SKU ids start with STORE_NAME_SAMSUNG followed by ".evberel.".
	 */
	public static final String SAMSUNG_SKU_SUBSCRIPTION_1MONTH = "com.samsung.apps.evberel.sku_subscription_1month";

	public static final String SAMSUNG_SKU_SUBSCRIPTION_1YEAR = "com.samsung.apps.evberel.sku_subscription_1year";

	public static final String SAMSUNG_SKU_SUBSCRIPTION_3MONTH = "com.samsung.apps.evberel.sku_subscription_3month";

	public static final String SAMSUNG_SKU_SUBSCRIPTION_6MONTH = "com.samsung.apps.evberel.sku_subscription_6month";
	
	public static final String SAMSUNG_SKU_SUBSCRIPTION_TRIAL = "com.samsung.apps.evberel.sku_subscription_trial";
	
	/** The Amazon store name constant. */
	public static final String STORE_NAME_AMAZON = "com.amazon.apps";

	/** The Google Play store name constant. */
	public static final String STORE_NAME_GOOGLE = "com.google.play";
	
	/** The Samsung store name constant. */
	public static final String STORE_NAME_SAMSUNG = "com.samsung.apps";

	/**
	 * Builds "<device uuid>/<sku>", for example
	 * "<uuid>/com.google.play.evberel.sku_signature_subscription". The same device and sku always
	 * give the same payload. A null sku becomes the text "null" after the slash, since string
	 * concatenation converts it.
	 */
	public static String generateSKUPayloadString(final String sku){
		//create a payload from the device uuid and the sku
		final String payload = new StringBuffer().append(DeviceUuidFactory.getDeviceUuid().toString()).append("/" + sku).toString();
		return payload;
	}
	
	public static boolean checkIfItemIsConsumable(final AppStores appStore, final String sku){
		if(appStore == AppStores.GOOGLE_PLAY ||
				appStore == AppStores.AMAZON_APP_STORE){
			return false;
		} else if(appStore == AppStores.SAMSUNG_APP_STORE){
			return false;
		}
		return false;
	}
}
