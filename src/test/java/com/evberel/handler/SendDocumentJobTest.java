/*
 * Checks that sending a document shares it as a content URI another app can read. The test fetches
 * the PDF from a StandInServer with GetDocumentContent_v3, writes it into the FileProvider's
 * shared folder, makes a plain Activity the current activity and calls
 * WorkstepDocumentHandler.sendDocument. It then unwraps the chooser, checks the ACTION_SEND
 * intent's grant flag and URI, and reads the bytes back through the content resolver. The file has
 * to be written before sendDocument runs, because the call is given only its name.
 */
package com.evberel.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.testing.StandInHost;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * The document content the server sends is shared with ACTION_SEND as a content URI
 * of the app's FileProvider that the receiving app may read.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDocumentJobTest extends StandInHost {

    @Test
    public void documentIsSentAsAGrantedContentUri() throws Exception {
        // The server is seeded from the demo contract, and the first seeded workstep is the one
        // whose document is fetched.
        server = StandInServer.start(0, new File("src/main/res/raw/demo_contract.pdf"));
        String workstepId = server.getSeededWorkstepIds().get(0);
        // The answer is the XML text of a WorkstepControllerResult; its ok info carries a
        // FileContainer element holding the document bytes.
        String answer = new WebService(server.getWorkstepControllerUrlPre()).GetDocumentContent_v3(workstepId, 1,
                new TransactionInformation().toXMLString());
        byte[] pdf = FileContainer.FromXmlElement(WorkstepControllerResult.FromXmlString(answer).mOkInfo.getChild(FileContainer.XmlRootNode))
                .getSourceFileContent();
        // The name written here is the one passed to sendDocument. Try-with-resources closes the
        // stream, so the bytes are on disk before the provider serves them.
        try (FileOutputStream out = new FileOutputStream(new File(SIGNificantFileProvider.getSharedFolder(), "contract.pdf"))) {
            out.write(pdf);
        }
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The chooser is read from this activity's shadow, so it has to be the current activity
        // that sendDocument starts from.
        AppContext.mCurrentActivity = screen;

        WorkstepDocumentHandler.sendDocument("contract.pdf", null, DocumentContentNeeded4.Save4Send);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read grant, the receiving app could not open a content URI of this app's
        // provider.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(GeneralUtils.getProviderAuthority(), stream.getAuthority());
        // the receiving app reads the server's document through the provider (the stream stays open:
        // closing its descriptor needs java.io opened to Robolectric on this JDK)
        InputStream in = screen.getContentResolver().openInputStream(stream);
        // Matching the server's own copy proves that the whole path, from server to shared file to
        // provider stream, returns the same document.
        assertArrayEquals(server.getWorkstepPdf(workstepId), in.readAllBytes());
    }
}
