package com.evberel.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.testing.Host;
import com.evberel.ui.SOPPermissionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The in-app subscription (opt_inapp_purchase -> InAppBillingHelper.showIabPurchaseDialog), on the
 * SDK's SOPPermissionActivity. The billing stand-in lists the two subscriptions unpaid; buying one has no
 * offer to take, so the app shows dialog 127. The dialog's list needs DocumentImage (IABAdapter.getGroupView
 * inflates through AppContext.getLayoutInflater(true) -> getDocumentImage), and the free-signature counter
 * (WorkstepCounter) stops in its static initialiser on a hidden string: both blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void storeListsTheUnpaidSubscriptionsAndBuyingFindsNoOffer() {
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        InAppBillingHelper billing = InAppBillingHelper.sharedInstance();
        // DocumentImage.onResume reconnects
        billing.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(billing.isInventoryAvailable());
        assertFalse(billing.hasValidSignatureSubscription());

        // what the purchase dialog lists (its rows are inflated through DocumentImage: see above)
        HashMap<String, PurchaseBundle> items = IABManager.sharedInstance().getIabItems();
        assertEquals(new HashSet<>(Arrays.asList(IABManager.SKU_signature_subscription, IABManager.SKU_signature_subscription_year)),
                items.keySet());
        PurchaseBundle monthly = items.get(IABManager.SKU_signature_subscription);
        assertTrue(monthly.isSubscription());
        assertNull(monthly.getMiddle());
        assertFalse(IABManager.sharedInstance().isPaying());

        // the row's buy button
        IABManager.sharedInstance().launchBillingFlow(monthly.getLeft());
        assertEquals(Integer.valueOf(127), shadowOf(activity).getLastShownDialogId());
    }
}
