package com.evberel.sdk.signanywhere;

import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.testing.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SignAnyWhereSdkManager.openWorkstepFromUri hands the link to SOPeSAWActivity. The hand-over
 * itself needs SOPeSAWActivity created, which is a DocumentImage and stops in DocumentImage.onCreate
 * (WorkstepCounter's static initialiser, DocumentImage.java:599); here only the check before it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignAnyWhereSdkJobTest {

    @BeforeClass
    public static void host() {
        Host.installKeyStore();
    }

    @Test
    public void openWorkstepWithoutUriIsRefused() {
        try {
            SignAnyWhereSdkManager.sharedInstance().openWorkstepFromUri(null);
            throw new AssertionError("accepted a missing uri");
        } catch (ArgumentNullException expected) {
            // refused
        }
    }
}
