// Part of the stand-in for the Play Billing Library (com.android.billingclient:billing, not served),
// which always answers unpaid: see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    /** The stand-in makes no purchase, so none exists; these are the members the app reads. */
    private Purchase() {
    }

    public List<String> getProducts() {
        return Collections.emptyList();
    }

    public int getPurchaseState() {
        return PurchaseState.UNSPECIFIED_STATE;
    }

    public String getPurchaseToken() {
        return null;
    }

    public long getPurchaseTime() {
        return 0L;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public boolean isAutoRenewing() {
        return false;
    }

    /** No payload is ever attached. */
    public String getDeveloperPayload() {
        return "";
    }
}
