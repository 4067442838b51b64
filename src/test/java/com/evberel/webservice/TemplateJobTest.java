/*
 * Covers two template paths. The first test downloads the seeded workstep's configuration with the
 * template download task, uploads the demo contract again and creates a new workstep from that
 * configuration. It then compares the WorkStepInformation of the original and the new workstep.
 * The second test runs XmlHandling.patchTemplateXml on a small temporary template file. It checks
 * that the bundle's value and read-only flag were written into the matching textBox.
 */
package com.evberel.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.FormFieldDefinition;
import com.evberel.template.Template;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.io.File;
import java.nio.file.Files;

import org.jdom2.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.base64.Base64;
import org.robolectric.RobolectricTestRunner;

/**
 * A template is the configuration of a workstep on the server; a workstep created from the
 * template gets its label and signature fields.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateJobTest extends StandInTasks {

    @Test
    public void workstepFromTemplateGetsTheTemplatesLabelAndFields() throws Exception {
        WebService webService = new WebService(server.getWorkstepControllerUrlPre());
        Template template = new Template();
        // The template is identified by the workstep whose configuration it copies.
        template.setOriginalWorkstepId(workstepId);
        TemplateDownloadParameters parameters = new TemplateDownloadParameters();
        parameters.setTemplate(template);
        parameters.setWebService(webService);
        parameters.setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);
        ConfigChangeAwareTemplateDownloadAsyncTask download = new ConfigChangeAwareTemplateDownloadAsyncTask(LISTENER);
        download.mTemplateDownloadParameters = parameters;
        download.mTransactionInformationXMLString = new TransactionInformation().toXMLString();
        download.start(Runnable::run);
        assertEquals(WebServiceResult.OriginalWorkstepConfiguration_v1, download.get().getResult());
        // A JDOM element can have only one parent, so the configuration is detached before it is
        // handed to the create task.
        Element configuration = download.get().getWorkstepControllerResult().mOkInfo.getChild("WorkstepConfiguration").detach();

        String pdf = Base64.encode(Files.readAllBytes(new File("src/main/res/raw/demo_contract.pdf").toPath()));
        // A fresh upload gives the new workstep its own document id.
        String fileId = WorkstepControllerResult.FromXmlString(webService.UploadDocument_v2(pdf, "contract.pdf", 60, ""))
                .mOkInfo.getChildText("DocumentId");
        ConfigChangeAwareCreateWorkstepAsyncTask create = new ConfigChangeAwareCreateWorkstepAsyncTask(LISTENER);
        create.mWebService = webService;
        create.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
        // The local id of the document being created.
        create.mWorkstepDocument = new WorkstepDocument("template_1");
        create.mPDFDocument = new PDFDocument("", "contract.pdf");
        // Links the local PDF to the uploaded file on the server.
        create.mPDFDocument.setDocId(fileId);
        create.mWorkstepConfig = configuration;
        create.setTransactionInformationXMLString(new TransactionInformation().toXMLString());
        create.start(Runnable::run);

        assertEquals(WebServiceResult.WorkstepAdobeCreated, create.get().getResult());
        // The original's information must be read before workstepId is reassigned, because info()
        // follows workstepId.
        String original = info();
        workstepId = create.mWorkstepControllerResult.mOkInfo.getChildText("WorkstepId");
        String fromTemplate = info();
        // the template's label (not the uploaded file's name) and its signature field
        assertTrue(fromTemplate, fromTemplate.contains("<WorkstepLabel>demo_contract</WorkstepLabel><DocumentName>contract.pdf</DocumentName>"));
        // Cuts the first sig element from its opening tag up to its closing tag. If either tag is
        // missing, indexOf gives -1 and substring throws.
        String field = original.substring(original.indexOf("<sig id="), original.indexOf("</sig>"));
        assertTrue(fromTemplate.contains(field));
    }

    @Test
    public void patchedTemplateTakesTheFormFieldValuesOfTheBundle() throws Exception {
        File template = File.createTempFile("template", ".xml");
        Files.write(template.toPath(), ("<WorkstepConfiguration><pdfForms><pdfFormsGroup id=\"g1\">"
                + "<textBox id=\"name\"><isReadonly>0</isReadonly><value></value></textBox>"
                + "</pdfFormsGroup></pdfForms></WorkstepConfiguration>").getBytes("UTF-8"));
        Bundle values = new Bundle();   // keyed by the field id, as TemplateDefinition keeps them
        // The assertions below expect "Jane Doe" as the value and the true flag to come out as
        // isReadonly 1.
        values.putParcelable("name", new FormFieldDefinition("name", "Jane Doe", true));
        File patched = File.createTempFile("patched", ".xml");

        // The class loader lets the bundle unparcel FormFieldDefinition. The result is written to
        // the second temp file, leaving the source file as it was.
        XmlHandling.patchTemplateXml(values, FormFieldDefinition.class.getClassLoader(), template, patched, null, -1);

        // Reads the patched file back as UTF-8 and walks to the single textBox.
        Element textBox = XmlHandling.FromXmlString(new String(Files.readAllBytes(patched.toPath()), "UTF-8"))
                .getChild("pdfForms").getChild("pdfFormsGroup").getChild("textBox");
        assertEquals("Jane Doe", textBox.getChildText("value"));
        assertEquals("1", textBox.getChildText("isReadonly"));
    }
}
