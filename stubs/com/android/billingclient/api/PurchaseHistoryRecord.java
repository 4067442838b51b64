// Part of the stand-in for the Play Billing Library (com.android.billingclient:billing, not served),
// which always answers unpaid: see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {

    /** The stand-in makes no purchase, so there is no history; this is the member the app reads. */
    private PurchaseHistoryRecord() {
    }

    public List<String> getProducts() {
        return Collections.emptyList();
    }
}
