/*
 * Wraps the Google Play in-app billing service. bindService opens the connection, and once it is
 * up queryAllData fills four lists: available and purchased subscriptions and in-app items, which
 * the getters expose. Lookups of available items run as GooglePlayAsyncQuerySKUTask and come back
 * through the listener methods here. Lookups of purchased items call the service directly on the
 * caller's thread. Purchases launch a buy intent from the context, which must be an Activity, and
 * the matching handle…Purchase method re-reads purchases when the result arrives. Each finished
 * query is signalled to the InAppBillingListener.
 */
package com.evberel.inapp.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.evberel.enums.AppStores;
import com.evberel.enums.InAppPurchaseItemTypes;
import com.evberel.inapp.InAppBillingConfigData;
import com.evberel.inapp.InAppBillingConnectionListener;
import com.evberel.inapp.InAppBillingListener;
import com.evberel.inapp.SKU;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class GooglePlayIABManager implements  GooglePlayAsyncTaskListener {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. The calls here check
     * it, either directly or inside the tasks they start.
     */
    private IInAppBillingService billingService;
    private Context context;
    private ServiceConnection mServiceConn;
    public boolean mIsGooglePlayAvailable;
    private ArrayList<SKU> availableSubscriptions;
    private ArrayList<SKU> availableInAppItems;
    private ArrayList<SKU> purchasedSubscriptions;
    private ArrayList<SKU> purchasedInAppItems;
    /**
     * Fixed ids sent as ITEM_ID_LIST when querying subscription details.
     * hasValidSignatureSubscription checks the same two ids.
     */
    private ArrayList<String> subscriptionSkuIds;
    private ArrayList<String> inAppSkuIds;
    /**
     * Continuation tokens from the last getPurchases reply of each type, passed back on the next
     * call of that type.
     */
    private String subsContinuationToken = null;
    private String inAppContinuationToken = null;
    private InAppBillingListener listener;
    private InAppBillingConnectionListener connectionListener;

    public GooglePlayIABManager(Context context, InAppBillingListener listener, InAppBillingConnectionListener connectionListener){
        this.context = context;
        this.listener = listener;
        this.connectionListener = connectionListener;

        mIsGooglePlayAvailable = false;

        // Android delivers these callbacks on the main thread. On connect, the binder is wrapped
        // and all data is queried before the connection listener is told.
        mServiceConn = new ServiceConnection() {
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                billingService = null;
                mIsGooglePlayAvailable = false;

                if(connectionListener != null){
                    connectionListener.onAppStoreConnectionClosed(AppStores.GOOGLE_PLAY);
                }
            }

            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                billingService = IInAppBillingService.Stub
                        .asInterface(service);
                mIsGooglePlayAvailable = true;

                // Runs before onAppStoreConnectionOpened, so the purchased lists are already
                // filled when the connection listener hears of the connection. The available lists
                // arrive later through the tasks.
                queryAllData();

                if(connectionListener != null){
                    connectionListener.onAppStoreConnectionOpened(AppStores.GOOGLE_PLAY);
                }
            }
        };

        availableSubscriptions = new ArrayList<>();
        availableInAppItems = new ArrayList<>();
        purchasedSubscriptions = new ArrayList<>();
        purchasedInAppItems = new ArrayList<>();

        subscriptionSkuIds = new ArrayList<>();
        subscriptionSkuIds.add("com.google.play.evberel.sku_signature_subscription");
        subscriptionSkuIds.add("com.google.play.evberel.sku_signature_subscription_year");

        // Left empty here, so queryAvailableInAppItemsForPurchase sends an empty ITEM_ID_LIST.
        inAppSkuIds = new ArrayList<>();
    }

    /**
     * Binds to the Play billing service by its intent action. From then on the state is changed
     * only by the ServiceConnection callbacks above.
     */
    public void bindService(){
        if(mServiceConn != null) {
            context.bindService(
                    new Intent(
                            "com.android.vending.billing.InAppBillingService.BIND"),
                    mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbindService(){
        if(mServiceConn != null){
            // The flag is cleared here because Android does not call onServiceDisconnected for a
            // deliberate unbind, so the callback would never reset it.
            mIsGooglePlayAvailable = false;
            context.unbindService(mServiceConn);
        }
    }

    /**
     * The two asynchronous detail queries start first, then the two synchronous purchase queries
     * run. When this is called on the main thread, the tasks' onPostExecute cannot run until it
     * returns, so the purchased lists are ready when the handlers copy titles onto them.
     */
    public void queryAllData(){
        queryAvailableInAppItemsForPurchase();
        queryAvailableSubscriptionsForPurchase();
        queryPurchasedInAppItems();
        queryPurchasedSubscriptions(false);
    }

    public void queryAvailableInAppItemsForPurchase(){
        Bundle skuList = new Bundle();
        skuList.putStringArrayList("ITEM_ID_LIST", inAppSkuIds);

        Bundle typeData = new Bundle();
        typeData.putString("type", "inapp");

        // The type bundle goes first and the id list second, matching the order in which the task
        // reads its params.
        new GooglePlayAsyncQuerySKUTask(this, billingService).execute(typeData, skuList);
    }

    @Override
    public void handleAsyncInAppItemSKUQuery(byte resultCode, ArrayList<SKU> availableSkus) {
        // 0 is the success code. On any other code the list is reset to empty rather than keeping
        // the previous entries.
        if (resultCode == 0) {
            availableInAppItems = availableSkus;

            // Copies title and description from the store details onto purchased entries with the
            // same product id. The purchased entries built by queryPurchasedInAppItems carry
            // neither.
            for(int i = 0; i < purchasedInAppItems.size(); i++){
                SKU purchased = purchasedInAppItems.get(i);

                for(int j = 0; j < availableInAppItems.size(); j++){
                    SKU current = availableInAppItems.get(j);

                    if(current.getSKUProductID().equals(purchased.getSKUProductID())){
                        purchased.setSKUTitle(current.getSKUTitle());
                        purchased.setSKUDescription(current.getSKUDescription());
                    }
                }
            }
        } else {
            availableInAppItems = new ArrayList<SKU>();
        }

        //signal finished query
        if(listener != null){
            listener.onAvailableInAppItemsQueried();
        }

        int countFound = availableInAppItems.size();
    }

    public void queryAvailableSubscriptionsForPurchase(){
        Bundle skuList = new Bundle();
        skuList.putStringArrayList("ITEM_ID_LIST", subscriptionSkuIds);

        Bundle typeData = new Bundle();
        typeData.putString("type", "subs");

        new GooglePlayAsyncQuerySKUTask(this, billingService).execute(typeData,skuList);
    }

    @Override
    public void handleAsyncSubscriptionSKUQuery(byte resultCode, ArrayList<SKU> availableSkus) {
        if (resultCode == 0) {
            availableSubscriptions = availableSkus;

            // Same title and description copy as for in-app items, shared with
            // handleSubscriptionPurchase through applySubscriptionDetails.
            applySubscriptionDetails();
        } else {
            availableSubscriptions = new ArrayList<SKU>();
        }

        //signal finished query
        if(listener != null){
            listener.onAvailableSubscriptionsQueried();
        }

        int countFound = availableSubscriptions.size();
    }

    /**
     * Scans every pair of purchased and available entries. For example, 2 purchased and 2
     * available give 4 comparisons, and if two available entries share an id, the later one's text
     * wins.
     */
    private void applySubscriptionDetails(){
        for(int i = 0; i < purchasedSubscriptions.size(); i++){
            SKU purchased = purchasedSubscriptions.get(i);

            for(int j = 0; j < availableSubscriptions.size(); j++){
                SKU current = availableSubscriptions.get(j);

                if(current.getSKUProductID().equals(purchased.getSKUProductID())){
                    purchased.setSKUTitle(current.getSKUTitle());
                    purchased.setSKUDescription(current.getSKUDescription());
                }
            }
        }
    }

    /**
     * Asks the service for a buy intent, with a payload from the config, and launches the Play
     * purchase screen under request code 6006131, so the result returns to the activity. A
     * non-zero code or any exception shows the billing error dialog. With no bound service nothing
     * happens.
     */
    public void purchaseInAppItem(String skuId){
        try{
            Bundle purchaseResponse = new Bundle();

            if (billingService != null)  {
                purchaseResponse = billingService.getBuyIntent(3, context.getPackageName(),skuId, "inapp",
                        InAppBillingConfigData.generateSKUPayloadString(skuId));

                int responseCode = purchaseResponse.getInt("RESPONSE_CODE",6);

                if (responseCode == 0) {
                    // The cast below needs the context to be an Activity. Otherwise the
                    // ClassCastException lands in the catch and the error dialog is shown.
                    PendingIntent pendingIntent = purchaseResponse.getParcelable("BUY_INTENT");


                    ((Activity)context).startIntentSenderForResult(
                            pendingIntent.getIntentSender(),
                            6006131, new Intent(), Integer.valueOf(0),
                            Integer.valueOf(0), Integer.valueOf(0));


                } else {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IN_APP_BILLING_ERROR);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IN_APP_BILLING_ERROR);
        }
    }

    /*
        After a successful purchase, a consumable item is consumed.
     */
    public void handleInAppItemPurchase(byte responseCode, String purchaseData, String dataSignature){
        // Reloads first so the new order appears in purchasedInAppItems and can be matched by its
        // orderId below. This reload also runs when the purchase failed.
        queryPurchasedInAppItems();

        if (responseCode == 0) {
            try{
                JSONObject jObject = new JSONObject(purchaseData);
                // Throws if purchaseData is null or lacks orderId. The catch then skips
                // consumption entirely.
                String orderID = jObject.getString("orderId");

                SKU oderedItem = null;
                //Determine which SKU item has been bought.
                for(SKU bought : purchasedInAppItems){
                    if(orderID.equals(bought.getPurchaseOrderID())){
                        oderedItem = bought;
                        break;
                    }
                }

                if (oderedItem != null){
                    //check if it's a consumable
                    if(oderedItem.getSKUType() == InAppPurchaseItemTypes.ConsumableInAppItem){
                        String skuProductId = oderedItem.getSKUProductID();

                        //Start a Async task to consume the item
                        new GooglePlayAsyncConsumeSKUTask(this, billingService).execute(oderedItem);
                    }
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

        }

    }

    /**
     * Same flow as purchaseInAppItem but with type "subs" and request code 6006132, except that a
     * failure code or an exception shows no dialog, only the stack trace.
     */
    public void purchaseSubscription(String sku){
        try {
            Bundle purchaseResponse = new Bundle();

            if (billingService != null) {
                purchaseResponse = billingService.getBuyIntent(3, context.getPackageName(), sku, "subs",
                        InAppBillingConfigData.generateSKUPayloadString(sku));

                int responseCode = purchaseResponse.getInt("RESPONSE_CODE", 6);

                if (responseCode == 0) {
                    PendingIntent pendingIntent = purchaseResponse.getParcelable("BUY_INTENT");

                    ((Activity) context).startIntentSenderForResult(
                            pendingIntent.getIntentSender(),
                            6006132, new Intent(), Integer.valueOf(0),
                            Integer.valueOf(0), Integer.valueOf(0));

                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleSubscriptionPurchase(byte responseCode, String purchaseData, String dataSignature) {
        // Reloads with refreshStuff set to true so the titles of available subscriptions are
        // copied onto the fresh purchased list. The response code only chooses the log message.
        queryPurchasedSubscriptions(true);

        if (responseCode == 0) {
            Log.w("BillingApp", "Google Play buying subscription has been successful! Now update the bought subscriptions list");
        }
        else{
            Log.w("BillingApp", "Google Play buying subscription was not successful! ... RC: " + responseCode);
        }
    }



    /**
     * Calls getPurchases synchronously on the caller's thread and rebuilds purchasedInAppItems
     * from the parallel lists in the reply, where index i of the item, data and signature lists
     * describes one purchase.
     */
    public void queryPurchasedInAppItems(){
        try{
            if (billingService != null)  {
                Bundle ownedItems = billingService.getPurchases(3, AppContext.mContext.getPackageName(),"inapp", inAppContinuationToken);

                // Replaced rather than cleared, so a list returned earlier by the getter keeps its
                // old entries.
                purchasedInAppItems = new ArrayList<SKU>();

                // A non-zero code leaves the list empty, but the listener is still notified below.
                if (ownedItems.getInt("RESPONSE_CODE",6) == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureDataList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                    // Saved and sent with the next in-app getPurchases call.
                    inAppContinuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        SKU singleSKU = new SKU();

                        String sku = ownedSkus.get(i);

                        singleSKU.setSKUProductID(sku);

                        // The signature list may be absent or shorter than the item list. In that
                        // case the entry simply has no signature.
                        if(signatureDataList != null && i < signatureDataList.size()){
                            singleSKU.setPurchaseSignatureData(signatureDataList.get(i));
                        }

                        JSONObject purchaseData = new JSONObject(
                                purchaseDataList.get(i));

                        // Purchased entries get the Purchased… types, distinct from the
                        // ConsumableInAppItem and InAppItem types that the detail query gives to
                        // store entries.
                        InAppPurchaseItemTypes types = InAppPurchaseItemTypes.PurchasedInAppItem;
                        if(InAppBillingConfigData.checkIfItemIsConsumable(AppStores.GOOGLE_PLAY,sku)){
                            types = InAppPurchaseItemTypes.PurchasedConsumableInAppItem;
                        }

                        singleSKU.setPurchaseOrderID(purchaseData.getString("orderId"));
                        singleSKU.setPurchasePackageName(purchaseData.getString("packageName"));
                        singleSKU.setPurchaseTime(purchaseData.getLong("purchaseTime"));
                        singleSKU.setPurchaseState(purchaseData.getInt("purchaseState"));
                        singleSKU.setPurchaseDeveloperPayload(purchaseData.getString("developerPayload"));
                        singleSKU.setPurchaseToken(purchaseData.getString("purchaseToken"));
                        singleSKU.setSKUType(types);


                        purchasedInAppItems.add(singleSKU);
                    }
                }
            }

            //signal finished query
            if(listener != null){
                // Reached only without an exception. On a JSON or list error, the catch empties
                // the list and the listener is not notified.
                listener.onPurchasedInAppItemsQueried();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            purchasedInAppItems = new ArrayList<SKU>();
        }
    }

    /**
     * The same synchronous rebuild as queryPurchasedInAppItems for subscriptions, with an optional
     * copy of store text onto the result.
     */
    public void queryPurchasedSubscriptions(boolean refreshStuff){
        try{
            if (billingService != null)  {
                Bundle ownedSubscriptions = billingService.getPurchases(3, AppContext.mContext.getPackageName(), "subs", subsContinuationToken);

                purchasedSubscriptions = new ArrayList<SKU>();

                if (ownedSubscriptions.getInt("RESPONSE_CODE", 6) == 0) {
                    ArrayList<String> ownedSkus = ownedSubscriptions.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedSubscriptions.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureDataList = ownedSubscriptions.getStringArrayList("INAPP_DATA_SIGNATURE");
                    subsContinuationToken = ownedSubscriptions.getString("INAPP_CONTINUATION_TOKEN");

                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        SKU singleSKU = new SKU();

                        String sku = ownedSkus.get(i);
                        singleSKU.setSKUProductID(sku);

                        if(signatureDataList != null && i < signatureDataList.size()){
                            singleSKU.setPurchaseSignatureData(signatureDataList.get(i));
                        }

                        JSONObject purchaseData = new JSONObject(
                                purchaseDataList.get(i));

                        singleSKU.setPurchaseOrderID(purchaseData.getString("orderId"));
                        singleSKU.setPurchasePackageName(purchaseData.getString("packageName"));
                        singleSKU.setPurchaseTime(purchaseData.getLong("purchaseTime"));
                        singleSKU.setPurchaseState(purchaseData.getInt("purchaseState"));
                        singleSKU.setPurchaseDeveloperPayload(purchaseData.getString("developerPayload"));
                        singleSKU.setPurchaseToken(purchaseData.getString("purchaseToken"));
                        // Every owned subscription gets the same type. There is no consumable
                        // split, unlike in-app items.
                        singleSKU.setSKUType(InAppPurchaseItemTypes.PurchasedSubscription);

                        purchasedSubscriptions.add(singleSKU);
                    }
                }
            }

            // Only the post-purchase reload asks for this. At startup queryAllData passes false,
            // because handleAsyncSubscriptionSKUQuery copies the details once the available list
            // arrives.
            if(refreshStuff){
                applySubscriptionDetails();
            }

            //signal finished query
            if(listener != null){
                listener.onPurchasedSubscriptionsQueried();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            Log.e("BillingApp","Google Play query purchased Subscription-Items failed!");
            purchasedSubscriptions = new ArrayList<SKU>();
        }
    }

    @Override
    public void handleAsyncInAppItemConsumption(byte resultCode, SKU consumedSku) {
    }

    /**
     * Returns the live list. The query methods replace it rather than editing it, so callers must
     * call again to see newer results.
     */
    public ArrayList<SKU> getAvailableInAppItemsForPurchase() {
        return availableInAppItems;
    }

    public ArrayList<SKU> getAvailableSubscriptionsForPurchase() {
        return  availableSubscriptions;
    }

    public ArrayList<SKU> getPurchasedInAppItems() {
        return purchasedInAppItems;
    }

    public ArrayList<SKU> getPurchasedSubscriptions() {
        return purchasedSubscriptions;
    }

    /**
     * True when at least one purchased subscription has one of the two signature ids and a
     * purchase state other than 1. For example, a monthly entry in state 1 plus a yearly entry in
     * state 0 gives true, and an empty or null list gives false.
     */
    public boolean hasValidSignatureSubscription(){
        boolean listNotEmpty = purchasedSubscriptions != null && !purchasedSubscriptions.isEmpty();
        boolean purchaseStatus = false;

        if(listNotEmpty){
            for(SKU current : purchasedSubscriptions){
                // purchase state 1 marks a cancelled purchase
                if(current.getPurchaseState() != 1){
                    if(current.getSKUProductID().equals("com.google.play.evberel.sku_signature_subscription")
                            || current.getSKUProductID().equals("com.google.play.evberel.sku_signature_subscription_year")){
                        purchaseStatus = true;
                        break;
                    }
                }
            }
        }

        return (listNotEmpty && purchaseStatus);
    }
}
