package com.evberel.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What Android's Activity.showDialog does and Robolectric's doesn't: ShadowActivity.showDialog asks
 * onCreateDialog(int) only, while the app's activities override onCreateDialog(int, Bundle) to hand
 * their dialogs to DialogHandler; this runs the platform's own showDialog.
 * Use with {@code @Config(shadows = ManagedDialogs.class)}.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface PlatformActivity {

        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
