package com.evberel.testing;

import android.graphics.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyPath;

/**
 * Robolectric's legacy Path without native graphics lacks incReserve, which the signature view calls
 * on creation. On a device it only sizes the point buffer in advance, so here it does nothing.
 * Use with {@code @Config(shadows = ReservingPath.class)}.
 */
@Implements(value = Path.class, isInAndroidSdk = false)
public class ReservingPath extends ShadowLegacyPath {

    @Implementation
    protected void incReserve(int extraPtCount) {
    }
}
