package com.evberel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.evberel.client.SIGNificant4AndroidActivity;

import androidkeystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * What a device gives the app and Robolectric doesn't: the key store behind EncryptedSharedPreferences
 * and a signed package.
 */
public final class Host {

    private Host() {
    }

    /** The stand-in key store; call it from a test class's static block, so it is there before the Application starts. */
    public static void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    /** Signs the app's package with a certificate, as the installer does on a device. */
    public static void signPackage() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {
                new Signature(Files.readAllBytes(Paths.get("src/main/res/raw/democertificate.der")))
        };
    }

    /**
     * The launcher, signed, as far as its onCreate runs: it stops in WorkstepCounter's hidden strings
     * (README), after the document view, the navigation drawer and the thumbnail list are set up.
     */
    public static SIGNificant4AndroidActivity startLauncher() throws IOException {
        signPackage();
        ActivityController<SIGNificant4AndroidActivity> controller = Robolectric.buildActivity(SIGNificant4AndroidActivity.class);
        try {
            controller.create();
        } catch (Throwable stoppedInWorkstepCounter) {
            // the known stop
        }
        return controller.get();
    }

    /** Lets the main looper run, for up to five seconds, until the condition holds (work on other threads posts back to it). */
    public static void awaitOnMainLooper(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
