// Part of the stand-in for the Play Billing Library (com.android.billingclient:billing, not served),
// which always answers unpaid: see BillingClient.
// A purchase exists only when a test makes one and hands it to BillingClient.addTestPurchase.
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

    private final String productId;
    private final int purchaseState;
    private final String purchaseToken;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private boolean acknowledged;

    /** For tests only: a purchase of one product. */
    public Purchase(String productId, int purchaseState, String purchaseToken, long purchaseTime, boolean autoRenewing) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    synchronized void acknowledge() {
        acknowledged = true;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /** No payload is ever attached. */
    public String getDeveloperPayload() {
        return "";
    }
}
