package com.evberel.handler;

import com.evberel.client.SIGNificant4AndroidActivity;
import com.evberel.helper.AppContext;
import com.evberel.testing.Host;
import com.evberel.ui.DocumentImage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher as far as its onCreate runs: it stops in WorkstepCounter's hidden strings (README),
 * after the document view, the navigation drawer and the thumbnail list are set up.
 */
abstract class LauncherHost {

    protected DocumentImage screen;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void startLauncher() throws Exception {
        Host.signPackage();
        ActivityController<SIGNificant4AndroidActivity> controller = Robolectric.buildActivity(SIGNificant4AndroidActivity.class);
        try {
            controller.create();
        } catch (Throwable stoppedInWorkstepCounter) {
            // the known stop
        }
        screen = controller.get();
        AppContext.mCurrentDialogActivity = null;
    }
}
