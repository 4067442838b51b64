/*
 * Fetches store details for a list of SKU ids on a background thread and turns each JSON detail
 * entry into a SKU object. The caller passes two bundles: the first carries the "type" ("inapp" or
 * "subs") and the second the ITEM_ID_LIST. The requested type is kept in a field so that
 * onPostExecute can hand the collected list to the in-app callback or the subscription callback of
 * the listener. Any failure yields code 6.
 */
package com.evberel.inapp.googleplay;

import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.evberel.enums.AppStores;
import com.evberel.enums.InAppPurchaseItemTypes;
import com.evberel.inapp.InAppBillingConfigData;
import com.evberel.inapp.SKU;
import com.evberel.helper.AppContext;

import java.util.ArrayList;

import org.json.JSONObject;

/***
 * Async task manager to query in-app SKU items asynchron
 */
public class GooglePlayAsyncQuerySKUTask extends AsyncTask<Bundle,Void,Byte> {

    private IInAppBillingService billingService;
    private GooglePlayAsyncTaskListener listener;
    /**
     * Filled by doInBackground and handed whole to the listener. If an exception hits midway, it
     * keeps the entries parsed so far while the code becomes 6.
     */
    private ArrayList<SKU> skuList;
    private String skuType;

    public GooglePlayAsyncQuerySKUTask(GooglePlayAsyncTaskListener listener, IInAppBillingService billingService){
        this.listener = listener;
        this.billingService = billingService;
        skuList = new ArrayList<>();
    }

    @Override
    protected Byte doInBackground(Bundle... params) {

        Byte responseCode = (byte) 6;

        try{
            // Both bundles are required. With fewer params the index throws before skuType is set,
            // so onPostExecute then calls no listener method.
            Bundle typeData = params[0];
            Bundle skuDetails = params[1];

            skuType = typeData.getString("type");

            Bundle skuDetailBundle = new Bundle();

            // With no bound service the empty bundle stays, so the lookup below yields the default
            // 6 and finds no DETAILS_LIST.
            if (billingService != null)  {
                skuDetailBundle = billingService.getSkuDetails(3, AppContext.mContext.getPackageName(), skuType, skuDetails );
            }
            responseCode = (byte) skuDetailBundle.getInt("RESPONSE_CODE", 6);

            if(skuDetailBundle.containsKey("DETAILS_LIST")) {
                ArrayList<String> details = skuDetailBundle.getStringArrayList("DETAILS_LIST");

                for (String s : details) {
                    JSONObject detail = new JSONObject(s);

                    SKU singleSKU = new SKU();

                    String sku = detail.getString("productId");
                    // Shadows the skuType field: this is the type of each item as read from its
                    // JSON, not the requested type.
                    String skuType = detail.getString("type");
                    InAppPurchaseItemTypes types = InAppPurchaseItemTypes.UNKNOWN;
                    // "inapp" items are split into consumable and non-consumable by the config
                    // lookup. Any type string other than "subs" or "inapp" leaves UNKNOWN.
                    if (skuType != null){
                        if (skuType.equals("subs")){
                            types = InAppPurchaseItemTypes.Subscription;
                        }else if (skuType.equals("inapp")){
                            if (InAppBillingConfigData.checkIfItemIsConsumable(AppStores.GOOGLE_PLAY, sku)){
                                types = InAppPurchaseItemTypes.ConsumableInAppItem;
                            }else {
                                types = InAppPurchaseItemTypes.InAppItem;
                            }
                        }
                    }

                    singleSKU.setSKUProductID(sku);
                    singleSKU.setSKUType(types);
                    singleSKU.setSKUPrice(detail.getString("price"));
                    singleSKU.setSKUTitle(detail.getString("title"));
                    singleSKU.setSKUDescription(detail.getString("description"));

                    skuList.add(singleSKU);
                }

            }


        }
        catch (Exception ex){
            ex.printStackTrace();
            responseCode = (byte) 6;
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute(Byte result) {
        if(listener != null){
            // Chooses the callback by the requested type, so a null or any other type means the
            // listener hears nothing.
            if ("inapp".equals(skuType)){
                listener.handleAsyncInAppItemSKUQuery(result, skuList);
            } else if ("subs".equals(skuType)){
                listener.handleAsyncSubscriptionSKUQuery(result, skuList);
            }

        }
    }
}
