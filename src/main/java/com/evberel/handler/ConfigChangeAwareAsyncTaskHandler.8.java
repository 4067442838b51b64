package com.evberel.handler;

import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles each result of a chunked PDF download. All download state lives in the static
 * WorkstepDocumentHandler.mWorkstepDocument, so only one download can be in progress at a time.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{

	//***************************************************************
	//* event handlers
	//***************************************************************

    // Reacts to the result of a chunked PDF file download task: writes received chunks into the
    // document buffer, saves or sends the finished file, and shows the matching dialogs on errors.
    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
    {
        // Without a result there is no task id, so every chunk task of this type is cancelled
        // instead of just one.
        if (result == null)
        {
            SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, result war null!");
            AppContext.mCurrentActivity.removeDialog(55);
            DialogHandler.getInstance().mProgressDialog = null;
            ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
            // The SDK listener gets the error first; the generic dialog appears only if it returns
            // false.
            if (!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
            {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
            }
            return;
        }
        // Other code that synchronizes on the same result object waits until this result has been
        // handled.
        synchronized (result)
        {
            WebServiceResult webServiceresult = result.getResult();
            ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask) ThreadPool.sharedInstance()
                    .get(result.getTaskID());
            if (task == null)
            {
                // obviously I don't know anything about that task, e.g. the task was stopped
                // before. For now just ignore this result!
                return;
            }


            // The task is known but has no result code, so it is dropped along with every other
            // pending chunk task.
            if (webServiceresult == null)
            {
                ThreadPool.sharedInstance().remove(task.mTaskID);
                GeneralUtils.removeAsyncWebServiceTask(task);
                SIGNificantLog.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
                AppContext.mCurrentActivity.removeDialog(55);
                DialogHandler.getInstance().mProgressDialog = null;
                ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), null))
                {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                }
                return;
            }

            // The workstep id is used only when reporting errors to the SdkManager, and may stay
            // null.
            WorkstepDocument actualWorkstepDocument = task.mWorkstepDocument;
            String actualWorkstepId = null;
            if(actualWorkstepDocument != null)
            {
                actualWorkstepId = actualWorkstepDocument.getWorkstepId();
            }

            // Becomes true only when the second, flattened file of a "both" export has been
            // written.
            boolean bothSaved = false;
            // dispatch on the position of the result within WebServiceResult
            switch (webServiceresult.ordinal())
            {
                // file chunk results
                case 5:
                case 6:
                {
                    // check, if result is of right class
                    if (result.getClass() == GetFileWithIdChunk_v3_ReturnType.class)
                    {
                        // The parameters are kept before the task is removed, so the follow-up
                        // request reuses the same send/save flags and modes.
                        GetPDFFileWithIdChunk_v3_Parameters oldParams = task.mGetPDFFileWithIdChunkParameters;
                        GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;

                        // remove the task from the threadpool, as we do not need it anymore!
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                        // Each chunk request is its own task, so it leaves the pool no matter what
                        // this result holds.
                        GeneralUtils.removeAsyncWebServiceTask(task);

                        // A reply without a document id falls through to the wrong-result error
                        // below.
                        if (getFileWithIdChunkResult.getDocumentId() != null)
                        {
                            // The sign of the size selects the mode. A negative value means this
                            // reply carries chunk data; zero or more means a first reply that
                            // announces the total size.
                            int totalFileSize = (int) getFileWithIdChunkResult.getFileSize(); // TODO files can be bigger than MAXINT!
                            if (totalFileSize < 0) // file transfer mode
                            {
                                // If the chunk has no content, nothing is copied, but the progress
                                // update and the continuation check still run.
                                if (getFileWithIdChunkResult.getSourceFileContent() != null)
                                {
                                    // copy the received chunk into the document buffer
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null
                                        && (WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length >= (int) getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength()))
                                    {
                                        // The bounds check guarantees start + length fits in the
                                        // buffer, e.g. start 98304 and length 1696 end exactly at
                                        // a 100000-byte buffer. The data is always copied from
                                        // offset 0 of the chunk.
                                        System.arraycopy(getFileWithIdChunkResult.getSourceFileContent(), 0, WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes(),
                                                (int) getFileWithIdChunkResult.getChunkStartIndex(), getFileWithIdChunkResult.getChunkLength());
                                        // This adds up chunk lengths regardless of start index, so
                                        // a chunk delivered twice is counted twice.
                                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() + getFileWithIdChunkResult.getChunkLength());
                                    }
                                    else
                                    {
                                        // error: the chunk does not fit into the document buffer
                                        AppContext.mCurrentActivity.removeDialog(55);
                                        // The progress dialog and all remaining chunk tasks are
                                        // dropped before the error is reported.
                                        DialogHandler.getInstance().mProgressDialog = null;
                                        ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, actualWorkstepId))
                                        {
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                        }
                                    }
                                }

                                // update the progress bar
                                if (DialogHandler.getInstance().mProgressDialog != null)
                                {
                                    // Progress is shown in KiB, e.g. 204800 processed bytes show
                                    // as 200.
                                    DialogHandler.getInstance().mProgressDialog.setProgress(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() / 1024);
                                }

                                // check if we have to continue transferring chunks!
                                if (WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null
                                        && WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null)
                                {
                                    // Requests continue until the processed count reaches the
                                    // buffer length, e.g. 262144 of 300000 bytes triggers one more
                                    // request. Only when the count reaches the length is the file
                                    // written below.
                                    if (WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytesProcessed() < WorkstepDocumentHandler.mWorkstepDocument.getDocument()
                                            .getBytes().length)
                                    {
                                        // continue getting the file!
                                        WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, null, oldParams.getSendOrSave(),
                                                oldParams.getSendOrExportFileMode(), oldParams.getSave4Mode());
                                        // This leaves the switch, so the file is not written until
                                        // the last chunk has been counted.
                                        break;
                                    }
                                    // else break through!
                                }
                                else
                                {
                                    // error!! non recoverable!
                                    break;
                                }
                            }
                            else
                            // file handle mode
                            {
                                // File handle mode: the first reply sets up the progress dialog
                                // and the buffer, then starts the chunk requests.
                                Bundle progressDialogArguments = new Bundle();

                                // set the progress dialog message
                                progressDialogArguments.putString("progress_dialog_message",
                                        AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
                                // Only the dialog title differs between saving and sending.
                                if (webServiceresult == WebServiceResult.FileWithIdChunk_v3)
                                {
                                    progressDialogArguments.putString("progress_dialog_title",
                                            AppContext.mResources.getString(R.string.progressDialogSaveTitle));
                                }
                                else
                                {
                                    progressDialogArguments.putString("progress_dialog_title",
                                            AppContext.mResources.getString(R.string.progressDialogSendTitle));
                                }

                                progressDialogArguments.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL); // HORIZONTAL
                                // The dialog maximum is the file size in bytes.
                                progressDialogArguments.putInt("progress_dialog_max", totalFileSize);

                                DialogHandler.refreshAlertDialog(55, false, progressDialogArguments);

                                // setup the new WorkstepDocument
                                byte[] byteArray = null;
                                try
                                {
                                    // The whole file is held in memory, so the buffer is as large
                                    // as the file.
                                    byteArray = new byte[totalFileSize];
                                }
                                catch (OutOfMemoryError e)
                                {
                                    // On failure no chunk is requested. This task has already been
                                    // removed, so the download ends here.
                                    e.printStackTrace();
                                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, actualWorkstepId);
                                    SIGNificantLog.e("Significant",
                                            "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!",
                                            null);
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                                    return;
                                }

                                // A document object is created on the first download, so the
                                // setters below always have a target.
                                if (WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null)
                                {
                                    WorkstepDocumentHandler.mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
                                }
                                // Only non-adhoc documents take the source file name from the
                                // server.
                                if (WorkstepDocumentHandler.mWorkstepDocument.isAdhocDocument() == false)
                                {
                                    // The processed filename is read before setFileNameOnly and
                                    // put back afterwards if it was non-empty.
                                    String filenameProcessed = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
                                    WorkstepDocumentHandler.mWorkstepDocument.getDocument().setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
                                    if (filenameProcessed != null && filenameProcessed.length() > 0)
                                    {
                                        WorkstepDocumentHandler.mWorkstepDocument.getDocument().setProcessedFilename(filenameProcessed);
                                    }
                                }
                                // The counters must start at zero because completion compares
                                // bytesProcessed with the buffer length.
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(byteArray);
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytePosition(0);
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(0);
                                // The document id from this reply is stored on the document before
                                // the chunk requests start.
                                WorkstepDocumentHandler.mWorkstepDocument.getDocument().setDocId(getFileWithIdChunkResult.getDocumentId());

                                // continue getting the file!
                                WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, null, oldParams.getSendOrSave(),
                                        oldParams.getSendOrExportFileMode(), oldParams.getSave4Mode());

                                // The chunk requests are already started. The workstep update and
                                // image request run alongside the download.
                                if ((getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null)
                                    && (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.ok))
                                {
                                    // Workstep information errors are only printed, and the
                                    // download keeps going.
                                    try
                                    {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocumentHandler.mWorkstepDocument, webServiceresult, getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult(), null, true);
                                        WorkstepDocumentHandler.mWorkstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    catch (UnsupportedWorkstepinformationException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    catch (InvalidWorkstepinformationException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else if ((getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null)
                                        && (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.failed))
                                {
                                    // A failed controller result is only logged and does not stop
                                    // the download.
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
                                            + getFileWithIdChunkResult.getSourceFileName() + ", getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorID: "
                                            + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorID
                                            + ", getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorMessage: "
                                            + getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
                                }
                                // File handle mode ends here, and later chunk replies drive the
                                // rest.
                                break;
                            }

                            // file transfer mode only: all chunks are there, write the file
                            // TODO make method in workstepDocumentHandler, which creates a document from the bytearray!
                            AppContext.mCurrentActivity.removeDialog(55);
                            // Reached only in transfer mode, once every byte of the buffer has
                            // been counted.
                            DialogHandler.getInstance().mProgressDialog = null;

                            FileOutputStream fos = null;
                            File file = null;
                            // By default the file is written under the processed filename.
                            String filename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename();
                            SendOrExportFileMode sendOrExportFileMode = oldParams.getSendOrExportFileMode();
                            String filenameOriginal = null;
                            // The flattened modes write under the flattened name. The plain name
                            // is kept so both files can be sent together.
                            if((sendOrExportFileMode == SendOrExportFileMode.flattened) || (oldParams.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal))
                            {
                                filenameOriginal = filename;
                                filename = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                            }

                            // A file to be sent goes into the provider's shared folder. A file to
                            // be saved goes into the document's own path.
                            if (webServiceresult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) // Send
                            {
                                // create the file inside the shared folder
                                file = new File(SIGNificantFileProvider.getSharedFolder(), filename);
                            }
                            else // Save
                            {
                                // If there is no document, the file stays null, and opening the
                                // stream below fails with a NullPointerException.
                                if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
                                {
                                    // create directory from filePathOnly if it doesnt exist!
                                    File dir = new File(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly());
                                    // The result of mkdirs is not checked. A directory that is
                                    // still missing makes opening the stream throw an IOException.
                                    if (dir.exists() == false)
                                    {
                                        dir.mkdirs();
                                    }
                                    file = new File(dir, filename);
                                }
                            }

                            // The whole buffer is written in one call.
                            try
                            {
                                SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/" + filename);
                                fos = new FileOutputStream(file);
                                fos.write(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes());
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, actualWorkstepId);
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                // Leaving the switch here skips releasing the buffer and skips the
                                // send/save follow-up.
                                break; // break the switch-case
                            }
                            catch (NullPointerException e)
                            {
                                // This covers a null file or a null document from the lookups
                                // above and reports it like a write error.
                                e.printStackTrace();
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, actualWorkstepId);
                                SIGNificantLog
                                        .e("Significant",
                                                "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
                                                e);
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                break; // break the switch-case
                            }
                            finally
                            {
                                // Runs on every path, including the breaks in the catch blocks.
                                GeneralUtils.closeQuietly(fos);
                            }

                            // release the byte array
                            WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(null);

                            // For "both", the original has just been written, and a second
                            // download of the flattened version starts. Sending and the saved
                            // dialog are deferred until that download finishes.
                            if(oldParams.getSendOrExportFileMode() == SendOrExportFileMode.both)
                            {
                                // get the flattened document after the original one
                                WorkstepDocumentHandler.genericGetDocumentContent_v1(oldParams.getSave4Mode(), SendOrExportFileMode.flattenedAfterOriginal);
                            }
                            else
                            {
                                // The second download of a "both" export runs in
                                // flattenedAfterOriginal mode, which is how its completion is
                                // recognized.
                                if(oldParams.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal)
                                {
                                    bothSaved = true;
                                }

                                if (webServiceresult == WebServiceResult.FileWithIdChunk_v3_Ready2Send) // Send
                                {
									// Both files are sent together, the original first and then
									// the flattened one.
									if(bothSaved == true)
									{
										WorkstepDocumentHandler.sendDocument(filenameOriginal, filename, oldParams.getSave4Mode());
									}
									else
									{
										WorkstepDocumentHandler.sendDocument(filename, null, oldParams.getSave4Mode());
									}
                                }
                                else if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null) // Save
                                {
                                    // The dialog shows the saved path or paths, built from the
                                    // document's path and file names.
                                    Bundle bundle = new Bundle();
                                    if(bothSaved == false)
                                    {
                                        if(oldParams.getSendOrExportFileMode() == SendOrExportFileMode.flattened)
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                                    + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
                                        }
                                        else
                                        {
                                            bundle.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                                    + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename());
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
                                        }
                                    }
                                    else
                                    {
                                        // Both paths are joined with " and " in one message.
                                        bundle.putString("DOCUMENTSAVED_PATH", WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                               + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFilename() + " and " + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilePathOnly() + "/"
                                               + WorkstepDocumentHandler.mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                                    }
                                }
                            }

                            break;
                        }

                        // else error!

                        AppContext.mCurrentActivity.removeDialog(55);
                        // A reply without a document id ends the whole download, including any
                        // chunk tasks still pending.
                        DialogHandler.getInstance().mProgressDialog = null;
                        ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, actualWorkstepId))
                        {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        break;
                    }
                    // A result of the wrong class is handled the same way as a missing document
                    // id.
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, actualWorkstepId))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                }
                // network errors
                case 72:
                case 48:
                {
                    // Network errors remove only this task and return. Other chunk tasks and the
                    // pending actions are left in place.
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any network error!", null);
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceresult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), actualWorkstepId))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    return;
                }
                // generic errors
                case 57:
                case 47:
                case 49:
                case 59:
                case 54:
                {
                    // Generic errors also clear the pending actions and cancel every chunk task.
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    Action2CallAfterSyncHandler.clear();
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any generic error!", null);
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
                    if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceresult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), actualWorkstepId))
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    break;
                }

                // Any other result code is ignored, and the task stays in the thread pool.
                default:
                    break;
            }
        }
    }
}
