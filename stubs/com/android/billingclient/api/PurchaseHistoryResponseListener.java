// Part of the stand-in for the Play Billing Library (com.android.billingclient:billing, not served),
// which always answers unpaid: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
