/*
 * Exercises NotificationHandler's shared instance against Robolectric's notification manager. The
 * tests cover the accessory service registering a low-importance channel and going to the
 * foreground, and posting with and without the POST_NOTIFICATIONS permission. They also cover a
 * forced post on a low-importance channel being removed after the auto-dismiss interval.
 * NotificationHandler.onDestroy runs after every test, so each test starts from a reset handler.
 */
package com.evberel.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.evberel.accessory.AccessoryService;
import com.evberel.handler.NotificationHandler;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Notifications go through NotificationHandler. The accessory service registers its channel
 * and runs in the foreground; the accessory signing screen then shows its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    /**
     * The channel id used by the accessory service; the other tests register a channel under the
     * same id themselves.
     */
    private static final String CHANNEL = "accessory_foregroundservice";

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void reset() {
        NotificationHandler.onDestroy();
    }

    /**
     * Looked up from the Robolectric application on each call, so every assertion reads the same
     * manager the code under test posts to.
     */
    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void accessoryServiceMakesItsChannelAndTheSigningScreenPostsItsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Runs onCreate and then onStartCommand with flags 0 and start id 1; after that the
        // channel must exist and the service must be in the foreground.
        ServiceController<AccessoryService> service = Robolectric.buildService(AccessoryService.class).create().startCommand(0, 1);

        assertEquals(NotificationManager.IMPORTANCE_LOW, manager().getNotificationChannel(CHANNEL).getImportance());
        // A non-null value shows that the service called startForeground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // what SOPCaptureAccessorySignature.showForegroundNotification does
        BaseNotification notification = service.get().getForegroundNotification();
        notification.setContentTitleId(R.string.accessory_foregroundservice_notification_connection_waiting);
        NotificationHandler.sharedInstance().showNotification(app, notification, true);

        // Looked up by a null tag and the notification's own id, as the handler posts it.
        Notification posted = shadowOf(manager()).getNotification(null, notification.getNotificationId());
        assertEquals(CHANNEL, posted.getChannelId());
        assertEquals(app.getString(R.string.accessory_foregroundservice_notification_connection_waiting),
                posted.extras.getString(Notification.EXTRA_TITLE));
        // The ongoing flag must be set on the posted notification, tested bit-wise because flags
        // holds several bits.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Destroys the service so it does not remain started after the test.
        service.destroy();
    }

    @Test
    public void withoutNotificationPermissionNoChannelIsMadeAndNothingPosted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The channel is added with high importance, yet it never reaches the manager while the
        // permission is denied.
        NotificationHandler.sharedInstance().addNotificationChannel(new NotificationChannel(CHANNEL, R.string.significant_app_name_signonphone,
                NotificationManager.IMPORTANCE_HIGH));

        // Even the forcing call posts nothing without the permission.
        NotificationHandler.sharedInstance().showNotification(app, new BaseNotification(null, 7, CHANNEL, true), true);

        // Both the channel and the notification are absent, so the permission gates channel
        // creation as well as posting.
        assertNull(manager().getNotificationChannel(CHANNEL));
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void lowImportanceChannelPostsOnlyWhenForcedAndDismissesWhatIsNotOngoing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHandler.sharedInstance().addNotificationChannel(new NotificationChannel(CHANNEL, R.string.significant_app_name_signonphone,
                NotificationManager.IMPORTANCE_LOW));

        // The two-argument call does not force, and on a low-importance channel nothing is posted.
        NotificationHandler.sharedInstance().showNotification(app, new BaseNotification(null, 7, CHANNEL, true));
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());

        NotificationHandler.sharedInstance().showNotification(app, new BaseNotification(null, 8, CHANNEL, true), true);
        // The same call with true posts exactly one notification.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        // Advances the main looper by the interval read from the resource; the delayed dismissal
        // runs within that time and leaves no notification.
        ShadowLooper.idleMainLooper(app.getResources().getInteger(R.integer.notification_autoDismissInMillis), TimeUnit.MILLISECONDS);
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }
}
