/*
 * Manages Google Play Billing for the app through one shared instance: it builds a single
 * BillingClient with itself as every listener, connects, then asks the store for product details,
 * current purchases and purchase history per product type, and folds each answer into mIabItems
 * keyed by product id. Entitlement checks such as hasValidSignatureSubscription and isPaying read
 * only that map, so they report false until the asynchronous answers have arrived. Purchases are
 * acknowledged as they come in, and each successful acknowledgement triggers a fresh purchase
 * query whose callback also updates the license combination. After onDestroy the client is gone
 * and the query, launch, consume and acknowledge methods return early.
 */
package com.evberel.inapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.evberel.enums.AppType;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.inappbilling.IABInterface;
import com.evberel.ui.dialog.IABPurchaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IABManager implements
        IABInterface,
        BillingClientStateListener,
        PurchasesUpdatedListener,
        PurchaseHistoryResponseListener,
        ConsumeResponseListener,
        ProductDetailsResponseListener,
        AcknowledgePurchaseResponseListener {

    /**
     * Log tag used by every SIGNificantLog call in this class.
     */
    private static final String TAG = "IABManager";

    public static final String STORE_NAME_GOOGLE = "com.google.play";
    /**
     * Subscription product ids; both are requested in the SUBS product details query and serve as
     * keys in mIabItems.
     */
    public static final String SKU_signature_subscription = "com.google.play.evberel.sku_signature_subscription";
    public static final String SKU_signature_subscription_year = "com.google.play.evberel.sku_signature_subscription_year";

    /**
     * Lazily created by sharedInstance; the constructor is private, so this is the only instance.
     */
    private static IABManager sSharedInstance = null;
    private BillingClient mBillingClient;

    /**
     * Set only by the constructor, which sharedInstance always calls with false, so the shared
     * instance has in-app purchases enabled.
     */
    private boolean mIsEnterpriseVersion;
    /**
     * Product id to bundle; entries are created by whichever callback sees the id first, so a
     * bundle may hold details without a purchase or the reverse. Purchases without product ids
     * land under the empty string key.
     */
    private HashMap<String, PurchaseBundle> mIabItems;

    /**
     * Product ids to request details for, per type; the INAPP list is empty, so
     * queryProductDetailsAsync sends no INAPP request.
     */
    private final HashMap<String, ImmutableList<QueryProductDetailsParams.Product>> mProductList = new HashMap<String, ImmutableList<QueryProductDetailsParams.Product>>() {
        {
            put(BillingClient.ProductType.INAPP, ImmutableList.of());
            put(BillingClient.ProductType.SUBS, ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(SKU_signature_subscription)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(SKU_signature_subscription_year)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            ));
        }
    };

    /**
     * Synchronized on the class so concurrent first calls still create a single instance.
     */
    public static synchronized IABManager sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new IABManager(false);
        }

        return sSharedInstance;
    }

    /**
     * Registering this as listener routes purchase results of launchBillingFlow to
     * onPurchasesUpdated.
     */
    private IABManager(boolean isEnterprise) {
        mIsEnterpriseVersion = isEnterprise;
        mIabItems = new HashMap<>();

        mBillingClient = BillingClient
                .newBuilder(AppContext.mContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    @Override
    public synchronized void connect() {

        // When not connected, only starts the connection; the full query set then runs in
        // onBillingSetupFinished. When already connected, only purchases are refreshed, not
        // details or history.
        if (enableInAppPurchases() && mBillingClient != null) {
            if (!mBillingClient.isReady()) {
                mBillingClient.startConnection(this);
            } else {
                // Subscriptions are queried only on devices whose store reports support for them.
                BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchasesAsync(BillingClient.ProductType.SUBS);
                }

                queryPurchasesAsync(BillingClient.ProductType.INAPP);
            }
        }
    }

    @Override
    public synchronized void onDestroy() {
        // Works on the shared instance, not this; nulling the client is what makes later calls
        // return early.
        if (sSharedInstance != null) {
            if (sSharedInstance.mBillingClient != null && sSharedInstance.mBillingClient.isReady()) {
                sSharedInstance.mBillingClient.endConnection();
            }

            sSharedInstance.mBillingClient = null;
        }
    }

    @Override
    public synchronized boolean hasValidSignatureSubscription() {
        // Checks every bundle's active purchase, whatever its product id or type; one valid
        // purchase is enough.
        if (mIabItems != null) {
            for (PurchaseBundle purchaseBundle : mIabItems.values()) {
                if (purchaseBundle != null && hasValidSubscription(purchaseBundle.getMiddle())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean enableInAppPurchases() {
        return !mIsEnterpriseVersion;
    }

    @Override
    public synchronized boolean isInventoryAvailable() {
        // True once any callback has added an entry, even one without product details.
        return mIabItems != null && !mIabItems.isEmpty();
    }

    @Override
    public synchronized void showIabPurchaseDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }

        final IABPurchaseDialog prefDialog = IABPurchaseDialog.newInstance(sharedInstance().getIabItems());
        if (prefDialog != null) {
            prefDialog.show(fragmentManager, IABPurchaseDialog.class.toString());
        }
    }

    /**
     * A standalone app without a license never counts; otherwise the enterprise flag decides,
     * which is false for the shared instance.
     */
    private boolean isEnterpriseVersionWithLicense() {
        if (AppContext.isStandaloneApp() && !LicenseHandler.isLicensed()) {
            return false;
        }

        return isEnterpriseVersion();
    }

    private boolean isEnterpriseVersion() {
        return mIsEnterpriseVersion;
    }

    /**
     * A purchase counts only when PURCHASED and acknowledged; pending purchases never count, and a
     * new purchase starts counting once the re-query after acknowledgement stores an acknowledged
     * copy.
     */
    public synchronized boolean hasValidSubscription(Purchase purchase) {
        if (purchase != null) {
            boolean verified = verifyDeveloperPayload(purchase);
            boolean valid = verified && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged();
            return verified && valid;
        }

        return false;
    }

    /**
     * Returns the field itself, so callers see later changes made by the billing callbacks.
     */
    public synchronized HashMap<String, PurchaseBundle> getIabItems() {
        return mIabItems;
    }

    private synchronized void queryProductDetailsAsync(String productType) {
        if (mBillingClient != null) {
            // Types with no configured products send no request, so onProductDetailsResponse
            // receives only subscription details here.
            if (mBillingClient.isReady() && (!TextUtils.isEmpty(productType))) {
                if (mProductList.containsKey(productType)) {
                    ImmutableList<QueryProductDetailsParams.Product> productList = mProductList.get(productType);
                    if (productList != null && productList.size() > 0) {
                        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
                    }
                }
            }
        }
    }

    private synchronized void queryPurchasesAsync(final String productType) {
        if (mBillingClient != null) {
            if (mBillingClient.isReady() && mIabItems != null && (!TextUtils.isEmpty(productType))) {
                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(productType)
                                .build(),
                        (billingResult, purchases) -> {
                            // Only an OK result touches the map; on any error the previously
                            // stored purchases stay as they were.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // known items of this type that are no longer purchased lose their purchase
                                final ArrayList<String> removeList = new ArrayList<>();
                                for (HashMap.Entry<String, PurchaseBundle> entry : mIabItems.entrySet()) {
                                    // Product type comes from the bundle's details, so bundles
                                    // without details never land in removeList and keep their
                                    // purchase.
                                    if (entry != null && (!TextUtils.isEmpty(entry.getKey())) && entry.getValue() != null && (productType.equals(entry.getValue().getProductType()))) {
                                        removeList.add(entry.getKey());
                                    }
                                }

                                // Each returned purchase replaces the stored one, is sent for
                                // acknowledgement if still needed, and is dropped from removeList
                                // so it is not cleared below.
                                for (Purchase purchase : purchases) {
                                    String productId = getProductId(purchase);
                                    PurchaseBundle purchaseBundle = mIabItems.get(productId);
                                    if (purchaseBundle == null) {
                                        purchaseBundle = new PurchaseBundle();
                                    }

                                    purchaseBundle.setMiddle(purchase);
                                    mIabItems.put(productId, purchaseBundle);
                                    acknowledgePurchaseAsync(purchase);

                                    removeList.remove(productId);
                                }

                                // Only the purchase is cleared; the bundle stays so its details
                                // and history survive, e.g. an expired subscription still shows
                                // its price.
                                for (String productId : removeList) {
                                    if (mIabItems.containsKey(productId)) {
                                        PurchaseBundle purchaseBundle = mIabItems.get(productId);
                                        if (purchaseBundle != null) {
                                            purchaseBundle.setMiddle(null);
                                            mIabItems.put(productId, purchaseBundle);
                                        }
                                    }
                                }

                                // Runs after the map is reconciled so the combination reflects the
                                // new purchases.
                                LicenseCombinationHandler.sharedInstance().updateCombinationType();
                            }
                        });
            }
        }
    }

    /**
     * Results arrive in onPurchaseHistoryResponse and fill each bundle's history slot.
     */
    private synchronized void queryPurchaseHistoryAsync(String productType) {
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                mBillingClient.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder()
                                .setProductType(productType)
                                .build(),
                        this
                );
            }
        }
    }

    /**
     * Needs a ready client and a current activity; otherwise nothing happens. The outcome is
     * delivered to onPurchasesUpdated.
     */
    public synchronized void launchBillingFlow(ProductDetails productDetails) {
        if (mBillingClient != null && mBillingClient.isReady() && AppContext.mCurrentActivity != null) {

            // A product without subscription offers, such as a one-time product, cannot be bought
            // here and shows dialog 127 instead.
            if (productDetails.getSubscriptionOfferDetails() == null ||
                productDetails.getSubscriptionOfferDetails().size() == 0 ||
                productDetails.getSubscriptionOfferDetails().get(0) == null) {

                SIGNificantLog.e("In-app billing is not possible. getSubscriptionOfferDetails is null: " + (productDetails.getSubscriptionOfferDetails() == null), null);
                AppContext.mCurrentActivity.showDialog(127);
                return;
            }

            // Always buys the first offer; with two offers listed, the second is never used.
            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            mBillingClient.launchBillingFlow(AppContext.mCurrentActivity, billingFlowParams);
        }
    }

    /**
     * The result goes to onConsumeResponse, which does nothing with it.
     */
    public synchronized void consumeAsync(String purchaseToken) {
        if (mBillingClient != null && mBillingClient.isReady()) {
            ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchaseToken);

            mBillingClient.consumeAsync(consumeParams.build(), this);
        }
    }

    public synchronized void acknowledgePurchaseAsync(Purchase purchase) {
        if (mBillingClient != null && mBillingClient.isReady() && purchase != null) {
            // Pending purchases are skipped; they are acknowledged when a later query or update
            // reports them as PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this);
            }
        }
    }

    /**
     * Paying means a valid stored purchase or an enterprise build that passes the license check.
     */
    public synchronized boolean isPaying() {
        return (hasValidSignatureSubscription() || this.isEnterpriseVersionWithLicense());
    }

    /**
     * Reads the payload without using it and returns true for every purchase, so callers' checks
     * depend only on their other conditions.
     */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        purchase.getDeveloperPayload();

        //TODO: verify that the payload is correct
        // Tip: a good developer payload typically includes information required to identify the user,
        // such as a user id. Also we should verify that this purchase was generated for the current signed in user
        return true;
    }

    /**
     * Cuts the title just before the last opening bracket, dropping the character before it: "Pro
     * (App)" has its bracket at index 4, so substring(0, 3) gives "Pro". A null title returns
     * null.
     */
    public static String getCroppedSKUTitle(String title)
    {
        String croppedTitle = null;
        if (title != null)
        {
            int lastIndex;
            if (title.contains("("))
                lastIndex = title.lastIndexOf("(");
            else
                lastIndex = title.length();

            croppedTitle = title.substring(0, lastIndex - 1);
        }
        return croppedTitle;
    }

    private void checkShowAdvertismentDialog() {
        boolean showAppInStoreAdd = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_app_in_store_add), AppContext.mResources.getBoolean(R.bool.pref_default_show_app_in_store_add));

        // Shows the promotion only in the client app, for non-enterprise, non-paying users, and
        // when the preference allows it.
        if (AppContext.isClientApp() && mIsEnterpriseVersion == false && this.isPaying() == false && showAppInStoreAdd) {
            SIGNificantLog.d(TAG, "checkShowAdvertismentDialog() => show promotion dialog");

            // The dialog receives the standalone app's package name under the key
            // "storePackageName".
            String packageName = AppContext.getProductPackageName(AppType.SIGNificant4AndroidStandalone);
            Bundle args = new Bundle();
            args.putString("storePackageName", packageName);
            AppContext.mCurrentActivity.showDialog(98, args);
        }
    }

    public void manageSubscription(Purchase purchase) {
        // A valid purchase opens the store page for that product in this package; anything else,
        // including null, opens the general subscriptions page.
        if (this.hasValidSubscription(purchase)) {
            String deepLink = String.format("https://play.google.com/store/account/subscriptions?sku=%1$s&package=%2$s", getProductId(purchase), AppContext.mContext.getPackageName());
            launchSubscriptionManagementWithinStore(deepLink);
        } else {
            manageSubscriptions();
        }
    }

    public void manageSubscriptions() {
        String deepLink = "https://play.google.com/store/account/subscriptions";
        launchSubscriptionManagementWithinStore(deepLink);
    }

    private void launchSubscriptionManagementWithinStore(String deepLink) {
        // Without a current activity or with an empty link, nothing is opened.
        if (AppContext.mCurrentActivity != null && !TextUtils.isEmpty(deepLink)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deepLink));

            AppContext.mCurrentActivity.startActivity(intent);
        }
    }

    @Override
    public synchronized void onBillingSetupFinished(BillingResult billingResult) {
        SIGNificantLog.i(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        // On success queries details, purchases and history, SUBS first when supported, then
        // INAPP; every other response code leaves the map untouched.
        if (mBillingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BillingResult featureSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (featureSupported != null && featureSupported.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                queryProductDetailsAsync(BillingClient.ProductType.SUBS);
                queryPurchasesAsync(BillingClient.ProductType.SUBS);
                queryPurchaseHistoryAsync(BillingClient.ProductType.SUBS);
            }

            queryProductDetailsAsync(BillingClient.ProductType.INAPP);
            queryPurchasesAsync(BillingClient.ProductType.INAPP);
            queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP);
        }
    }

    @Override
    public synchronized void onBillingServiceDisconnected() {
        //TODO: retry billing
    }

    @Override
    public synchronized void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        SIGNificantLog.i(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());

        // Null purchases or a non-OK code leave the map untouched; the license combination updates
        // only after acknowledgement triggers a re-query.
        if (purchases != null && mIabItems != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                String productId = getProductId(purchase);

                SIGNificantLog.i(TAG, "onPurchasesUpdated, Purchase finished ... purchase: " + productId);
                SIGNificantLog.i(TAG, "onPurchasesUpdated => Purchase of '" + productId + "' returned state: " + purchase.getPurchaseState());


                // Always true here, so every purchase is stored and sent for acknowledgement.
                if (verifyDeveloperPayload(purchase)) {
                    PurchaseBundle purchaseBundle = mIabItems.get(productId);
                    if (purchaseBundle == null) {
                        purchaseBundle = new PurchaseBundle();
                    }

                    purchaseBundle.setMiddle(purchase);
                    mIabItems.put(productId, purchaseBundle);
                    acknowledgePurchaseAsync(purchase);
                } else {
                    SIGNificantLog.w(TAG, "onPurchasesUpdated => payload not valid!");
                }
            }
        }
    }

    @Override
    public synchronized void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchases) {
        SIGNificantLog.i(TAG, "onPurchaseHistoryResponse: " + billingResult.getResponseCode());
        // Stores each history record in its bundle's history slot; the current purchase slot is
        // left alone.
        if (purchases != null && mIabItems != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (PurchaseHistoryRecord purchase: purchases) {
                String productId = getProductId(purchase);
                PurchaseBundle purchaseBundle = mIabItems.get(productId);
                if (purchaseBundle == null) {
                    purchaseBundle = new PurchaseBundle();
                }

                purchaseBundle.setRight(purchase);
                mIabItems.put(productId, purchaseBundle);
            }
        }
    }

    @Override
    public synchronized void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetails) {
        SIGNificantLog.i(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
        if (mIabItems != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Details go into each bundle's details slot, which is what getProductType and the
            // prices read.
            for (ProductDetails productDetails: skuDetails) {
                PurchaseBundle purchaseBundle = mIabItems.get(productDetails.getProductId());
                if (purchaseBundle == null) {
                    purchaseBundle = new PurchaseBundle();
                }

                purchaseBundle.setLeft(productDetails);
                mIabItems.put(productDetails.getProductId(), purchaseBundle);
            }

            // Runs after the details are stored, then invalidates the options menu so it is
            // rebuilt with the loaded products.
            checkShowAdvertismentDialog();
            if (AppContext.mCurrentActivity != null) {
                SIGNificantLog.d(TAG, "onSkuDetailsResponse, invalidating OptionsMenu!");
                AppContext.mCurrentActivity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public synchronized void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        SIGNificantLog.i(TAG, "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
        // A successful acknowledgement re-queries purchases so the stored copies report
        // isAcknowledged and start passing hasValidSubscription.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BillingResult featureSupported = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (featureSupported.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                queryPurchasesAsync(BillingClient.ProductType.SUBS);
            }

            queryPurchasesAsync(BillingClient.ProductType.INAPP);
        }
    }

    /**
     * Uses the first product id, or the empty string when the purchase lists none; multi-product
     * purchases are tracked under their first id only.
     */
    private String getProductId(Purchase purchase) {
        return purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "";
    }

    private String getProductId(PurchaseHistoryRecord purchase) {
        return purchase.getProducts().size() > 0 ? purchase.getProducts().get(0) : "";
    }
}
