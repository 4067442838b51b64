// Stand-in for com.android.vending.billing.IInAppBillingService (the AIDL interface of the old
// in-app billing v3 service of the Play Store; never on Maven). There is no store here, so
// Stub.asInterface answers with a local service that is always unpaid: SKU details list the SKUs
// asked for (ids only, no price), purchase lists are empty, buying is refused as unavailable and
// consuming finds nothing owned.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder if it is local, else the unpaid local service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Generated AIDL code returns null for a null binder and a proxy to the remote service
            // for a remote one; here both cases get the local Unpaid service, so no call ever
            // reaches the store.
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Unpaid extends Stub {

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (skus != null) {
                    for (String sku : skus) {
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type)
                                    .put("price", "").put("title", sku).put("description", "").toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // No BUY_INTENT entry is put in, so a caller that reads it without first checking
                // RESPONSE_CODE gets null.
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
                answer.putString("INAPP_CONTINUATION_TOKEN", null);
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
