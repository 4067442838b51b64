package com.evberel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Logging to file (SdkManager.setLogToFile, read from pref_key_log_to_file at start): with it on,
 * SIGNificantLog's entries reach the log file in the app's files/logs; with it off they don't.
 */
@RunWith(RobolectricTestRunner.class)
public class LogToFileJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @After
    public void restore() {
        SIGNificantLog.sSaveLogs2File = true;
    }

    /** The log files' text once it holds the entry (or after a few seconds). */
    private static String logged(String entry) throws Exception {
        // getLastTwoLogFiles writes out the buffered entries (on a thread of its own)
        SIGNificantLog.getLastTwoLogFiles();
        String all = "";
        for (int i = 0; i < 100 && !all.contains(entry); i++) {
            Thread.sleep(i == 0 ? 0 : 30);
            StringBuilder text = new StringBuilder();
            File[] files = new File(AppContext.mContext.getFilesDir(), "logs").listFiles();
            for (File file : files == null ? new File[0] : files) {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            all = text.toString();
        }
        return all;
    }

    @Test
    public void entriesReachTheLogFileOnlyWhileTheSettingIsOn() throws Exception {
        // the log file of this process's files folder
        ReflectionHelpers.setStaticField(SIGNificantLog.class, "currentLogFile", null);

        SdkManager.sharedInstance().setLogToFile(true);
        assertTrue(AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_log_to_file), false));
        SIGNificantLog.i("Significant", "job53 while on", false);
        assertTrue(logged("__INFO: job53 while on").contains("__INFO: job53 while on"));

        SdkManager.sharedInstance().setLogToFile(false);
        SIGNificantLog.i("Significant", "job53 while off", false);
        // nothing was buffered while off, so the text is final at once
        assertFalse(logged("job53 while on").contains("job53 while off"));
        assertEquals(false, AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_log_to_file), true));
    }
}
