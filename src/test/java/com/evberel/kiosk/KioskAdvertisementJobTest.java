/*
 * Drives the kiosk advertisement mode through the SDK managers, using a control XML written to a
 * temporary file. The tests parse the file, start the advertisement activity or dialog, check
 * which slide show view is visible first, and end the mode again. Each test initialises AppContext
 * with a fresh activity, and KioskAdvertisementHandler.onDestroy runs after every test. If the
 * control file's root element has another name, no screens are read and starting the mode throws
 * ArgumentNullException.
 */
package com.evberel.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.kiosk.ui.AdvertisementActivity;
import com.evberel.kiosk.ui.AdvertisementImageSwitcher;
import com.evberel.kiosk.ui.AdvertisementVideoView;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.testing.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SDK's kiosk start shows the slide show of the advertisement screens read from a control file. */
@RunWith(RobolectricTestRunner.class)
public class KioskAdvertisementJobTest {

    /**
     * Two screens, and the default attribute names "welcome". The started screen is therefore the
     * second one, whose slide show holds two items: an image with interval 3 and a video. The
     * one-video "idle" screen is parsed but not started.
     */
    private static final String CONTROL = "<SIGNificantControl><AdvertisementScreens default=\"welcome\">"
            + "<AdvertisementScreen id=\"idle\" backColor=\"#000000\"><slideShow width=\"100\" height=\"50\">"
            + "<video path=\"idle.mp4\"/></slideShow></AdvertisementScreen>"
            + "<AdvertisementScreen id=\"welcome\" backColor=\"#FFFFFF\"><slideShow x=\"10\" y=\"20\" width=\"320\" height=\"240\">"
            + "<image path=\"welcome.png\" interval=\"3\"/><video path=\"clip.mp4\"/></slideShow>"
            + "<label text=\"Welcome\" vTextAlign=\"Top\" hTextAlign=\"Left\" textColor=\"#112233\"/>"
            + "</AdvertisementScreen></AdvertisementScreens></SIGNificantControl>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void reset() {
        KioskAdvertisementHandler.onDestroy();
    }

    /**
     * Writes the XML as UTF-8 to kiosk.xml in the temporary folder; TemporaryFolder.newFile throws
     * if that name already exists, so each test may call this once.
     */
    private File control(String xml) throws Exception {
        File file = folder.newFile("kiosk.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Depth-first search that checks the view itself before its children in child order, and
     * returns the first match or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void advertisementActivityPlaysTheDefaultScreensSlideShow() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // The test reads the started intent from this activity's shadow, so AppContext must hold
        // this activity.
        AppContext.init(app);
        assertTrue(SdkManager.sharedInstance().getAdvertisementScreensFromFile(control(CONTROL)));

        SdkManager.sharedInstance().startAdvertisementModeActivity();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), started.getComponent().getClassName());
        // The chosen screen travels to the activity as a parcelable extra keyed by its class name.
        AdvertisementScreen screen = started.getParcelableExtra(AdvertisementScreen.class.getName());
        assertEquals("welcome", screen.mId);
        assertEquals(2, screen.getAdvertisementSlideShow().getSlideShowItems().size());

        // Building with the started intent hands the activity the same extra; idling the main
        // looper then runs the posted work, so the slide show has begun before its views are
        // checked.
        ActivityController<AdvertisementActivity> kiosk = Robolectric.buildActivity(AdvertisementActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        View content = kiosk.get().findViewById(android.R.id.content);
        // the first item is the image, shown for 3 seconds before the video
        assertEquals(View.VISIBLE, find(content, AdvertisementImageSwitcher.class).getVisibility());
        assertEquals(View.INVISIBLE, find(content, AdvertisementVideoView.class).getVisibility());

        // Ending the mode finishes the activity; the controller is then driven through pause, stop
        // and destroy so its lifecycle completes.
        SdkManager.sharedInstance().endAdvertisementModeActivity();
        assertTrue(kiosk.get().isFinishing());
        kiosk.pause().stop().destroy();
    }

    @Test
    public void advertisementDialogShowsOverTheCurrentScreenUntilEnded() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(app);
        assertTrue(SignOnPhoneSdkManager.sharedInstance().getAdvertisementScreensFromFile(control(CONTROL)));

        SignOnPhoneSdkManager.sharedInstance().startAdvertisementModeDialog();
        // The dialog only appears once posted main-looper work has run.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SignOnPhoneSdkManager.sharedInstance().endAdvertisementModeDialog();
        // Dismissal is also posted, so the looper is idled again before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void controlFileWithAnotherRootLeavesNoScreenToStart() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(app);

        // Only the root element's name changes, and that alone makes reading the screens return
        // false.
        assertFalse(SdkManager.sharedInstance().getAdvertisementScreensFromFile(control(CONTROL.replace("SIGNificantControl", "Control"))));
        try {
            SdkManager.sharedInstance().startAdvertisementModeActivity();
            // Reached only if no exception was thrown; the catch also checks that no activity was
            // started.
            throw new AssertionError("started without screens");
        } catch (ArgumentNullException expected) {
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        }
    }
}
