/*
 * Robolectric tests that start EnrollActivity from the intent a browsable VIEW link resolves to,
 * then check the views, dialog, HTTP request or signature grid it ends up with. start builds the
 * activity and keeps its controller, and leave tears that controller down after each test, so
 * leave relies on start having run first. authorizationSentByEnrollLink stores server credentials
 * in the default preferences and listens on a loopback socket. It then confirms enrollment through
 * the data dialog and reads back the Authorization header of the request that arrives.
 */
package com.evberel.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.ui.EnrollActivity;
import com.evberel.ui.adapters.SignatureImageAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.UserDataDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** EnrollActivity from its intent filter (significant-enroll://enroll|verify?...). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReservingPath.class)
public class EnrollJobTest {

    /** The argument GenericSimpleDialog keeps its type under. */
    private static final String TYPE_KEY = "extra_id";

    /**
     * Runs once before any test in the class, so the key store from Host is installed before the
     * first activity starts.
     */
    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private ActivityController<EnrollActivity> controller;

    private EnrollActivity start(Intent intent) {
        // setup() drives the activity through create, start, resume and visible; the controller is
        // kept so leave can end the same instance.
        controller = Robolectric.buildActivity(EnrollActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void leave() {
        // Ends the lifecycle in order; when a test calls this itself and then starts again, the
        // @After run ends the second activity.
        controller.pause().stop().destroy();
    }

    /** The VIEW intent a browser sends for the link, resolved the way the system does. */
    private static Intent linkIntent(String link) {
        // The BROWSABLE category is added so only filters that accept links from a browser match,
        // as they would for a real link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one handler, EnrollActivity, proves the manifest filter alone routes the link
        // there.
        assertEquals(1, handlers.size());
        assertEquals(EnrollActivity.class.getName(), handlers.get(0).activityInfo.name);
        // Making the intent explicit lets Robolectric build the activity the query found.
        return intent.setClassName(RuntimeEnvironment.getApplication(), handlers.get(0).activityInfo.name);
    }

    @Test
    public void enrollLinkShowsTheUserAndProfileToEnroll() {
        EnrollActivity activity = start(linkIntent("significant-enroll://enroll?biouser_id=alice&profilename=tablet&server=localhost&port=1&path=bio"));
        // Runs work posted to the main looper so the views hold the parsed link values before they
        // are read.
        ShadowLooper.idleMainLooper();

        assertEquals("alice", ((TextView) activity.findViewById(R.id.textViewUserID)).getText().toString());
        assertEquals("tablet", ((TextView) activity.findViewById(R.id.textViewProfileName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutEnroll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayoutVerify).getVisibility());
    }

    @Test
    public void verifyLinkWithoutUserIsRefused() {
        // The link has no biouser_id, which the activity must reject with the error dialog.
        EnrollActivity activity = start(linkIntent("significant-enroll://verify?profilename=tablet"));
        ShadowLooper.idleMainLooper();

        // The dialog's arguments keep its type as the enum name, so the name string is compared.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
        assertNotNull(dialog);
        assertEquals(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS.name(),
                dialog.getArguments().getString(TYPE_KEY));
    }

    /** Enrols from the link against a local server and returns the Authorization header it received. */
    private String authorizationSentByEnrollLink(String storedServerUrl) throws Exception {
        // commit() writes synchronously, so the credentials are stored before the activity is
        // built and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_bioserver_url", storedServerUrl)
                .putString("pref_key_bioserver_username", "anna")
                .putString("pref_key_bioserver_password", "s3cret")
                .putBoolean("pref_key_bioserver_use_credentials", true)
                .commit();
        // Port 0 picks a free port, backlog 1, bound to loopback; the link passes getLocalPort so
        // the activity connects here.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accept waits at most 10 seconds and then throws SocketTimeoutException instead of
            // hanging when no request comes.
            server.setSoTimeout(10000);
            EnrollActivity activity = start(linkIntent("significant-enroll://enroll?biouser_id=alice&profilename=tablet&protocol=http&server=127.0.0.1&port="
                    + server.getLocalPort() + "&path=bio"));
            UserDataDialog.newInstance("alice", "tablet", true, true, 0, true).show(activity.getSupportFragmentManager(), "EnrollmentDataDialog");
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ((UserDataDialog) activity.getSupportFragmentManager().findFragmentByTag("EnrollmentDataDialog")).getDialog();
            // Pressing the positive button is what starts the enrollment request.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            try (Socket request = server.accept()) {
                // ISO-8859-1 maps each byte to one char, so header bytes decode unchanged.
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.ISO_8859_1));
                String authorization = null;
                // Reads header lines up to the blank line that ends them, or end of stream; the
                // body is never read.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // Header names are case-insensitive, so the line is compared in lower case;
                    // the last Authorization line wins, and null means none arrived.
                    if (line.toLowerCase().startsWith("authorization:")) {
                        authorization = line.substring("authorization:".length()).trim();
                    }
                }
                return authorization;
            }
        }
    }

    @Test
    public void storedCredentialsGoOnlyToTheStoredServer() throws Exception {
        // Basic scheme: "anna:s3cret" in Base64, NO_WRAP keeping it on one line with no trailing
        // newline, as a header needs.
        String stored = "Basic " + Base64.encodeToString("anna:s3cret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        assertNotEquals(stored, authorizationSentByEnrollLink("http://bio.example.com/bio/"));
        // Ends the first activity before the next start replaces the controller.
        leave();
        assertEquals(stored, authorizationSentByEnrollLink("http://127.0.0.1:8080/bio/"));
    }

    @Test
    public void loweringTheRequiredCountToTheEmptySlotsKeepsTheGivenSignature() {
        EnrollActivity activity = start(linkIntent("significant-enroll://enroll?biouser_id=alice&profilename=tablet&server=localhost&port=1&path=bio"));
        SignatureImageAdapter grid = (SignatureImageAdapter) ((GridView) activity.findViewById(R.id.gridViewEnroll)).getAdapter();
        Bitmap signature = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // One given signature leaves the remaining required slots empty.
        grid.addSignature(signature);

        // six required, one given: five slots stay empty, and five become the new count
        grid.onPreferenceNumberOfRequiredSignsChanged(EnrollActivity.sNumberOfRequiredSigns - 1);

        // The grid's count follows the lowered requirement.
        assertEquals(EnrollActivity.sNumberOfRequiredSigns - 1, grid.getCount());
        // assertSame checks identity, so the very bitmap added stays at position 0.
        assertSame(signature, grid.getItem(0));
    }
}
