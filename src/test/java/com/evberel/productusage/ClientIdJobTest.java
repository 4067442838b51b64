package com.evberel.productusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evberel.sdk.SdkManager;
import com.evberel.testing.Host;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device / client id (SdkManager.getClientId through DeviceUuidFactory) stays the same across
 * calls and across a new start of the app's process, which finds it in the stored preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientIdJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    /** What a new process starts with. */
    private static void newProcess() {
        for (String field : new String[] {"sUuid", "sDeviceIdOnly", "sUserMail", "sUuidString", "sDeviceIdOnlyString"}) {
            ReflectionHelpers.setStaticField(DeviceUuidFactory.class, field, null);
        }
    }

    @Test
    public void clientIdIsStableAcrossCallsAndStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        newProcess();
        String first = SdkManager.sharedInstance().getClientId(context);
        assertTrue(first.startsWith(UpdateLicenseActiveStateConfiguration.PLATFORM_ID + " "));
        assertEquals(first, SdkManager.sharedInstance().getClientId(context));

        newProcess();
        assertEquals(first, SdkManager.sharedInstance().getClientId(context));
        assertEquals(first.substring(first.lastIndexOf(' ') + 1), DeviceUuidFactory.getDeviceUuid().toString());
    }
}
