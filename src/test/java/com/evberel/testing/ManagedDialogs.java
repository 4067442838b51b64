package com.evberel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What Android's Activity.showDialog does and Robolectric's doesn't: Robolectric's ShadowActivity asks
 * onCreateDialog(int) only, while Android asks onCreateDialog(int, Bundle), the one the app's activities
 * override to hand their dialogs to DialogHandler. After the app called showDialog(id), this creates,
 * prepares and shows that dialog the Android way.
 */
public final class ManagedDialogs {

    private ManagedDialogs() {
    }

    /** The dialog for the id the activity last asked for, shown; null if it asked for none. */
    public static Dialog showLastAsked(Activity activity) {
        Integer id = shadowOf(activity).getLastShownDialogId();
        if (id == null) {
            return null;
        }
        Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
        dialog.create();
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, null));
        dialog.show();
        return dialog;
    }
}
