/*
 * Tests the two SdkManager calls that hand work to another app, sendIssueReport and
 * sendFeedbackURLIntent. Each is started with a newly set-up SOPPermissionActivity as the
 * activity. Both wrap their intent in a chooser, which chosen unwraps after checking the chooser's
 * action. The report test first makes sure a log file exists. It then checks the mail's addresses,
 * its content URI attachment, and the two entries of the zip written to the provider's shared
 * folder.
 */
package com.evberel.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evberel.helper.SIGNificantLog;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.testing.Host;
import com.evberel.ui.SOPPermissionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Issue report and support link as an embedding app asks for them (SdkManager.sendIssueReport,
 * sendFeedbackURLIntent; opt_send_feedback / opt_open_feedback call the same), on the SDK's
 * SOPPermissionActivity: an e-mail to the report addresses with the report attached, and the support page.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportJobTest {

    @BeforeClass
    public static void host() {
        // Runs once for the class, before any test builds an activity.
        Host.installKeyStore();
    }

    private static Intent chosen(SOPPermissionActivity activity) {
        // The next activity this activity started; Robolectric returns null when nothing was
        // started, and getAction would then throw.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void issueReportIsMailedWithItsAttachment() throws Exception {
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        // a log file in this process's files folder (SIGNificantLog keeps the file of its first write)
        ReflectionHelpers.setStaticField(SIGNificantLog.class, "currentLogFile", null);
        SIGNificantLog.i("Significant", "before the report", false);
        SIGNificantLog.getLastTwoLogFiles();
        File logs = new File(activity.getFilesDir(), "logs");
        // Polls up to 100 times, 30 ms apart (about three seconds), until the logs folder lists a
        // file. The test goes on even if none appears.
        for (int i = 0; i < 100 && (logs.list() == null || logs.list().length == 0); i++) {
            Thread.sleep(30);
        }

        SdkManager.sharedInstance().sendIssueReport();

        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(activity.getResources().getStringArray(R.array.issueReportEmailAddressesValuesArray),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(attachment);
        assertEquals("content", attachment.getScheme());
        // the attachment: the report zip with the screenshot and the log
        List<String> names = new ArrayList<>();
        // The zip is opened by its name in the shared folder, not through the attachment URI.
        try (ZipFile zip = new ZipFile(new File(SIGNificantFileProvider.getSharedFolder(), "issueReport.zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
        }
        // Exactly two entries, in either order: one ending in screenshot.png and one with the log
        // file prefix.
        assertEquals(2, names.size());
        assertTrue(names.get(0).endsWith("screenshot.png") || names.get(1).endsWith("screenshot.png"));
        assertTrue(names.get(0).startsWith("SIGNificantLogs_") || names.get(1).startsWith("SIGNificantLogs_"));
    }

    @Test
    public void supportLinkOpensTheSupportPage() {
        SOPPermissionActivity activity = Robolectric.buildActivity(SOPPermissionActivity.class).setup().get();
        // The expected page is the default support URL resource; no preference is set here.
        SdkManager.sharedInstance().sendFeedbackURLIntent();

        Intent page = chosen(activity);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(activity.getString(R.string.pref_default_support_url), page.getDataString());
    }
}
