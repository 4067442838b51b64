/*
 * Resets the stored server URL preference to the bundled default URL. It does so only when the
 * stored value differs from the default and matches a string produced by the private block
 * decoder. Both the preference key and the default URL come from string resources through
 * AppContext. The write goes back to the same encrypted preference store. Decoding holds
 * CipherState.lock because its loop position lives in the shared static CipherState.position.
 */
package com.evberel.helper;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cipher.runtime.CipherState;
import com.evberel.preference.EncryptedPreferenceDataStore;
import com.evberel.signature_sdk.R;

class ServerUrlDefaults {

    /**
     * Key characters that every decoding round mixes into both halves of a two-character block.
     */
    private static char cipherKey1 = '\u756b';
    private static char cipherKey2 = '\uc287';
    private static int counterSeed;
    private static char cipherKey3 = '\ue31b';
    private static char cipherKey4 = '\uef18';
    private static int counterState = 1;

    public static void restoreDefaultServerUrl() {
        int counter = counterSeed + 107;
        counterState = counter % 128;
        Resources resources = AppContext.mResources;
        EncryptedPreferenceDataStore preferences = AppContext.mPreferences;
        // The default URL is also the fallback, so a missing preference reads as the default and
        // nothing is written.
        String serverUrl = preferences.getString(resources.getString(R.string.pref_key_server_url),
                resources.getString(R.string.pref_default_server4_url));
        String defaultServerUrl = resources.getString(R.string.pref_default_server4_url);

        if (defaultServerUrl != null && serverUrl != null && !serverUrl.equals(defaultServerUrl)) {
            int branchCounter = counterSeed + 23;
            counterState = branchCounter % 128;
            Object[] decoded = new Object[1];
            if (branchCounter % 2 == 0) {
                decodeString("", 68 % TextUtils.indexOf("", "", 1), decoded);
            } else {
                decodeString("", 25 - TextUtils.indexOf("", "", 0), decoded);
            }
            // Only a server url matching the decoded one is reset to the default
            if (!serverUrl.equals(((String) decoded[0]).intern())) {
                return;
            }
            AppContext.mPreferences.putString(resources.getString(R.string.pref_key_server_url), defaultServerUrl);
        }
    }

    // Decodes the encoded characters block by block and stores the first "length" characters in result[0]
    private static void decodeString(String encoded, int length, Object[] result) {
        char[] input = encoded != null ? encoded.toCharArray() : null;
        String decodedString;
        // The lock stops other users of CipherState.position from moving it mid-decode; the
        // position is reset to 0 before the loop starts.
        synchronized (CipherState.lock) {
            char[] output = new char[input.length];
            CipherState.position = 0;
            char[] block = new char[2];
            while (true) {
                int position = CipherState.position;
                if (position >= input.length) {
                    break;
                }
                // Input is read in pairs, so an odd-length input would run past its end.
                block[0] = input[position];
                block[1] = input[position + 1];
                // Each pair goes through 16 rounds. Sum starts at 58224 and drops by 40503 per
                // round in int arithmetic, and each compound subtraction truncates its result to
                // char.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    block[1] -= (block[0] + sum) ^ ((block[0] << 4) + cipherKey3) ^ ((block[0] >>> 5) + cipherKey2);
                    block[0] -= (block[1] + sum) ^ ((block[1] << 4) + cipherKey1) ^ ((block[1] >>> 5) + cipherKey4);
                    sum -= 40503;
                }
                output[position] = block[0];
                output[position + 1] = block[1];
                CipherState.position = position + 2;
            }
            // Only the first length characters of the decoded output are kept.
            decodedString = new String(output, 0, length);
        }
        result[0] = decodedString;
    }
}
