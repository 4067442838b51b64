/*
 * Saves one customer with SOPFileHandler and opens SOPServiceProviderActivity. The intent that
 * activity starts for a result is then used to build SOPOnlineActivity, the token screen for that
 * customer. Controllers go into started, and SopSettingsJobTest.leave tears them down after each
 * test. The checks stop before any request reaches the provider URL: the screen shows the
 * customer's name and the token field, and an empty token only raises a toast.
 */
package com.evberel.signonphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.testing.Host;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.SOPServiceProviderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The service provider chosen earlier (the customer file SOPServiceProviderActivity writes on
 * a tap) opens the token screen for that provider; an empty token sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SopOnlineJobTest {

    /** Never called: these paths stop before the first SignOnPhone request. */
    private static final String PROVIDER_URL = "http://localhost:1/JobProcessingService.asmx";

    private Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void leave() {
        SopSettingsJobTest.leave(started);
    }

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        // Grants each listed permission on the shadow application before any screen opens.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private SOPOnlineActivity tokenScreenOfSavedProvider(String url) {
        // With this customer saved, setting up the provider screen starts SOPOnlineActivity for a
        // result, and the test reads that intent from the shadow.
        SOPFileHandler.saveCustomerToFile(new SOPCustomer(url, "Stand-in bank"));
        ActivityController<SOPServiceProviderActivity> providers = Robolectric.buildActivity(SOPServiceProviderActivity.class, new Intent()).setup();
        started.add(providers);
        Intent next = shadowOf(providers.get()).getNextStartedActivityForResult().intent;
        assertEquals(SOPOnlineActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the token screen is
        // built from that intent here.
        ActivityController<SOPOnlineActivity> online = Robolectric.buildActivity(SOPOnlineActivity.class, next).setup();
        started.add(online);
        return online.get();
    }

    @Test
    public void savedProviderOpensItsTokenScreen() {
        SOPOnlineActivity online = tokenScreenOfSavedProvider(PROVIDER_URL);
        // The toolbar shows the saved customer's name.
        assertEquals("Stand-in bank", ((TextView) online.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, online.findViewById(R.id.editTextToken).getVisibility());
    }

    @Test
    public void emptyTokenIsRefusedWithoutARequest() {
        SOPOnlineActivity online = tokenScreenOfSavedProvider(PROVIDER_URL);
        ((EditText) online.findViewById(R.id.editTextToken)).setText("");
        online.findViewById(R.id.AcceptTokenButton).performClick();

        assertEquals(app.getString(R.string.signonphone_toast_message_no_token_available), ShadowToast.getTextOfLatestToast());
        // After the empty token, the token page stays visible and the progress container is not
        // shown.
        assertEquals(View.VISIBLE, online.findViewById(R.id.signOnPhoneRootContainer).getVisibility());
        assertEquals(View.INVISIBLE, online.findViewById(R.id.progressTokenContainer).getVisibility());
    }
}
