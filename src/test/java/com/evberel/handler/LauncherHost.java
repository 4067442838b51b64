/*
 * Base for tests on the launcher: sets up the key store once per class and, before each test,
 * starts a DocumentImage into screen and clears the current dialog activity.
 */
package com.evberel.handler;

import com.evberel.helper.AppContext;
import com.evberel.testing.Host;
import com.evberel.ui.DocumentImage;

import org.junit.Before;
import org.junit.BeforeClass;

/** The launcher as far as its onCreate runs (Host.startLauncher). */
abstract class LauncherHost {

    protected DocumentImage screen;

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Before
    public void startLauncher() throws Exception {
        screen = Host.startLauncher();
        AppContext.mCurrentDialogActivity = null;
    }
}
