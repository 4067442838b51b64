package com.evberel.ui;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.graphics.Path;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Two gaps of Robolectric's host (no native graphics) that the signing screens run into; use with
 * {@code @Config(shadows = {SigningHostShadows.ReservingPath.class, SigningHostShadows.ManagedDialogs.class})}.
 */
public final class SigningHostShadows {

    private SigningHostShadows() {
    }

    /** The legacy Path throws on incReserve (SigView's constructor); it only hints at a size, so nothing is reserved. */
    @Implements(Path.class)
    public static class ReservingPath extends ShadowLegacyPath {

        @Implementation
        protected void incReserve(int extraPtCount) {
        }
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
