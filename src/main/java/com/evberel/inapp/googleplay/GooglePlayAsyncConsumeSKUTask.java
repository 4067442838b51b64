/*
 * Consumes one purchased SKU on a background thread. doInBackground sends its purchase token to
 * the billing service, and onPostExecute passes the resulting code and the same SKU to the
 * listener. Code 6 is returned when no service is bound or when any call throws.
 */
package com.evberel.inapp.googleplay;

import android.os.AsyncTask;

import com.android.vending.billing.IInAppBillingService;
import com.evberel.inapp.SKU;
import com.evberel.helper.AppContext;

/***
 * Async task manager to consume an in-app SKU asynchron
 */
public class GooglePlayAsyncConsumeSKUTask extends AsyncTask<SKU, Void, Byte> {

    private IInAppBillingService billingService;
    private GooglePlayAsyncTaskListener listener;
    private SKU sku;

    public GooglePlayAsyncConsumeSKUTask(GooglePlayAsyncTaskListener listener, IInAppBillingService billingService) {
        this.listener = listener;
        this.billingService = billingService;
    }

    @Override
    protected Byte doInBackground(SKU... params) {
        Byte responseCode = (byte) 6;

        try{
            // Kept in a field because onPostExecute receives only the result and still has to
            // report which SKU was consumed.
            sku = params[0];

            if (billingService != null)  {
                // 3 is the billing API version, and the int reply is narrowed to a byte for the
                // listener.
                responseCode = (byte) billingService.consumePurchase(3, AppContext.mContext.getPackageName(), sku.getPurchaseToken());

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
            listener.handleAsyncInAppItemConsumption(result,sku);
        }
    }
}
