// Stand-in for haibison.android.lockpattern.utils.AlpSettings (android-lockpattern library, not
// served): the lock-pattern screen's settings, kept in the app's shared preferences. A saved
// pattern is kept as the SHA-1 of its cell sequence, never as the cells themselves.
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AlpSettings {

    private static final String PREFS = "haibison.android.lockpattern";
    private static final String KEY_STEALTH_MODE = "stealth_mode";
    private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";
    private static final String KEY_PATTERN = "pattern";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Display {

        /** In stealth mode the drawn path is not shown. */
        public static void setStealthMode(Context context, boolean stealthMode) {
            prefs(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).apply();
        }

        public static boolean isStealthMode(Context context) {
            return prefs(context).getBoolean(KEY_STEALTH_MODE, false);
        }
    }

    public static class Security {

        /** With auto-save a pattern created on the screen is saved here. */
        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        /** The saved pattern (its SHA-1), or null if none is saved. */
        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }

        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).apply();
        }
    }
}
