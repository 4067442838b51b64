package com.evberel.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.testing.ReservingPath;
import com.evberel.ui.EnrollActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;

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

import java.util.List;

/** EnrollActivity from its intent filter (significant-enroll://enroll|verify?...). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReservingPath.class)
public class EnrollJobTest {

    /** The argument GenericSimpleDialog keeps its type under. */
    private static final String TYPE_KEY = "extra_id";

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    private ActivityController<EnrollActivity> controller;

    private EnrollActivity start(Intent intent) {
        controller = Robolectric.buildActivity(EnrollActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    /** The VIEW intent a browser sends for the link, resolved the way the system does. */
    private static Intent linkIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, handlers.size());
        assertEquals(EnrollActivity.class.getName(), handlers.get(0).activityInfo.name);
        return intent.setClassName(RuntimeEnvironment.getApplication(), handlers.get(0).activityInfo.name);
    }

    @Test
    public void enrollLinkShowsTheUserAndProfileToEnroll() {
        EnrollActivity activity = start(linkIntent("significant-enroll://enroll?biouser_id=alice&profilename=tablet&server=localhost&port=1&path=bio"));
        ShadowLooper.idleMainLooper();

        assertEquals("alice", ((TextView) activity.findViewById(R.id.textViewUserID)).getText().toString());
        assertEquals("tablet", ((TextView) activity.findViewById(R.id.textViewProfileName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutEnroll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayoutVerify).getVisibility());
    }

    @Test
    public void verifyLinkWithoutUserIsRefused() {
        EnrollActivity activity = start(linkIntent("significant-enroll://verify?profilename=tablet"));
        ShadowLooper.idleMainLooper();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
        assertNotNull(dialog);
        assertEquals(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS.name(),
                dialog.getArguments().getString(TYPE_KEY));
    }
}
