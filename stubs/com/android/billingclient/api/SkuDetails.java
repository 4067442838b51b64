// Part of the stand-in for the Play Billing Library (com.android.billingclient:billing, not served),
// which always answers unpaid: see BillingClient.
// The app names this type only; details come as ProductDetails.
package com.android.billingclient.api;

public class SkuDetails {
}
