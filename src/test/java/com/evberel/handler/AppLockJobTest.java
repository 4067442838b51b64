/*
 * Tests the app lock dialog that AppLockHandler.init(true) shows on a newly set-up
 * SOPPermissionActivity. Each test types into the dialog's user and password fields and clicks its
 * neutral button. One test stores credentials first and checks that a wrong password leaves the
 * dialog open with the session error text. The other clears the stored pair and checks that the
 * first entry is saved and moves the session end forward by at least the default timeout.
 * AppLockHandler.onDestroy runs after every test.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ManagedDialogs;
import com.evberel.ui.SOPPermissionActivity;
import com.evberel.ui.dialog.AuthentificationDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app lock. AppLockHandler.init(true) shows dialog 97 on the current activity (here the SDK's
 * SOPPermissionActivity, which hands its managed dialogs to DialogHandler as DocumentImage does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class AppLockJobTest {

    @BeforeClass
    public static void host() {
        // Runs once for the class, before any test builds an activity.
        Host.installKeyStore();
    }

    @After
    public void stopTimer() {
        // AppLockHandler keeps its session in static fields such as sAppSessionTimeEnding, so each
        // test ends it here rather than leaving it running into the next test.
        AppLockHandler.onDestroy();
    }

    /**
     * Preference keys are string resources, so the tests read the same key text the handler uses.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AuthentificationDialog lockDialog() {
        // The activity is built and set up first so that it is the current activity the lock
        // dialog is shown on; the local variable is not used afterwards.
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        AppLockHandler.init(true);
        // The cast holds only if init(true) showed no other dialog after the lock dialog.
        return (AuthentificationDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(AuthentificationDialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.dialog_authentification_user_input)).setText(user);
        ((EditText) dialog.findViewById(R.id.dialog_authentification_password_input)).setText(password);
        // In this dialog the neutral button submits the typed user and password.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    /**
     * The stored credentials' SHA can't be had here: SoapEnvelopeHeader.SHAsum takes its digest name from a
     * hidden string (SoapEnvelopeHeader.java:345), so only the refusal is tested.
     */
    @Test
    public void lockDialogAtStartRefusesAWrongPasswordAndStaysOpen() {
        // With credentials already stored, the entry is checked against them instead of being
        // saved.
        AppContext.mPreferences.putString(key(R.string.pref_key_server_username), "anna");
        AppContext.mPreferences.putString(key(R.string.pref_key_server_password), "s3cret");
        AuthentificationDialog dialog = lockDialog();
        assertTrue(dialog.isShowing());

        enter(dialog, "anna", "wrong");
        assertTrue(dialog.isShowing());
        // A refused entry leaves the dialog showing and puts the session error string into its
        // information text.
        assertEquals(key(R.string.dialog_authentification_appsession_error),
                ((TextView) dialog.findViewById(R.id.dialog_authentification_information_text)).getText().toString());
    }

    @Test
    public void withoutStoredPasswordTheFirstCredentialsAreStoredAndStartTheSession() {
        AppContext.mPreferences.remove(key(R.string.pref_key_server_username));
        AppContext.mPreferences.remove(key(R.string.pref_key_server_password));
        AuthentificationDialog dialog = lockDialog();

        // Read before the click, so a session end set from the clock during the click must be at
        // least before plus the timeout. For example, before = 1000 and a timeout of t ms require
        // an end of 1000 + t or later.
        long before = System.currentTimeMillis();
        enter(dialog, "bert", "first");
        // With nothing stored the entry is accepted: the dialog closes and the typed pair becomes
        // the stored credentials.
        assertFalse(dialog.isShowing());
        assertEquals("bert", AppContext.mPreferences.getString(key(R.string.pref_key_server_username), null));
        assertEquals("first", AppContext.mPreferences.getString(key(R.string.pref_key_server_password), null));
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertTrue(AppLockHandler.sAppSessionTimeEnding >= before + res.getInteger(R.integer.pref_default_appsession_timeout));
    }
}
