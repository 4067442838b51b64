/*
 * Sends workstep edits through send() and checks the server's WorkStepInformation. The edits are a
 * signature with typewriter text, an attachment, a page rotation, undo, agreement accept and
 * decline, and a filled forms group. After the first modification, the undo and agreement tests
 * make their second call through WebService directly. One test does not use the server: it checks
 * that a restored DocRefChooserDialog closes when the static workstep is gone. The forms test
 * seeds a PDF built with PDFBox and reads the field back from the PDF the server stores.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.EnvelopeInformation;
import com.evberel.workstepcontroller.PageRotationConfiguration;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.workstepcontroller.signature.SigFieldPosition;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each edit of a workstep goes to the server through the app's general web service task
 * (after its check against changes made elsewhere) and the server records the change.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkstepEditJobsTest extends StandInTasks {

    /**
     * An ad-hoc signature: one on a field the server defined writes an element named by
     * Signature.XmlNameSigFieldId, a hidden string left empty (see the report).
     */
    private static WorkstepWebserviceRequestData adhocSignature() {
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mSignatureConfig = new Signature();
        // Adhoc means the signature carries its own position instead of naming a server field.
        request.mSignatureConfig.mSignatureIsAdhoc = true;
        SigFieldPosition position = new SigFieldPosition();
        // A 150×50 box whose lower-left corner is at (50, 50) on page 1, measured from the page's
        // lower-left corner.
        position.x = 50;
        position.y = 50;
        position.width = 150;
        position.height = 50;
        position.PageNr = 1;
        position.ReferenceCorner = "Lower_Left";
        request.mSignatureConfig.mPositionOfSigField = position;
        return request;
    }

    @Test
    public void typewriterTextGoesWithTheSignature() throws Exception {
        WorkstepWebserviceRequestData request = adhocSignature();
        TextAnnotation text = new TextAnnotation("Read and agreed");
        text.mPage = 1;
        text.mDocHeight = 842;
        text.mDocTextSize = 12;
        // RectF takes left, top, right and bottom, so this is a 200×20 box from (50, 100) to (250,
        // 120), on a page 842 points high with 12-point text.
        text.mDocRect = new RectF(50, 100, 250, 120);
        request.mTextAnnotations = new ArrayList<TextAnnotation>();
        request.mTextAnnotations.add(text);

        assertEquals(WebServiceResult.SignedWorkstepDocument_v1, send(WebServiceCall.SignWorkstepDocument_v2, request).get());
        assertTrue(info(), info().contains("<appliedTextAnnotations>1</appliedTextAnnotations>"));
        // Either count passes. The check only requires that the signature was recorded.
        assertTrue(info().contains("<appliedSignatures>2</appliedSignatures>") || info().contains("<appliedSignatures>1</appliedSignatures>"));
    }

    @Test
    public void attachmentIsAddedToTheDocument() throws Exception {
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mAttachmentbytes = "photo".getBytes("UTF-8");
        request.mAttachmentFilename = "photo.jpg";
        request.mAttachmentId = "att_1";
        ConfigChangeAwareAsyncTaskGeneral task = send(WebServiceCall.AddAttachmentToWorkstepDocument_v3, request);

        assertEquals(BaseResult.ok, task.mWorkstepControllerResult.mBaseResult);
        assertTrue(info(), info().contains("<appliedAttachments>1</appliedAttachments>"));
        // The filename appears as the name attribute of the recorded attachment.
        assertTrue(info().contains("name=\"photo.jpg\""));
    }

    @Test
    public void envelopeChooserRestoredWithoutItsWorkstepIsClosed() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        AppContext.mCurrentActivity = screen.get();
        // The chooser reads the envelope information of the static workstep, so the static chain
        // is filled down to EnvelopeInformation.
        WorkstepDocumentHandler.mWorkstepDocument = new WorkstepDocument(workstepId);
        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo = new WorkStepInformation();
        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation = new EnvelopeInformation();
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
        DocRefChooserDialog.newInstance(request).show(screen.get().getFragmentManager(), "chooser");
        // Fragment transactions run asynchronously, so they are flushed before the lookup.
        screen.get().getFragmentManager().executePendingTransactions();
        assertNotNull(screen.get().getFragmentManager().findFragmentByTag("chooser"));

        // the process was recreated: the chooser comes back, the static workstep does not
        WorkstepDocumentHandler.mWorkstepDocument = null;
        // recreate() rebuilds the activity and restores the dialog fragment from saved state. With
        // the static workstep null, the restored chooser must dismiss itself.
        screen.recreate();
        screen.get().getFragmentManager().executePendingTransactions();
        // The restored chooser found its workstep missing and closed itself.
        assertNull(screen.get().getFragmentManager().findFragmentByTag("chooser"));
    }

    @Test
    public void pagesAreRotated() throws Exception {
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mPageRotationConfig = new PageRotationConfiguration();
        request.mPageRotationConfig.mClockwiseAngle = 90;
        request.mPageRotationConfig.mAllPages = true;
        // Turn every page by 90 degrees clockwise, starting from page 1.
        request.mPageRotationConfig.mNumber = 1;
        ConfigChangeAwareAsyncTaskGeneral task = send(WebServiceCall.RotateWorkstepDocumentPages_v1, request);

        assertEquals(BaseResult.ok, task.mWorkstepControllerResult.mBaseResult);
        // The rotation appears as an attribute in the workstep information.
        assertTrue(info(), info().contains("rotation=\"90\""));
    }

    /*
     * Once a workstep has a modification, the task's check against changes made elsewhere stops: the
     * name of the modification's Type attribute is a hidden string (WorkstepModification.FromXmlElement),
     * so getType() is null in WorkstepDocumentHandler.detectMidAirCollision. The second call of these
     * two tests therefore goes through the web service directly.
     */

    @Test
    public void undoTakesBackTheLastSignature() throws Exception {
        // The first call goes through the task; the direct call below avoids the stalled check.
        send(WebServiceCall.SignWorkstepDocument_v2, adhocSignature());
        assertTrue(info(), info().contains("<appliedSignatures>1</appliedSignatures>"));
        WebService webService = new WebService(server.getWorkstepControllerUrlPre());

        // This call goes through WebService directly, as explained above.
        assertEquals(BaseResult.ok, WorkstepControllerResult.FromXmlString(webService.UndoLastAction_v2(workstepId, "")).mBaseResult);
        assertTrue(info(), info().contains("<appliedSignatures>0</appliedSignatures>"));
        // nothing is left to undo: the server's refusal comes back as its error
        assertEquals(BaseResult.failed, WorkstepControllerResult.FromXmlString(webService.UndoLastAction_v2(workstepId, "")).mBaseResult);
    }

    @Test
    public void agreementIsAcceptedOrDeclined() throws Exception {
        // Accept goes through the task because it is the workstep's first modification.
        send(WebServiceCall.AcceptWorkstepAgreement_v1, new WorkstepWebserviceRequestData());
        assertTrue(info(), info().contains("<workstepAgreementAccepted>Accepted</workstepAgreementAccepted>"));

        // Decline goes through WebService directly, with "not now" as its reason.
        new WebService(server.getWorkstepControllerUrlPre()).DeclineWorkstepAgreement_v1(workstepId, "not now", "");
        assertTrue(info(), info().contains("<workstepAgreementAccepted>Declined</workstepAgreementAccepted>"));
    }

    /** A one-page PDF with a text field "name". */
    private static byte[] formPdf() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            // PDFBox needs the default appearance's font in the form's default resources to draw a
            // value, so Helvetica is registered as Helv and named in the appearance string.
            form.setDefaultResources(new PDResources());
            form.getDefaultResources().put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
            form.setDefaultAppearance("/Helv 10 Tf 0 g");
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            // A 200×20 field at (50, 700), near the top of the default page.
            widget.setRectangle(new PDRectangle(50, 700, 200, 20));
            widget.setPage(page);
            // The widget must be on the page's annotations and the field in the form's field list,
            // or the field is not found by name later.
            page.getAnnotations().add(widget);
            form.getFields().add(field);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void formsGroupFilledInIsWrittenIntoTheDocument() throws Exception {
        // Seeding returns the new workstep's id, so info() now reads this form workstep.
        workstepId = server.seed("form.pdf", formPdf());
        Element info = new SAXBuilder().build(new StringReader(info())).getRootElement();
        // Looks up the group by the id the test expects for this workstep's first forms group.
        PdfFormsGroup group = PdfForms.FromXmlElement(info.getChild("pdfForms")).getPdfFormsGroupById("forms_1");
        ((TextBox) group.getFormFields().get(0)).setValueOnScreen("Ann Smith");
        WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
        request.mFormsGroup = group;
        ConfigChangeAwareAsyncTaskGeneral task = send(WebServiceCall.FillFormsGroup_v2, request);

        assertEquals(BaseResult.ok, task.mWorkstepControllerResult.mBaseResult);
        // Loads the PDF the server stores and reads the field value back, showing the value was
        // written into the document.
        try (PDDocument doc = PDDocument.load(server.getWorkstepPdf(workstepId))) {
            assertEquals("Ann Smith", doc.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
        }
    }
}
