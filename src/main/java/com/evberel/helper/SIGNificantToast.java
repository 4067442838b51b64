/*
 * Wraps an Android Toast so that showing can be switched off per instance and so that callers can
 * ask whether it is on screen. The makeText factories build a holder with an enabled flag, create
 * the Toast on the current activity when one is set, and on API 30 and up attach a callback that
 * records shown and hidden events. isShown reads that callback on newer versions and the toast's
 * view on older ones.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.evberel.signature_sdk.R;

public class SIGNificantToast {
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    private Toast toast;
    private ToastCallback callback;
    private boolean enabled;

    public SIGNificantToast(boolean enabled) {
        this.enabled = enabled;
        // From API 30 visibility is tracked through Toast.Callback; on older versions callback
        // stays null and isShown inspects the toast's view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            callback = new ToastCallback() {
                @Override
                public void onToastShown() {
                    super.onToastShown();
                    shown = true;
                }

                @Override
                public void onToastHidden() {
                    super.onToastHidden();
                    shown = false;
                }
            };
        } else {
            callback = null;
        }
    }

    /**
     * Takes the enabled default from a boolean resource through AppContext.mResources, so that
     * field must be set before this constructor runs.
     */
    public SIGNificantToast() {
        this(AppContext.mResources.getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    @Override
    public void finalize() {
        toast = null;
    }

    public void show() {
        // A disabled holder silently skips showing, while cancel below works whether or not it is
        // enabled.
        if (this.toast != null && this.enabled) {
            this.toast.show();
        }
    }

    public void cancel() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    public boolean isShown() {
        if (toast != null) {
            // The result comes only from callback events, so it stays false until onToastShown has
            // fired.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return callback != null && callback.isToastShown();
            } else {
                // Returns false when the toast has no view.
                if (toast.getView() != null && toast.getView().isShown()) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, int resId, int duration) {
        return makeText(context, resId, duration, context.getResources().getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, int resId, int duration, boolean enabled) {
        return makeText(context, context.getResources().getString(resId), duration, enabled);
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, String text, int duration) {
        return makeText(context, text, duration, context.getResources().getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, String text, int duration, boolean enabled) {
        SIGNificantToast toastholder = new SIGNificantToast(enabled);

        final Activity currentActivity = AppContext.mCurrentActivity;
        // The current activity wins over the passed context whenever AppContext.mCurrentActivity
        // is set.
        Context contextToUse = currentActivity != null ? currentActivity : context;
        Toast toast = toastholder.toast = Toast.makeText(contextToUse, text, duration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Registered only on API 30 and up, the same versions on which the constructor creates
            // a non-null callback.
            toast.addCallback(toastholder.callback);
        }
        return toastholder;
    }

    private static abstract class ToastCallback extends Toast.Callback {

        /**
         * Written by the anonymous subclass's show and hide overrides and read by isToastShown.
         */
        protected boolean shown;

        public boolean isToastShown() {
            return shown;
        }
    }
}
