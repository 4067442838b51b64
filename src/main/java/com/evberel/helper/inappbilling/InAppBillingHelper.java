/*
 * Forwards in-app billing calls to the IABManager singleton, which it looks up by reflection and
 * only in client or standalone app contexts. The helper is itself a lazily created singleton. Each
 * public method is synchronized and first calls isManagerAvailable, which caches the manager in a
 * static field. It then delegates inside a try/catch, so exceptions from the manager are logged as
 * warnings instead of propagating. When the manager is unavailable or throws, void calls do
 * nothing and boolean queries return false.
 */
package com.evberel.helper.inappbilling;

import androidx.fragment.app.FragmentManager;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.IABManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InAppBillingHelper implements IABInterface {
    private static InAppBillingHelper instance;
    /**
     * Cached manager shared by all calls. It stays null until a reflective lookup yields an
     * object, so a failed lookup is retried on the next call.
     */
    private static IABInterface iabManager;

    public static InAppBillingHelper sharedInstance() {
        if (instance == null) {
            instance = new InAppBillingHelper();
        }

        return instance;
    }

    /**
     * Gate for every delegating method: true only when the app context allows billing and a
     * manager instance is cached.
     */
    private static boolean isManagerAvailable() {
        if (!AppContext.isClientApp() && !AppContext.isStandaloneApp()) {
            return false;
        }

        if (iabManager == null) {
            try {
                // Invokes the static sharedInstance method with a null receiver, as a static call
                // requires, and casts the result to IABInterface.
                Method instanceMethod = IABManager.class.getDeclaredMethod("sharedInstance");
                Object classInstance = instanceMethod.invoke(null);
                iabManager = (IABInterface) classInstance;
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // A reflection failure leaves iabManager null and reports the manager as
                // unavailable, so the lookup runs again next time.
                SIGNificantLog.e("IABManagerInstance is not available", e);
                return false;
            }
        }

        return iabManager != null;
    }

    @Override
    public synchronized void connect() {
        if (isManagerAvailable()) {
            try {
                iabManager.connect();
            } catch (Exception e) {
                SIGNificantLog.w("connect IABManager failed", e);
            }
        }
    }

    @Override
    public synchronized boolean enableInAppPurchases() {
        if (isManagerAvailable()) {
            try {
                return iabManager.enableInAppPurchases();
            } catch (Exception e) {
                SIGNificantLog.w("IABManager enableInAppPurchases failed", e);
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isInventoryAvailable() {
        if (isManagerAvailable()) {
            try {
                return iabManager.isInventoryAvailable();
            } catch (Exception e) {
                SIGNificantLog.w("IABManager isInventoryAvailable failed", e);
            }
        }
        return false;
    }

    @Override
    public synchronized void showIabPurchaseDialog(FragmentManager fragmentManager) {
        // A null fragment manager skips the dialog before availability is even checked.
        if (fragmentManager != null && isManagerAvailable()) {
            try {
                iabManager.showIabPurchaseDialog(fragmentManager);
            } catch (Exception e) {
                SIGNificantLog.w("IABManager showIabPurchaseDialog failed", e);
            }
        }
    }

    @Override
    public synchronized boolean hasValidSignatureSubscription() {
        if (isManagerAvailable()) {
            try {
                return iabManager.hasValidSignatureSubscription();
            } catch (Exception e) {
                SIGNificantLog.w("IABManager hasValidSignatureSubscription failed", e);
            }
        }
        return false;
    }

    @Override
    public synchronized void onDestroy() {
        if (isManagerAvailable()) {
            try {
                iabManager.onDestroy();
            } catch (Exception e) {
                SIGNificantLog.w("IABManager onDestroy failed", e);
            }
        }
    }
}
