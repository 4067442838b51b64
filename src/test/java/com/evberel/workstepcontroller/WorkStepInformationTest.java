/*
 * Tests that one fixed WorkStepInformation XML answer is parsed into the workstep model and that
 * the model's derived state holds up. Each test parses its own copy of the XML with JDOM through
 * element() and hands the root to WorkStepInformation.FromXmlElement. The tests then check several
 * things: the parsed pages, status, policies, tasks, forms and attachments; the mapping between
 * envelope-document pages and workstep pages; how finish and attachment actions follow tasks and
 * ad-hoc policies; a Java-serialization round trip of a Signature; and that a non-numeric page
 * count is rejected. Robolectric runs the tests on the JVM with a plain Application.
 */
package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.TaskType;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;

import exceptions.InvalidWorkstepinformationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The WorkStepInformation the server answers GetWorkstepInformation_v2 with, as the stand-in server writes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkStepInformationTest {

    /**
     * The fixture holds two envelope documents of 2 and 1 pages, 3 pages in all, and one page size
     * per page. It has one of two signatures applied, a completed sig_1 task and an uncompleted
     * required forms_1 task. The forms_1 group has a filled text box and an unchecked check box,
     * and there is one attachment. It also carries an unknown GeneralPolicies element,
     * SomethingNewer, which parsing has to tolerate.
     */
    private static final String XML = "<WorkStepInformation><WorkstepId>ws1</WorkstepId><WorkstepLabel>Contract</WorkstepLabel>"
            + "<DocumentName>contract.pdf</DocumentName><NumberOfPages>3</NumberOfPages>"
            + "<CreationDate>2026-01-02T03:04:05.678Z</CreationDate><ExpireDate>9999-12-31T23:59:59.9999999Z</ExpireDate>"
            + "<EnvelopeInformation><Document DocRefNumber=\"1\" name=\"a.pdf\" pages=\"2\"/><Document DocRefNumber=\"2\" name=\"b.pdf\" pages=\"1\" optional=\"1\"/></EnvelopeInformation>"
            + "<PageSizes><PageSize DocRefNumber=\"1\" number=\"1\" width=\"595.0\" height=\"842.0\" rotation=\"0\"/>"
            + "<PageSize DocRefNumber=\"1\" number=\"2\" width=\"842.0\" height=\"595.0\" rotation=\"90\"/>"
            + "<PageSize DocRefNumber=\"2\" number=\"1\" width=\"300.0\" height=\"400.0\" rotation=\"0\"/></PageSizes>"
            + "<WorkstepStatus><appliedSignatures>1</appliedSignatures><totalNumberOfSignatures>2</totalNumberOfSignatures>"
            + "<workstepFinished>0</workstepFinished><workstepRejected>0</workstepRejected><workstepRejectMessage></workstepRejectMessage>"
            + "<workstepAgreementAccepted>Declined</workstepAgreementAccepted>"
            + "<WorkstepModifications><Modification Type=\"Signature\" ClientId=\"c\" UserId=\"u\" TransactionId=\"t1\" ReferenceId=\"sig_1\" Time=\"2026-01-02T03:04:05.678Z\"/></WorkstepModifications></WorkstepStatus>"
            + "<Policy><GeneralPolicies><AllowFinishWorkstep>1</AllowFinishWorkstep><AllowRejectWorkstep>0</AllowRejectWorkstep><SomethingNewer>1</SomethingNewer></GeneralPolicies>"
            + "<CurrentPossibleActions><FinishDocument>0</FinishDocument><UndoLastAction>1</UndoLastAction></CurrentPossibleActions>"
            + "<AdhocPolicies><AllowModificationsAfterSignature>0</AllowModificationsAfterSignature></AdhocPolicies>"
            + "<WorkstepTasks SequenceMode=\"SequenceOnlyRequiredTasks\">"
            + "<Task id=\"sig_1\" type=\"SignField\" DocRefNumber=\"1\" page=\"1\" required=\"1\" completed=\"1\" enabled=\"1\" displayName=\"Sign\"/>"
            + "<Task id=\"forms_1\" type=\"FillFormsGroup\" DocRefNumber=\"2\" required=\"1\" completed=\"0\" enabled=\"1\" displayName=\"\"/>"
            + "</WorkstepTasks></Policy>"
            + "<pdfForms><pdfFormsGroup id=\"forms_1\"><textBox id=\"name\" DocRefNumber=\"2\"><value>Ann</value><isReadonly>0</isReadonly><positionPage>1</positionPage></textBox>"
            + "<checkBox id=\"ok\" DocRefNumber=\"2\"><isChecked>0</isChecked><isReadonly>0</isReadonly><positionPage>1</positionPage></checkBox></pdfFormsGroup></pdfForms>"
            + "<Attachments><Attachment id=\"att1\" name=\"photo.jpg\" size=\"12\" DocRefNumber=\"1\"/></Attachments>"
            + "</WorkStepInformation>";

    /**
     * SAXBuilder parses the string into a JDOM document; only its root <WorkStepInformation>
     * element is passed on, since that is what FromXmlElement takes.
     */
    private static Element element(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }

    @Test
    public void readsPagesStatusPolicyTasksFormsAndAttachments() throws Exception {
        // Every test parses afresh, because the finish-state test changes the model, and a shared
        // instance would let that leak into the other tests.
        WorkStepInformation info = WorkStepInformation.FromXmlElement(element(XML));

        assertEquals("Contract", info.mWorkstepLabel);
        assertEquals(3, info.mNumberOfPages);
        // The test expects the year-9999 ExpireDate, which also has seven fraction digits, to
        // count as never expiring.
        assertTrue(info.isForever());
        // page sizes are kept by overall 1-based page number
        assertNull(info.mPageSizes.get(0));
        // Overall page 2 is document 1's second page, the rotated 842 x 595 one, so its width is
        // 842.
        assertEquals(842f, info.mPageSizes.get(2).getWidth(), 0f);
        // Overall page 3 is the single page of document 2 (DocRefNumber 2), which is 300 x 400.
        assertEquals(400f, info.mPageSizes.get(3).getHeight(), 0f);

        // The text "1" comes back as the integer 1, and the agreement text "Declined" as the enum
        // constant on the next line.
        assertEquals(1, info.mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures));
        assertEquals(WorkstepAgreementEnum.Declined, info.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted));
        assertEquals("t1", info.getWorkstepModifications().get(0).getTransactionId());
        // Both workstepFinished and workstepRejected are 0 in the fixture, so neither state
        // applies.
        assertFalse(info.isWorkstepRejectedOrFinished());

        // Policy flags "1" and "0" become true and false, so AllowFinishWorkstep reads true and
        // AllowRejectWorkstep false.
        assertTrue(info.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep));
        assertFalse(info.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep));
        // The sequence mode comes from the SequenceMode attribute of <WorkstepTasks>, not from a
        // child element.
        assertEquals(SequenceMode.SequenceOnlyRequiredTasks, info.mPolicyInfo.mWorkstepTasks.getSequenceMode());

        Task forms = info.mPolicyInfo.mWorkstepTasks.getTaskById("forms_1");
        assertEquals(TaskType.FillFormsGroup, forms.mType);
        // a task without page gets the page of its forms group; its progress is the share of fields filled in
        assertEquals(1, forms.getCorrespondingPage());
        // Of the group's two fields, the text box holds "Ann" and the check box is unchecked, so 1
        // of 2 is filled: 50.
        assertEquals(50, forms.getFinishPercentage());
        // forms_1 is required="1" and completed="0", so a required task is still open.
        assertTrue(info.hasRequiredTasksAvailable());

        PdfFormsGroup group = info.mPdfForms.getPdfFormsGroupById("forms_1");
        // Field order follows the XML, so index 0 is the text box.
        assertEquals("Ann", ((TextBox) group.getFormFields().get(0)).getValue());
        // The size attribute "12" is read as a long.
        assertEquals(12L, info.getAttachmentById("att1").getSize());
    }

    @Test
    public void mapsPagesOfEnvelopeDocumentsToWorkstepPages() throws Exception {
        WorkStepInformation info = WorkStepInformation.FromXmlElement(element(XML));

        // One count per <Document> in <EnvelopeInformation>.
        assertEquals(2, info.getEnvelopeCount());
        // page index 0 of document 2 is page index 2 of the workstep, and back
        assertEquals(2, info.getDocumentIndexForPageIndexInDocReference(0, 2));
        // The reverse lookup gives a pair whose key is the DocRefNumber (2) and whose value is the
        // page index inside that document (0).
        assertEquals(Integer.valueOf(2), info.getDocRefAndPageNumberForDocumentIndex(2).getKey());
        assertEquals(Integer.valueOf(0), info.getDocRefAndPageNumberForDocumentIndex(2).getValue());
    }

    @Test
    public void finishingWaitsForRequiredTasksAndModificationsStopAfterSignature() throws Exception {
        WorkStepInformation info = WorkStepInformation.FromXmlElement(element(XML));

        // This recomputes FinishDocument from the tasks, rather than relying on the value parsed
        // from <CurrentPossibleActions>. With forms_1 still open, finishing stays off.
        info.updateFinishRejectState();
        assertFalse(info.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument));
        // Filling forms_1 offline leaves no required task open, since sig_1 is already completed,
        // and the test expects FinishDocument to be switched on right away.
        info.offlineFillFormsGroup(info.mPdfForms.getPdfFormsGroupById("forms_1"));
        assertTrue(info.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument));
        // The fixture's AllowRejectWorkstep is 0, and the test expects rejecting to stay off after
        // the update.
        assertFalse(info.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep));

        // signed, and the ad-hoc policy forbids changes after a signature
        info.applyAdhocPolicies();
        // appliedSignatures is 1 and AllowModificationsAfterSignature is 0, so adding attachments
        // is expected to be turned off.
        assertFalse(info.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment));
    }

    @Test
    public void aSignatureWithoutImageIsSerializedAndReadBack() throws Exception {
        // the app type is not the standalone one here, so the image is written after the fields;
        // with no image the data object holds no bytes
        Signature signature = new Signature();
        signature.mSignatureID = "sig_1";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before toByteArray() is read on the next line, so
        // all buffered serialization data is flushed into the byte array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(signature);
        }
        // Reading the bytes back through ObjectInputStream exercises the Signature's own read side
        // of serialization; only the ID is set, so that is what is compared.
        Signature read = (Signature) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("sig_1", read.mSignatureID);
    }

    @Test(expected = InvalidWorkstepinformationException.class)
    public void aBrokenPageCountIsInvalid() throws Exception {
        // Only the page count element is replaced, so the rest of the fixture stays valid and the
        // exception can only come from the non-numeric "three".
        WorkStepInformation.FromXmlElement(element(XML.replace("<NumberOfPages>3</NumberOfPages>", "<NumberOfPages>three</NumberOfPages>")));
    }
}
