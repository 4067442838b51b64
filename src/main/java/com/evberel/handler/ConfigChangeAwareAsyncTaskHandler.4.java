package com.evberel.handler;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

/**
 * Handles results of template download tasks. Each result finishes one step and enqueues the next:
 * workstep information, original workstep configuration, then document contents (envelope) or file
 * chunks, then document image ids, then page images.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

    /**
     * Compares canonical paths, so ".." segments are resolved before the check; for example
     * "/data/t/../x.pdf" becomes "/data/x.pdf" and is rejected for directory "/data/t". The
     * separator is appended so "/data/t" does not also accept "/data/t2/x.pdf", and the directory
     * itself never passes. Rejection surfaces as an IOException, which the callers treat like any
     * failed write.
     */
    private static void ensureInDirectory(File file, String directory) throws IOException {
        String basePath = new File(directory).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File is outside of the template directory: " + file.getPath());
        }
    }

    /**
     * Every failure path reports through TemplateHandler.handleTemplateDownloadError or the SDK
     * manager and then calls finishAfterIntentProcessed(false). Most failures return early and
     * skip the navigation drawer update.
     */
    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
        WebServiceResult wsResult = null;
        GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = null;
        List<Element> workstepDocumentImagesList = null;
        String workstepId = null;

        if (result != null) {
            // Handling of one result is serialized with any other code that locks the same result
            // object.
            synchronized (result) {
                wsResult = result.getResult();

                // The task must still be registered in the pool under this ID, because its fields
                // are read right below.
                ConfigChangeAwareAsyncTask task = ThreadPool.sharedInstance().get(result.getTaskID());

                if (task.mWorkstepDocument != null) {
                    workstepId = task.mWorkstepDocument.getWorkstepId();
                }

                // Exact class comparison, so a subclass of
                // ConfigChangeAwareTemplateDownloadAsyncTask takes the error branch below.
                if (task.getClass() == ConfigChangeAwareTemplateDownloadAsyncTask.class) {
                    ConfigChangeAwareTemplateDownloadAsyncTask configChangeAwareTemplateDownloadAsyncTask =
                            (ConfigChangeAwareTemplateDownloadAsyncTask) task;
                    Template template = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getTemplate();
                    WebService webService = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getWebService();
                    ArrayList<Element> unsignedAdhocSignFields = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getUnsignedAdhocSignFields();
                    ArrayList<Element> uncompletedAdhocPictureFields = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getUncompletedAdhocPictureFields();

                    if (wsResult != null) {
                        // Cases are matched on the enum's ordinal, not its name, so reordering or
                        // inserting constants in WebServiceResult changes which branch runs.
                        switch (wsResult.ordinal()) {
                            case 61: {
                                // enqueue a copy of the task again and show the corresponding dialog
                                DocumentImage.sCurAsyncTask = task.clone();
                                SdkManager.sharedInstance().onWebServiceResultError(wsResult, WebServiceCall.GetTemplate, result.getException(), workstepId);
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);
                                ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
                                AppContext.mCurrentActivity.showDialog(69);
                                AppContext.mCurrentActivity.removeDialog(55);
                                DialogHandler.getInstance().mProgressDialog = null;
                                break;
                            }

                            case 1: { // workstep information received
                                // Every step removes its finished task from the pool and the web
                                // service task list before starting the next request, so only the
                                // follow-up task stays registered.
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                // Any base result other than failed, including null, counts as
                                // success here.
                                if (result.getWorkstepControllerResult().mBaseResult != BaseResult.failed) {
                                    WorkStepInformation workStepInformation;
                                    try {
                                        workStepInformation = WorkStepInformation.FromXmlElement(result.getWorkstepControllerResult().mOkInfo.getChild("WorkStepInformation"));

                                        // The template name is read for the dialog before the
                                        // template is deleted. The return skips the follow-up
                                        // request and the navigation drawer update.
                                        if (workStepInformation.isWorkstepRejectedOrFinished()) {
                                            //workstep is finished or rejected, delete and show dialog
                                            AppContext.mCurrentActivity.removeDialog(55);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("template_", template.getName());
                                            AppContext.mCurrentActivity.showDialog(126, bundle);

                                            TemplateHandler.deleteTemplate(template.getName());
                                            return;
                                        }

                                        WorkstepControllerResult clientLicenseInformation_v1Wscr = result.getClientLicenseInformation_v1WorkstepControllerResult();

                                        // The default is a full, non-demo license. It is replaced
                                        // only by an ok result from the server. Parsing errors are
                                        // logged and leave the default in place.
                                        ClientLicenseInformation clientLicenseInformation = new ClientLicenseInformation();
                                        clientLicenseInformation.setDemoLicense(false);
                                        clientLicenseInformation.setLicensed(true);

                                        if (clientLicenseInformation_v1Wscr != null) {
                                            try {
                                                if (clientLicenseInformation_v1Wscr.mBaseResult != null) {
                                                    if (clientLicenseInformation_v1Wscr.mBaseResult == BaseResult.ok) {
                                                        clientLicenseInformation = ClientLicenseInformation.FromXmlElement(clientLicenseInformation_v1Wscr.mOkInfo.getChild("LicenseInformation"));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                SIGNificantLog.d("handleTemplateDownloadAsyncTaskResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + e.getLocalizedMessage());
                                            }
                                        }

                                        // A license already present on the template is kept; the
                                        // value from this step only fills an empty slot.
                                        if (template.getClientLicenseInformation() == null) {
                                            template.setClientLicenseInformation(clientLicenseInformation);
                                        }

                                        // The label is preferred, and a null or empty label falls
                                        // back to the document name.
                                        template.setOriginalWorkstepName(TextUtils.isEmpty(workStepInformation.mWorkstepLabel) ?
                                                workStepInformation.mDocumentName : workStepInformation.mWorkstepLabel);

                                        Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
                                        ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();

                                        // Both lists are cleared before they are refilled, so a
                                        // repeated run of this step starts from empty.
                                        bitmapRefVector.clear();
                                        pageNumbers.clear();

                                        float maxDpi = template.getDPI();

                                        // A DPI of zero or less counts as unset. The preference
                                        // (or its default) is parsed and stored on the template,
                                        // so the call below reads the stored value.
                                        if (maxDpi <= 0) {
                                            maxDpi = Float.valueOf(AppContext.mPreferences.getString(
                                                    AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution)));
                                            template.setDPI(maxDpi);
                                        }

                                        // Page sizes are keyed from 1 while bitmap names are
                                        // 0-based page indexes, for example "0" for page size key
                                        // 1. A page with no size gets no bitmap reference.
                                        for (int i = 0; i < workStepInformation.mNumberOfPages; i++) {
                                            DimensionF dimensionF = workStepInformation.mPageSizes.get(i + 1);
                                            if (dimensionF != null) {
                                                bitmapRefVector.add(new BitmapReference(
                                                        Integer.toString(i),
                                                        Calculate.getMaxPossibleDPI(dimensionF.getWidth(), dimensionF.getHeight(), 842, 1191, template.getDPI()))
                                                );
                                            }
                                        }

                                        ArrayList<String> envelopeNames = new ArrayList<String>();

                                        if (workStepInformation.mEnvelopeInformation != null) {
                                            // Document indexes start at 1 and page indexes at 0.
                                            // Two documents with 2 and 3 pages give (1,0), (1,1),
                                            // (2,0), (2,1), (2,2).
                                            int envelopeDocIndex = 1;
                                            for (EnvelopeDocumentInformation envelopeDocumentInformation : workStepInformation.mEnvelopeInformation) {
                                                envelopeNames.add(envelopeDocumentInformation.getDocumentName());

                                                for (int i = 0; i < envelopeDocumentInformation.getNumberOfPages(); i++) {
                                                    //document index, page index within that document
                                                    pageNumbers.add(new SIGNificantDataPair<>(envelopeDocIndex, i));
                                                }
                                                envelopeDocIndex++;
                                            }
                                        } else {
                                            // A workstep without envelope information is treated
                                            // as a single document named after the workstep, with
                                            // every page under document index 1.
                                            envelopeNames.add(template.getOriginalWorkstepName());

                                            for (int i = 0; i < workStepInformation.mNumberOfPages; i++) {
                                                //document index, page index within that document
                                                pageNumbers.add(new SIGNificantDataPair<>(1, i));
                                            }
                                        }

                                        template.setEnvelopeNames(envelopeNames);

                                    } catch (UnsupportedWorkstepinformationException e) {
                                        e.printStackTrace();

                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.UnsupportedWorkstepInformation_Error, null);
                                        DocumentImage.finishAfterIntentProcessed(false);
                                        return;
                                    } catch (InvalidWorkstepinformationException e) {
                                        e.printStackTrace();

                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.InvalidWorkstepInformation_Error, null);
                                        DocumentImage.finishAfterIntentProcessed(false);
                                        return;
                                    }

                                    //
                                    // request the original workstep configuration
                                    //
                                    ConfigChangeAwareTemplateDownloadAsyncTask configChangeAwareTemplateDownloadAsyncTask1 = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                                    // The task ID is the key under which the pool stores and later
                                    // finds this task, so it must be unique per template and step.
                                    configChangeAwareTemplateDownloadAsyncTask1.mTaskID = template.getName() + "_GetOriginalWorkstepConfiguration_v1";

                                    configChangeAwareTemplateDownloadAsyncTask1.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

                                    TemplateDownloadParameters templateDownloadParameters = new TemplateDownloadParameters();
                                    templateDownloadParameters.setTemplate(template);
                                    templateDownloadParameters.setWebService(webService);
                                    // The adhoc field lists are carried forward unchanged from the
                                    // finished task's parameters.
                                    templateDownloadParameters.setUnsignedAdhocSignFields(unsignedAdhocSignFields);
                                    templateDownloadParameters.setUncompletedAdhocPictureFields(uncompletedAdhocPictureFields);
                                    configChangeAwareTemplateDownloadAsyncTask1.mTemplateDownloadParameters = templateDownloadParameters;

                                    // Authentication is set through a static call right before the
                                    // task is enqueued, so the request is sent with this
                                    // template's server and credentials.
                                    WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);

                                    configChangeAwareTemplateDownloadAsyncTask1.mTemplateDownloadParameters
                                            .setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);

                                    ThreadPool.sharedInstance().enqueue(configChangeAwareTemplateDownloadAsyncTask1);
                                } else {
                                    //base result is failed
                                    if (result.getWorkstepControllerResult().mErrorInfo != null) {
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepInformation_v1: " + result.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
                                    }

                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepInformation_v1_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                    return;
                                }
                                break;
                            }

                            case 2: { // original workstep configuration received
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                if (result.getWorkstepControllerResult().mBaseResult != BaseResult.failed) {
                                    GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters = new GetPDFFileWithIdChunk_v3_Parameters();
                                    getFileWithIdChunkParameters.setWorkstepId(template.getOriginalWorkstepId());
                                    getFileWithIdChunkParameters.setWebService(webService);
                                    getFileWithIdChunkParameters.setNeedDocumentContentInformation(true);
                                    getFileWithIdChunkParameters.setSendOrExportFileMode(SendOrExportFileMode.original);

                                    ConfigChangeAwareTemplateDownloadAsyncTask configChangeAwareTemplateDownloadAsyncTask1 = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                                    configChangeAwareTemplateDownloadAsyncTask1.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

                                    TemplateDownloadParameters templateDownloadParameters = new TemplateDownloadParameters();
                                    templateDownloadParameters.setTemplate(template);
                                    templateDownloadParameters.setWebService(webService);

                                    templateDownloadParameters.setGetFileWithIdChunkParameters(getFileWithIdChunkParameters);
                                    configChangeAwareTemplateDownloadAsyncTask1.mTemplateDownloadParameters = templateDownloadParameters;

                                    WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);

                                    // Envelope templates fetch all document contents in one call,
                                    // while single-document templates are downloaded in chunks.
                                    if (template.isEnvelopeTemplate()) {
                                        configChangeAwareTemplateDownloadAsyncTask1.mTaskID = template.getName() + "_GetFilesWithId_v3";
                                        configChangeAwareTemplateDownloadAsyncTask1.mTemplateDownloadParameters
                                                .setWebServiceToCall(WebServiceCall.GetDocumentContent_v3);
                                    } else {
                                        configChangeAwareTemplateDownloadAsyncTask1.mTaskID = template.getName() + "_GetFileWithIdChunk_v2";
                                        configChangeAwareTemplateDownloadAsyncTask1.mTemplateDownloadParameters
                                                .setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
                                    }
                                    ThreadPool.sharedInstance().enqueue(configChangeAwareTemplateDownloadAsyncTask1);
                                } else {
                                    //base result is failed
                                    if (result.getWorkstepControllerResult().mErrorInfo != null) {
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, OriginalWorkstepConfiguration_v1: " + result.getErrorMessage(), null);
                                    }

                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.OriginalWorkstepConfiguration_v1_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                    return;
                                }
                                break;
                            }

                            case 18: { // envelope document contents received
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                String fileName = null;
                                FileOutputStream fos = null;

                                ArrayList<PDFDocument> pdfDocuments = new ArrayList<>();

                                WorkstepControllerResult workstepControllerResult;
                                FileContainer fileContainer;

                                // Results are matched to envelope names by position, so this list
                                // and getEnvelopeNames() must line up. A missing name throws
                                // IndexOutOfBoundsException, which the final catch below handles.
                                // The first null or non-ok entry aborts the whole step, and
                                // setPDFDocuments is never reached.
                                for (int i = 0; i < configChangeAwareTemplateDownloadAsyncTask.mWorkstepControllerResultList.size(); i++) {
                                    workstepControllerResult = configChangeAwareTemplateDownloadAsyncTask.mWorkstepControllerResultList.get(i);
                                    if (workstepControllerResult != null) {
                                        if (workstepControllerResult.mBaseResult == BaseResult.ok) {

                                            fos = null;

                                            try {
                                                fileContainer = FileContainer.FromXmlElement(
                                                        workstepControllerResult.mOkInfo.getChild("FileContainer")
                                                );

                                                // The name comes from the envelope name at the same
                                                // index with a 1-based prefix; for example i=0 and
                                                // "a.pdf" give "1_a.pdf". The prefix keeps two
                                                // envelope documents with the same name from
                                                // overwriting each other, and ensureInDirectory
                                                // below keeps a name with separators or ".." inside
                                                // the template directory.
                                                fileName = (i + 1) + "_" + template.getEnvelopeNames().get(i);
                                                File f = new File(template.getTemplateDirectory(), fileName);
                                                // The check has to run before the FileOutputStream
                                                // is opened, because opening it already creates or
                                                // truncates the file.
                                                ensureInDirectory(f, template.getTemplateDirectory());

                                                SIGNificantLog.d("DocumentImage, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file: " + template.getTemplateDirectory() + File.separator + fileName);

                                                fos = new FileOutputStream(f);
                                                fos.write(fileContainer.getSourceFileContent());

                                                PDFDocument pdfDocument = new PDFDocument(template.getTemplateDirectory(), fileName);
                                                pdfDocument.setFileNameOnly(fileName);
                                                pdfDocument.setFilePathOnly(template.getTemplateDirectory());

                                                pdfDocuments.add(pdfDocument);
                                            } catch (IOException e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                // Every failure for any envelope document ends the
                                                // whole step with the same document content error.
                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!",
                                                        e);

                                                TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            } finally {
                                                GeneralUtils.closeQuietly(fos);
                                            }
                                        } else {
                                            TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                            DocumentImage.finishAfterIntentProcessed(false);
                                            return;
                                        }
                                    } else {
                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error, null);
                                        DocumentImage.finishAfterIntentProcessed(false);
                                        return;
                                    }
                                }

                                // Reached only when every envelope document was written, so the
                                // list holds one document per result.
                                template.setPDFDocuments(pdfDocuments);

                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
                                break;
                            }

                            case 5: { // file chunk received
                                // The chunk parameters are read from the finished task before it
                                // is removed from the pool, because the follow-up requests reuse
                                // them.
                                GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadParameters.getGetFileWithIdChunkParameters();
                                getFileWithIdChunkResult = result.getGetFileWithIdChunkResult();

                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                if (result.getWorkstepControllerResult().mBaseResult != BaseResult.failed) {
                                    byte[] sourceArrayBytes = null;

                                    // Without a document id there is nothing to request chunks
                                    // for, so the download ends with an error.
                                    if (getFileWithIdChunkResult.getDocumentId() != null) {
                                        //file download chunk-wise
                                        int totalLength = (int) getFileWithIdChunkResult.getFileSize();
                                        if (totalLength < 0) {
                                            //copy the received chunk into the document bytes
                                            if (getFileWithIdChunkResult.getSourceFileContent() != null) {
                                                // The chunk must fit inside the buffer allocated
                                                // from the announced size. With a 1000-byte buffer,
                                                // start 900 and length 100 end at 1000 and are
                                                // accepted, while length 101 is rejected.
                                                if (template.getPDFDocument().getBytes().length >= (int) getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength()) {
                                                    System.arraycopy(getFileWithIdChunkResult.getSourceFileContent(), 0,
                                                            template.getPDFDocument().getBytes(),
                                                            (int) getFileWithIdChunkResult.getChunkStartIndex(),
                                                            getFileWithIdChunkResult.getChunkLength());

                                                    template.getPDFDocument().setBytesProcessed(template.getPDFDocument().getBytesProcessed() + getFileWithIdChunkResult.getChunkLength());
                                                } else {
                                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.FileWithIdChunk_v3_Error, result.getErrorMessage());
                                                    DocumentImage.finishAfterIntentProcessed(false);
                                                }
                                            }

                                            SIGNificantLog.d("Documentimage, handleTemplateDownloadAsyncTaskResult, gerade empfangen: " + getFileWithIdChunkResult.getChunkLength()
                                                    + ", " + "progress/processed: " + template.getPDFDocument().getBytesProcessed()
                                                    + ", von insgesamt: " + template.getPDFDocument().getBytes().length);
                                            // Completion is judged only by bytes processed against
                                            // buffer length. With 1000 bytes and 600 processed,
                                            // the next chunk is requested; at 1000 the file is
                                            // written.
                                            if (template.getPDFDocument().getBytesProcessed() < template.getPDFDocument().getBytes().length) {
                                                //not finished yet
                                                WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template,
                                                        getFileWithIdChunkParameters.getSendOrSave(),
                                                        getFileWithIdChunkParameters.getSendOrExportFileMode(),
                                                        getFileWithIdChunkParameters.getSave4Mode());
                                            } else {
                                                //entire file has been downloaded, so write it to disk

                                                FileOutputStream fos = null;
                                                String fileNameOnly = template.getPDFDocument().getFileNameOnly();
                                                File f = new File(template.getTemplateDirectory(), fileNameOnly);
                                                try {
                                                    SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file: " + f.getAbsolutePath());

                                                    // The target path is checked before the stream is
                                                    // opened, as in the envelope branch.
                                                    ensureInDirectory(f, template.getTemplateDirectory());
                                                    fos = new FileOutputStream(f);
                                                    fos.write(template.getPDFDocument().getBytes());
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepId);

                                                    SIGNificantLog.e("Significant",
                                                            "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                            e);

                                                    TemplateHandler.handleTemplateDownloadError(template, null, null);
                                                    DocumentImage.finishAfterIntentProcessed(false);
                                                    // Breaks out of the switch rather than returning, so
                                                    // after finally closes the stream the navigation
                                                    // drawer update at the end of the method still runs.
                                                    break;
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, workstepId);

                                                    SIGNificantLog.e("Significant",
                                                            "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                            e);

                                                    TemplateHandler.handleTemplateDownloadError(template, null, null);
                                                    DocumentImage.finishAfterIntentProcessed(false);
                                                    break;
                                                } finally {
                                                    GeneralUtils.closeQuietly(fos);
                                                }
                                                // Reached only after a successful write. It drops
                                                // the in-memory copy of the whole file once it is on
                                                // disk.
                                                template.getPDFDocument().setBytes(null);

                                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
                                            }
                                        } else {
                                            try {
                                                // The buffer for the whole file is allocated up
                                                // front from the announced size. If that fails the
                                                // template is deleted instead of being downloaded in
                                                // part.
                                                sourceArrayBytes = new byte[totalLength];
                                            } catch (OutOfMemoryError e) {
                                                e.printStackTrace();
                                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, workstepId);

                                                SIGNificantLog.e("Significant",
                                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!",
                                                        null);

                                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                                                TemplateHandler.deleteTemplate(template.getName());
                                                DocumentImage.finishAfterIntentProcessed(false);
                                                return;
                                            }

                                            // A new document is created only when none exists. Its
                                            // path is then set to the template directory below.
                                            if (template.getPDFDocument() == null) {
                                                template.setPDFDocument(new PDFDocument(FileHandler.sPublicsigdatapath));
                                            }

                                            template.getPDFDocument().setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
                                            template.getPDFDocument().setDefaultFilename(getFileWithIdChunkResult.getSourceFileName());
                                            template.getPDFDocument().setFilePathOnly(template.getTemplateDirectory());

                                            template.getPDFDocument().setBytes(sourceArrayBytes);
                                            // Position and processed count start at zero so the
                                            // chunk loop below fills the buffer from its
                                            // beginning.
                                            template.getPDFDocument().setBytePosition(0);
                                            template.getPDFDocument().setBytesProcessed(0);

                                            template.getPDFDocument().setDocId(getFileWithIdChunkResult.getDocumentId());

                                            WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template,
                                                    getFileWithIdChunkParameters.getSendOrSave(),
                                                    getFileWithIdChunkParameters.getSendOrExportFileMode(),
                                                    getFileWithIdChunkParameters.getSave4Mode());
                                        }
                                    } else {
                                        //no document id received
                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.FileWithIdChunk_v3_Error, result.getErrorMessage());
                                        DocumentImage.finishAfterIntentProcessed(false);
                                    }
                                } else {
                                    //base result of file download is failed
                                    if (result.getWorkstepControllerResult().mErrorInfo != null) {
                                        SIGNificantLog.e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1: " + result.getErrorMessage(), null);
                                    }

                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.FileWithIdChunk_v3_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                    return;
                                }
                                break;
                            }

                            case 3: { // set the path of all docIds from now to the saved documents on the disk
                                // This step reads the result stored on the task itself, not the
                                // result passed to this method.
                                TemplateDownloadReturnType templateDownloadResult = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadResult;
                                if (templateDownloadResult != null && templateDownloadResult.getWorkstepControllerResult() != null) {
                                    WorkstepControllerResult workstepControllerResult = configChangeAwareTemplateDownloadAsyncTask.mTemplateDownloadResult.getWorkstepControllerResult();
                                    ThreadPool.sharedInstance().remove(task.mTaskID);
                                    GeneralUtils.removeAsyncWebServiceTask(task);

                                    if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                                        try {
                                            //noinspection unchecked
                                            workstepDocumentImagesList = workstepControllerResult.mOkInfo.getChild("documentPages").getChildren("page");
                                            Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
                                            Iterator<Element> iterator = workstepDocumentImagesList.iterator();

                                            int pageNumber = 0;
                                            int docRefNumber = 0;
                                            int pagePositionFromDocRef = 0;
                                            String docId = "";
                                            BitmapReference bitmapReference;
                                            BitmapReference newBitmapReference;
                                            float dpis;

                                            while (iterator.hasNext()) {
                                                Element nextElement = iterator.next();
                                                // The server's page number is 1-based and is turned
                                                // 0-based here, while DocRefNumber is used as given.
                                                // For example number="3" and DocRefNumber="2" give
                                                // page 2 of document reference 2. A missing or
                                                // non-numeric attribute makes parseInt throw
                                                // NumberFormatException, which is caught as
                                                // IllegalArgumentException below.
                                                pageNumber = Integer.parseInt(nextElement.getAttributeValue("number")) - 1;
                                                docRefNumber = Integer.parseInt(nextElement.getAttributeValue("DocRefNumber"));
                                                pagePositionFromDocRef = template.getDocumentIndexForPageIndexInDocReference(pageNumber, docRefNumber);

                                                bitmapReference = bitmapRefVector.get(pagePositionFromDocRef);

                                                docId = nextElement.getTextTrim();

                                                // An unchanged doc id keeps the existing bitmap and
                                                // only clears its force-reload flag. A changed id
                                                // replaces the reference with a new one that keeps
                                                // the old DPI and points to "<template
                                                // dir>/<docRef>_<page>.<ext>".
                                                if (!(bitmapReference.getDocId().equals(docId))) {
                                                    dpis = bitmapReference.getDPI();

                                                    DocumentImage.deleteBitmapReference(bitmapReference);

                                                    newBitmapReference = new BitmapReference(docId, dpis);

                                                    String path2File = template.getTemplateDirectory() + File.separator + String.valueOf(docRefNumber) + "_" + String.valueOf(pageNumber) + "." + AppContext.mResources.getString(R.string.pref_default_gfx_quality);

                                                    newBitmapReference.setPath2File(path2File);

                                                    bitmapRefVector.set(pagePositionFromDocRef, newBitmapReference);
                                                } else {
                                                    bitmapReference.setForceReload(false);
                                                }
                                            }

                                            // Page images are requested only when every doc id is
                                            // known and none is marked for reload. Otherwise the
                                            // document images are requested again, so this step
                                            // repeats until both hold.
                                            if (template.hasAllDocIdsLoaded() && !template.isAnyImageDocIdForceReload()) {
                                                TemplateHandler.retrievePagePNG(template);
                                            } else {
                                                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
                                            }
                                            // Returning here skips the navigation drawer update at
                                            // the end of the method.
                                            return;

                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepDocumentImages_v1, error: " + e.getLocalizedMessage(), e);
                                            TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepDocumentImages_v1_Error, null);
                                            DocumentImage.finishAfterIntentProcessed(false);
                                        }
                                    } else {
                                        //base result of workstep document images is not ok
                                        if (workstepControllerResult.mErrorInfo != null) {
                                            SIGNificantLog.e("Significant",
                                                    "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepDocumentImages_v1: " + workstepControllerResult.mErrorInfo.mErrorMessage, null);
                                        }

                                        TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepDocumentImages_v1_Error, result.getErrorMessage());
                                        DocumentImage.finishAfterIntentProcessed(false);
                                    }
                                } else {
                                    SIGNificantLog.e("Significant",
                                            "DocumentImage, handleAsyncTaskResult, WorkstepDocumentImages_v1 failed!",
                                            null);
                                    ThreadPool.sharedInstance().remove(task.mTaskID);
                                    GeneralUtils.removeAsyncWebServiceTask(task);
                                    TemplateHandler.handleTemplateDownloadError(template, WebServiceResult.WorkstepDocumentImages_v1_Error, result.getErrorMessage());
                                    DocumentImage.finishAfterIntentProcessed(false);
                                }
                                break;
                            }

                            case 0: { // page images retrieved
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);

                                // An empty bitmap vector counts as fully cached. One uncached page
                                // makes the page-image request run again.
                                boolean allPagesCached = true;
                                Iterator<BitmapReference> bitmapIterator = template.getBitmapRefVector().iterator();
                                while (bitmapIterator.hasNext()) {
                                    if (!bitmapIterator.next().isCached2Disk()) {
                                        allPagesCached = false;
                                        break;
                                    }
                                }

                                if (allPagesCached) {
                                    //template is completely downloaded
                                    SdkEventListenerWrapper.sharedInstance().onTemplateCompletelyDownloaded(template.getOriginalWorkstepId(), template.getName());
                                    // The completion flag is set before saveToFile so the saved
                                    // template records it.
                                    template.setIsCompletelyLoaded(true);
                                    template.saveToFile();
                                    AppContext.mCurrentActivity.removeDialog(55);
                                    DialogHandler.getInstance().mProgressDialog = null;
                                    if (!TemplateHandler.isTemplateToastSuppressed()) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                String.format(AppContext.mResources.getString(R.string.toast_template_loaded), template.getName()), 0).show();
                                    }
                                } else {
                                    TemplateHandler.retrievePagePNG(template);
                                }
                                break;
                            }

                            // These results share one path and pass the received result itself on
                            // as the download error.
                            case 72:
                            case 48:
                            case 47:
                            case 49:
                            case 59:
                            case 54:
                            case 57:
                            case 58:
                                ThreadPool.sharedInstance().remove(task.mTaskID);
                                GeneralUtils.removeAsyncWebServiceTask(task);
                                SIGNificantLog.e("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, irgend ein generic error!",
                                        null);

                                TemplateHandler.handleTemplateDownloadError(template, wsResult, result.getErrorMessage());
                                DocumentImage.finishAfterIntentProcessed(false);

                                break;

                            // Any other result leaves the task registered and only refreshes the
                            // navigation drawer.
                            default:
                                break;
                        }
                    } else {
                        // A missing web service result deletes the template. The generic dialog
                        // appears only when the SDK listener call returns false.
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        GeneralUtils.removeAsyncWebServiceTask(task);
                        TemplateHandler.deleteTemplate(template.getName());
                        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, webserviceresult war null!");
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, result.getException(), workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                        }
                        DocumentImage.finishAfterIntentProcessed(false);
                        return;
                    }
                } else {
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult: error - task not of type ConfigChangeAwareTemplateDownloadAsyncTask!", null);
                    // The dialog appears only when the SDK listener call returns false.
                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, null, workstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                    }
                    DocumentImage.finishAfterIntentProcessed(false);
                    return;
                }
            }
        } else {
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, result war null!");
            // No task can be looked up without a result, so only the SDK listener and, when it
            // returns false, the generic dialog are notified.
            if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetTemplate, null, null)) {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
            }
            DocumentImage.finishAfterIntentProcessed(false);
            return;
        }
        // Reached only through a break: after a follow-up request has been enqueued, after a step
        // finished, or after the chunk write failed.
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
    }

}
