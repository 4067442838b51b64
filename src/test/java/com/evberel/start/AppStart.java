/*
 * Runs the launcher activity end to end and prints what it shows. It signs the package, starts a
 * local server on the port of the default server URL, and builds the launcher with an intent
 * chosen from system properties. It then lets the main looper run for about five seconds and
 * prints the visible view tree, any dialogs and, in native graphics mode, a screenshot. A failure
 * during setup is printed instead of failing the test, so the state reached so far is still shown.
 * The server is stopped in a finally block in every case.
 */
package com.evberel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evberel.client.SIGNificant4AndroidActivity;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * The start (README): runs the app from its launcher with Robolectric as the host, the stand-in
 * server on localhost behind the server-URL setting, and prints what the screen shows. Not part of
 * the test run (surefire leaves it out unless the {@code start} profile asks for it).
 * <p>
 * {@code -Dapp.intent=link} opens a link to a workstep that the stand-in serves; any other
 * {@code scheme:...} value is opened as a link, a file path as ACTION_VIEW on that file.
 * {@code -Dapp.seed=a.pdf,b.pdf} seeds the stand-in (default: the app's demo contract).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void start() throws Exception {
        // Signing happens before the activity is built, so the launcher finds a signed package
        // from its first lookup.
        Host.signPackage();
        // The server-URL setting keeps its default (a localhost URL): the stand-in listens there.
        Uri serverUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.pref_default_server4_url));
        // The port comes from the default server URL resource, so the app reaches this server
        // without changing any setting.
        StandInServer server = StandInServer.start(serverUrl.getPort(), seeds());
        try {
            System.out.println("stand-in server: " + server.getBaseUrl());

            ActivityController<SIGNificant4AndroidActivity> controller =
                    Robolectric.buildActivity(SIGNificant4AndroidActivity.class, intent(server));
            try {
                controller.setup();
                // Fifty rounds of an idle and a 100 ms sleep give about five seconds for work on
                // other threads to post results back. The final idle runs whatever arrived during
                // the last sleep.
                for (int i = 0; i < 50; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Throwable e) {
                System.out.println("the activity stopped: " + e);
                // Only frames from the app's own packages are printed to keep the trace short;
                // each cause below is shown with its top frame alone.
                for (StackTraceElement frame : e.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.evberel")) {
                        System.out.println("  at " + frame);
                    }
                }
                for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                    System.out.println("  caused by: " + cause + " at " + cause.getStackTrace()[0]);
                }
            }
            print(controller.get());
        } finally {
            server.stop();
        }
    }

    private static File[] seeds() throws Exception {
        // A comma-separated list such as "a.pdf,b.pdf" becomes two files relative to the working
        // directory. An empty or missing property seeds the demo contract from the raw resources.
        String seed = System.getProperty("app.seed", "");
        if (!seed.isEmpty()) {
            String[] names = seed.split(",");
            File[] files = new File[names.length];
            for (int i = 0; i < names.length; i++) {
                files[i] = new File(names[i]);
            }
            return files;
        }
        return new File[] { new File("src/main/res/raw/demo_contract.pdf") };
    }

    private static Intent intent(StandInServer server) {
        String value = System.getProperty("app.intent", "");
        // With an empty app.intent property this launcher intent is used unchanged.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // "link" is replaced by the link for the first seeded workstep, which then goes through
        // the scheme check below like any other URI.
        if (value.equals("link")) {
            value = server.linkFor(server.getSeededWorkstepIds().get(0));
        }
        // Matches a leading URI scheme: a letter, then letters, digits, "+", "." or "-", then a
        // colon. So "mailto:x" becomes an ACTION_VIEW of that URI, while "docs/a.pdf" falls
        // through to the file branch.
        if (value.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        } else if (!value.isEmpty()) {
            File file = new File(value).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type depends on the extension alone. "A.PDF" gives application/pdf, and any
            // other name gives text/xml.
            intent.setDataAndType(Uri.fromFile(file), value.toLowerCase().endsWith(".pdf") ? "application/pdf" : "text/xml");
        }
        System.out.println("intent: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        return intent;
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printViews(root, "  ");
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // Dialog fragments whose dialog has not been created have no window to print, so
                // they are skipped.
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    printDialog(((DialogFragment) fragment).getDialog());
                }
            }
        }
        // Also prints the most recent dialog shown through Robolectric, which covers dialogs not
        // held by a fragment.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printDialog(dialog);
        }
        screenshot(root);
    }

    private static void printDialog(Dialog dialog) {
        System.out.println("dialog: " + dialog.getClass().getName());
        if (dialog.getWindow() != null) {
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void printViews(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each view prints at most one line, tested in this order. Button comes before TextView
        // because a Button is also a TextView. Children keep the parent's indent, so the output is
        // a flat list.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            System.out.println(indent + "toolbar: " + ((Toolbar) view).getTitle());
        } else if (view instanceof Button) {
            System.out.println(indent + "button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "item: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    /** Only where Robolectric's native graphics runs (Linux x86_64; the start profile switches it on). */
    private static void screenshot(View root) throws Exception {
        // Returns early unless native graphics mode is on, and also when the root has not been
        // laid out and has zero width.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")) || root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and each run overwrites the previous
        // screenshot.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getPath());
    }
}
