package com.evberel.inapp;

/**
 * Callbacks between the store managers, the purchase dialog and InAppBillingServices. The query
 * callbacks only report that a store query finished. The implementation then re-reads the lists
 * from the manager instead of receiving them as arguments.
 */
public interface InAppBillingListener {
	
	/**
	 * Called from the in app plugins. 
	 * Used to notify the InAppBillingServices class, 
	 * to change the list of available SKU's 
	 * in the InAppDialog.
	 */
	public void onAvailableInAppItemsQueried();
	
	/**
	 * Called from the in app plugins. 
	 * Used to notify the InAppBillingServices class, 
	 * to change the list of available SKU's and subscriptions 
	 * in the InAppDialog.
	 */
	public void onAvailableSubscriptionsQueried();
	
	/**
	 * Called from the in app plugins. 
	 * Used to notify the InAppBillingServices class, 
	 * to change the list of available SKU's. 
	 * in the InAppDialog.
	 */
	public void onPurchasedInAppItemsQueried();
	
	/**
	 * Called from the in app plugins. 
	 * Used to notify the InAppBillingServices class, 
	 * to change the list of available SKU's and subscriptions 
	 * in the InAppDialog.
	 */
	public void onPurchasedSubscriptionsQueried();
	
	/**
	 * Called from InAppPurchaseDialog. 
	 * Used to notify the InAppBillingServices class, 
	 * to kick of the selected inapp item purchase.
	 * @param sku the selected item sku
	 */
	public void performInAppItemPurchase(final String sku);
	
	/**
	 * Called from InAppPurchaseDialog. 
	 * Used to notify the InAppBillingServices class, 
	 * to kick of the selected subscription purchase.
	 * @param sku the selected item sku
	 */
	public void performSubscriptionPurchase(final String sku);
}
