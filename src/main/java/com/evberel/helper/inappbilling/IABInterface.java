/*
 * Contract for in-app billing: connecting, enabling purchases, inventory and subscription checks,
 * showing the purchase dialog, and teardown.
 */
package com.evberel.helper.inappbilling;

import androidx.fragment.app.FragmentManager;

public interface IABInterface {

    void connect();

    boolean enableInAppPurchases();

    boolean isInventoryAvailable();

    void showIabPurchaseDialog(FragmentManager fragmentManager);

    boolean hasValidSignatureSubscription();

    void onDestroy();

}
