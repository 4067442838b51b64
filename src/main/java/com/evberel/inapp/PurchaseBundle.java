/*
 * Holds, for one product id, the store's product details, the current purchase and the latest
 * history record as a mutable Triple whose getters return its own fields. IABManager fills each
 * slot from separate asynchronous callbacks, so any of the three may be null at a given time. Type
 * checks and prices read only the details: subscription prices come from the first pricing phase
 * of the first offer, with -1 or a fallback string when that path is missing. The static
 * Comparator orders bundles by type and then by these prices.
 */
package com.evberel.inapp;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.evberel.helper.AppContext;

import java.util.Comparator;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Triple's inherited equals and hashCode go through these getters, so they follow the slots'
 * current values as setters change them.
 */
public class PurchaseBundle extends Triple<ProductDetails, Purchase, PurchaseHistoryRecord> {

    private ProductDetails mProductDetails;
    private Purchase mPurchase;
    private PurchaseHistoryRecord mPurchaseHistory;

    /**
     * Null until details arrive; IABManager relies on this to leave bundles without details out of
     * its purchase reconciliation.
     */
    public String getProductType() {
        return mProductDetails != null ? mProductDetails.getProductType() : null;
    }

    /**
     * True for any INAPP product once details are known.
     */
    public boolean isConsumableInAppItem() {
        return mProductDetails != null && BillingClient.ProductType.INAPP.equals(mProductDetails.getProductType());
    }

    public boolean isSubscription() {
        return mProductDetails != null && BillingClient.ProductType.SUBS.equals(mProductDetails.getProductType());
    }

    public void setLeft(ProductDetails productData) {
        mProductDetails = productData;
    }

    @Override
    public ProductDetails getLeft() {
        return mProductDetails;
    }

    public void setMiddle(Purchase purchase) {
        mPurchase = purchase;
    }

    @Override
    public Purchase getMiddle() {
        return mPurchase;
    }

    public void setRight(PurchaseHistoryRecord purchaseHistory) {
        mPurchaseHistory = purchaseHistory;
    }

    @Override
    public PurchaseHistoryRecord getRight() {
        return mPurchaseHistory;
    }

    /**
     * Returns -1 without details; any type other than SUBS is priced as a one-time purchase.
     */
    private long getPriceAmountMicros() {
        if (getLeft() != null) {
            return getLeft().getProductType().equals(BillingClient.ProductType.SUBS) ? getSubscriptionPriceAmountMicros() : getOneTimePurchasePriceAmountMicros();
        }

        return -1;
    }

    /**
     * Takes the first pricing phase of the first offer, so a multi-phase offer is priced by
     * whichever phase comes first; any missing step gives -1.
     */
    private long getSubscriptionPriceAmountMicros() {
        if (getLeft() != null &&
                getLeft().getSubscriptionOfferDetails() != null &&
                getLeft().getSubscriptionOfferDetails().size() > 0 &&
                getLeft().getSubscriptionOfferDetails().get(0) != null &&
                getLeft().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() > 0 &&
                getLeft().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0) != null) {

            return getLeft().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        }

        return -1;
    }

    private long getOneTimePurchasePriceAmountMicros() {
        if (getLeft() != null && getLeft().getOneTimePurchaseOfferDetails() != null) {
            return getLeft().getOneTimePurchaseOfferDetails().getPriceAmountMicros();
        }

        return -1;
    }

    /**
     * Needs details present, since the type is read before any null check.
     */
    public String getFormattedPrice() {
        return getLeft().getProductType().equals(BillingClient.ProductType.SUBS) ? getSubscriptionFormattedPrice() : getOneTimePurchaseFormattedPrice();
    }

    /**
     * Each missing step in the offer, phase chain falls back to the same resource string.
     */
    private String getSubscriptionFormattedPrice() {
        if (getLeft() != null) {
            if (getLeft().getSubscriptionOfferDetails() != null) {
                if (getLeft().getSubscriptionOfferDetails().size() > 0) {
                    if (getLeft().getSubscriptionOfferDetails().get(0) != null) {
                        if (getLeft().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() > 0) {
                            if (getLeft().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0) != null) {
                                return getLeft().getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            }

                            return AppContext.mResources.getString(R.string.fallback_subscription_price);
                        }

                        return AppContext.mResources.getString(R.string.fallback_subscription_price);
                    }

                    return AppContext.mResources.getString(R.string.fallback_subscription_price);
                }

                return AppContext.mResources.getString(R.string.fallback_subscription_price);
            }

            return AppContext.mResources.getString(R.string.fallback_subscription_price);
        }

        return AppContext.mResources.getString(R.string.fallback_subscription_price);
    }

    /**
     * One-time products without offer details use the subscription fallback string too.
     */
    private String getOneTimePurchaseFormattedPrice() {
        if (getLeft() != null) {
            if (getLeft().getOneTimePurchaseOfferDetails() != null) {
                return getLeft().getOneTimePurchaseOfferDetails().getFormattedPrice();
            }

            return AppContext.mResources.getString(R.string.fallback_subscription_price);
        }

        return AppContext.mResources.getString(R.string.fallback_subscription_price);
    }

    /**
     * Null bundles sort first, then bundles without details; INAPP sorts before SUBS, and equal
     * types compare by price micros ascending, with -1 first. Two subscriptions at 4990000 and
     * 39990000 micros sort in that order.
     */
    public static final Comparator<PurchaseBundle> Comparator = (o1, o2) -> {
        if (o1 != null && o2 != null) {
            ProductDetails productDetails1 = o1.getLeft();
            ProductDetails productDetails2 = o2.getLeft();

            if (productDetails1 != null && productDetails2 != null) {
                if (TextUtils.equals(productDetails1.getProductType(), productDetails2.getProductType())) {
                    long price1 = o1.getPriceAmountMicros();
                    long price2 = o2.getPriceAmountMicros();
                    return Long.compare(price1, price2);
                } else if (productDetails1.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return productDetails1 == productDetails2 ? 0 : productDetails1 == null ? -1 : 1;
            }
        } else {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
    };
}
