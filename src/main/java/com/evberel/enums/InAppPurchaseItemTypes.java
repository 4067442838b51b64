package com.evberel.enums;

/**
 * The kinds of in-app purchase items.
 */
public enum InAppPurchaseItemTypes
{
	InAppItem,
	ConsumableInAppItem,
	Subscription,
	PurchasedInAppItem,
	PurchasedConsumableInAppItem,
	PurchasedSubscription,
	UNKNOWN
}
