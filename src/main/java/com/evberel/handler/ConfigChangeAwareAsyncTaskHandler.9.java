package com.evberel.handler;

import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

	/**
	 * Both paths are made canonical so that ".." parts and symbolic links are resolved before
	 * comparing. A trailing separator is added so a sibling with a longer name does not match:
	 * with the directory "/data/ws/7" the prefix becomes "/data/ws/7/", so "/data/ws/70/a.pdf" is
	 * rejected.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String dirPath = directory.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType result) {
		
		if (result == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, result war null!");
			// 55 must match the id passed to refreshAlertDialog when the progress dialog was
			// opened. The cached dialog reference is cleared along with it.
			AppContext.mCurrentActivity.removeDialog(55);	// id muss für removedialog passen!
			DialogHandler.getInstance().mProgressDialog = null;
			ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
			// The generic dialog is shown only when the SDK listener returns false for the error.
			if (!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
			return;
		}
		
		// Results are locked per result object, so the same result is never processed by two
		// threads at once.
		synchronized (result) {
			// Hole mir das webserviceresult
			WebServiceResult webServiceResult = result.getResult();

			// The cast assumes this task id belongs to a file chunk task. If no task is registered
			// under the id, the result is dropped and no dialog is touched.
			ConfigChangeAwareAsyncTask asyncTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());
			if (asyncTask == null)
				return;
			WorkstepDocument workstepDocument =  asyncTask.mWorkstepDocument;
			String workstepId = null;
			if (workstepDocument != null)
				workstepId = workstepDocument.getWorkstepId();

			if (webServiceResult == null) {
				ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(asyncTask);
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, webserviceresult war null!");
				AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
				//Fehler benachrichtigen
				if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), null))
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
				return;
			}

			switch (webServiceResult) {
			// Unlike the other error paths, network errors leave queued PDF chunk tasks and
			// Action2CallAfterSyncHandler untouched.
			case WebService_Network_Error:
			case WebService_Connection_Error:
				//es ist ein egal welcher Fehler in der Netzwerkkommunikation aufgetreten
				ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(asyncTask);
				
				SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any network error!", null);
				AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
				DialogHandler.getInstance().mProgressDialog = null;
				//Fehler benachrichtigen
				if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepId))
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
				return;
			case WebService_Aborted_Error:
			case WebService_Retouching_Timeout_Error:
			case WebService_Cant_Start_PDFRetouching_Error:
			case WebService_Companyname_Invalid_Error:
			case WebService_Required_Parameter_Missing_Error:
				ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(asyncTask);
				// Only this group of errors discards pending after-sync actions.
				Action2CallAfterSyncHandler.clear();
				SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any generic error!", null);
				AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
				//Fehler benachrichtigen
				if (!SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, result.getException(), workstepId))
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
				break;
			case WebService_Success_Result:
				// The class comparison is exact, so a subclass of the return type goes to the
				// wrong-result branch below.
				if (result.getClass() == GetFileWithIdChunk_v3_ReturnType.class) {

					GetFileWithIdChunk_v3_ReturnType fileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;

					ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(asyncTask);

					// The attachment may be null. Each branch checks for this before using it.
					Attachment currentAttachment = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.getAttachmentById(fileWithIdChunkResult.getDocumentId());
					// Wenn in result keine gültige id, dann wie mit webservice invalid result behandeln
					if (fileWithIdChunkResult.getDocumentId() == null) {
						AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						//Fehler benachrichtigen
						if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
						break; 
					}
					// The size is narrowed to int because it sizes a byte array and sets the
					// progress dialog's maximum.
					int att_filesize2 = (int) fileWithIdChunkResult.getFileSize();
					// negative Dateigröße: das result enthält einen chunk der Datei
					if (att_filesize2 < 0) {
						if (fileWithIdChunkResult.getSourceFileContent() != null) {
							// beim setzen prüfe ich auch, ob der chunk in das byte array passt
							if (currentAttachment == null) {
								AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
								DialogHandler.getInstance().mProgressDialog = null;
								ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
								//Fehler benachrichtigen
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								break; 
							}
							else {
								// The chunk's end offset must fit in the buffer. With a 10000-byte
								// buffer, start 8192 and length 1808 end exactly at 10000 and are
								// copied. Length 1809 is rejected.
								if (currentAttachment.getBytes().length >= (int) fileWithIdChunkResult.getChunkStartIndex() + fileWithIdChunkResult.getChunkLength())
								{
									System.arraycopy(fileWithIdChunkResult.getSourceFileContent(), 0, currentAttachment.getBytes(), (int) fileWithIdChunkResult.getChunkStartIndex(), fileWithIdChunkResult.getChunkLength());
									currentAttachment.setBytesProcessed((currentAttachment.getBytesProcessed() + fileWithIdChunkResult.getChunkLength()));
								}
								else {
									AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
									DialogHandler.getInstance().mProgressDialog = null;
									ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
									//Fehler benachrichtigen
									if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								}
							}
						}
						if (DialogHandler.getInstance().mProgressDialog != null)
							DialogHandler.getInstance().mProgressDialog.setProgress(((currentAttachment.getBytesProcessed() / 1024)));
						// Requests keep going until the processed count reaches the buffer length.
						// Each copied chunk adds its own length to that count.
						if (currentAttachment.getBytesProcessed() < currentAttachment.getBytes().length)
						{
							WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, currentAttachment);
						}
						else {
							AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
							DialogHandler.getInstance().mProgressDialog = null;

							// The attachment is written under its own file name inside the
							// workstep's internal directory.
							File workstepDir = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()), "");
							File file = new File(workstepDir, currentAttachment.getFilename());
							OutputStream fOut = null;
							try {
								SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + file);

								// This must run before the FileOutputStream is opened, because
								// opening the stream creates or truncates the target file.
								if (!isInsideDirectory(workstepDir, file))
									throw new IOException("attachment file name leads outside of the workstep directory: " + currentAttachment.getFilename());

								fOut = new FileOutputStream(file);
								fOut.write(currentAttachment.getBytes());
								currentAttachment.setCached2Disk(true);
								currentAttachment.setPath2File(file.getAbsolutePath());
								// Cached2Disk and the path are set before the bytes are dropped,
								// so from now on readers take the content from the file.
								currentAttachment.setBytes(null); // Wir können die bytes löschen, da wir sie
																	// ja ab sofort von der
																	// file holen
							} catch (IOException e1)
							{
								e1.printStackTrace();
								SdkManager.sharedInstance()
										.onSDKError(ApplicationEventListener.SDKError.FileWriteError, e1, workstepId);
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!", e1);
								DialogHandler.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								return;
							} catch (NullPointerException e2) {
								e2.printStackTrace();
								SdkManager.sharedInstance()
										.onSDKError(ApplicationEventListener.SDKError.FileWriteError, e2, workstepId);
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!", e2);
								DialogHandler.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
								return;
							}
							finally {
								// This runs on both the success path and the error paths. fOut is
								// still null if the directory check threw.
								GeneralUtils.closeQuietly(fOut);
							}

							// nun ab damit zur gui
							NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.AttachmentList);
							AttachAndAppendHandler.showAttachmentFile(file);
						}
					}
					else
					{
						Bundle args = new Bundle();
						args.putString("progress_dialog_message",
								AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
						args.putString("progress_dialog_title",
								AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle));
						args.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
						args.putInt("progress_dialog_max", att_filesize2);
						DialogHandler.refreshAlertDialog(55, false, args);

						byte[] att_bytes = null;
						try {
							// OutOfMemoryError is caught so that an oversized attachment shows the
							// memory dialog instead of ending the process.
							att_bytes = new byte[att_filesize2];
						} catch (java.lang.OutOfMemoryError e) {
							e.printStackTrace();
							AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
							DialogHandler.getInstance().mProgressDialog = null;
							//Fehler benachrichtigen
							SdkManager.sharedInstance()
									.onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, workstepId);
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetFileInformation_v2, OutOfMemoryError, konnte bytearray nicht anlegen!", null);
							DialogHandler.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
							break;
						}

						// The buffer is already allocated at this point. When there is no
						// attachment it is simply not used.
						if (currentAttachment == null) {
							AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
							DialogHandler.getInstance().mProgressDialog = null;
							ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
							//Fehler benachrichtigen
							if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
							break; 
						}
						else {
							currentAttachment.setBytes(att_bytes);
							// Both counters restart at 0, so the first chunk request begins at
							// offset 0 of the new buffer.
							currentAttachment.setBytePosition(0);
							currentAttachment.setBytesProcessed(0);
							WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks(WorkstepDocumentHandler.mWorkstepDocument, currentAttachment);
						}

					}
				} else {
					AppContext.mCurrentActivity.removeDialog(55);										// id muss für removedialog passen!
					DialogHandler.getInstance().mProgressDialog = null;
					ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
					//Fehler benachrichtigen
					if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetFileWithIdChunk_v3, null, workstepId))
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR);
				}
				break;
		}
		}
	}
}
