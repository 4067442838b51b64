package com.evberel.ui;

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
 * A gap of Robolectric's host that the signing screens run into; use with
 * {@code @Config(shadows = {com.evberel.testing.ReservingPath.class, SigningHostShadows.ManagedDialogs.class})}.
 */
public final class SigningHostShadows {

    private SigningHostShadows() {
    }

    /**
     * ShadowActivity.showDialog asks only onCreateDialog(int), so the signing activities'
     * onCreateDialog(int, Bundle) never builds a dialog; this runs the platform's own showDialog.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(PlatformActivity.class, activity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface PlatformActivity {

        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
