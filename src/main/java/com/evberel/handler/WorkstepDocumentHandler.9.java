package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.signature.Folder;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import exceptions.PdfFileTooLargeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{

	static final String WORKSTEP_TAG = "Workstep";
	private static int sFlowCounter = 1;
	static final String FOLDER_KEY = "folder";
	public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;
	private static int sFlowIndex;

	static void loadWorkstepsFromBulkLoadXml(List<Element> workstepElements, String mPreloadBulkLoadTitle, int mPreloadBulkLoadSize, String mPreloadBulkLoadDueDate, String mPreloadBulkLoadOwner)
	{

		// A null list loads nothing. An empty list still reaches loadWorkstepsFromNewWorkstepList
		// with empty lists.
		if (null == workstepElements)
        {
			return;
		}

		int currentWorkstepsSize = workstepElements.size();

		ArrayList<String> workstepIdList = new ArrayList<String>();
		ArrayList<Folder> destinationFolderList = new ArrayList<Folder>();

		for (int i = 0; i < currentWorkstepsSize; i++)
		{

			Element currentWorkstep = workstepElements.get(i);

			String folderPath;
			String currentWorkstepId = currentWorkstep.getAttributeValue("id");
			workstepIdList.add(currentWorkstepId);

			folderPath = currentWorkstep.getAttributeValue(FOLDER_KEY);

			Folder currentFolder;

			// A missing or empty folder attribute puts the workstep into the inbox. A path not yet
			// known creates a new folder.
			if (TextUtils.isEmpty(folderPath))
			{
				currentFolder = Folder.inboxFolder;
			}
			else
			{
				currentFolder = FolderHandler.sFolderList.getFolder(folderPath);
				if (null == currentFolder)
				{
					currentFolder = new Folder(folderPath);
				}
			}

			// Both lists get exactly one entry per element, even when the id is missing, so index
			// i in each refers to the same workstep.
			destinationFolderList.add(currentFolder);

			if (null != FolderHandler.sFolderList)
			{
				FolderHandler.sFolderList.addFolder(currentFolder);
			}

			SIGNificantLog.d("getWorkstepsFromBulkLoadXML, workstep id: " + currentWorkstepId);
		}

		loadWorkstepsFromNewWorkstepList(
				workstepIdList,
				destinationFolderList,
				mPreloadBulkLoadTitle,
				mPreloadBulkLoadSize,
				mPreloadBulkLoadDueDate,
				mPreloadBulkLoadOwner,
				true
			);

	}

	public static void prepareAdhocWorkstepCreation(
			final String filename, String workstepName, final Bundle pBundle
		)
	{
		// A null filename is ignored without a message.
		if (null != filename)
		{
			// The document is built with a fixed name and then pointed at the given file.
			final PDFDocument currentPDFDocument = new PDFDocument(
					FileHandler.sPublicsigdatapath, "document.pdf"
				);
			currentPDFDocument.setFilewithAbsolutePath(filename);

			prepareAdhocWorkstepCreation(currentPDFDocument, workstepName, true, true, pBundle);
		}
	}

	/**
	 * Prepare everything for Workstep Creation and call the synchronization
	 * @param adhocDocument
	 * @param workstepName
	 * @param showProgressDialog
	 * @param pBundle
	 * 			can be null because it is only needed for the Standalone-Workstep
	 */
	public static void prepareAdhocWorkstepCreation(final PDFDocument adhocDocument, String workstepName, boolean showProgressDialog, boolean keepActivityOpen, Bundle pBundle)
	{
		if (AppContext.isStandaloneApp())
		{
			if (showProgressDialog && null != AppContext.mCurrentActivity)
			{
				Bundle pb = new Bundle();
				pb.putString("progress_dialog_title", AppContext.mResources
					.getString(R.string.progressDialogConvertTitle));
				pb.putString("progress_dialog_message", AppContext.mResources
					.getString(R.string.progressDialogConvertMessage));
				pb.putInt("progress_dialog_style",
					ProgressDialog.STYLE_SPINNER);
				pb.putBoolean("progress_dialog_cancelable", false);
				AppContext.mCurrentActivity.showDialog(
					55, pb
				);
			}

			// The file check, copy and creation run off the calling thread. The progress dialog is
			// shown before the thread starts.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{

					String filename;
					File fileForTemp = null;

					File filecheck = new File(adhocDocument.getFilewithAbsolutePath());

					// Path exists and Standalone App has permission to read from
					// external storage
					if (filecheck.exists()
							&& PermissionsHandler.sharedInstance()
													.hasStoragePermission()
					)
					{
						filename = adhocDocument.getFilewithAbsolutePath();
					}
					// otherwise the document bytes are written to a temporary file
					else
					{
						// The copy goes into the app's "temp" directory under the document's own
						// file name, so the workstep is created from a file written by the app
						// itself.
						fileForTemp = AbsoluteFile.getAbsoluteInternalAppDirPath2File(
								"temp", adhocDocument.getFileNameOnly()
							);

						try
						{
							FileHandler.writeFile(fileForTemp,
									adhocDocument.getBytes()
								);

						}
						catch (IOException e3)
						{
							e3.printStackTrace();
							// Closes the progress dialog opened above with the same id 55 before
							// the error dialog is shown.
							AppContext.mCurrentActivity.removeDialog(55);
							Bundle pBundle = new Bundle();
							pBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
							pBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
							DialogHandler.getInstance().showGenericDialog(DialogType.TOTALLY_GENERIC ,pBundle);
							return;
						}

						filename = fileForTemp.getAbsolutePath();
					}

					standaloneCreateWorkstep(adhocDocument, filename, workstepName, pBundle, showProgressDialog);

					// Only the temporary copy made in this thread is deleted, after
					// standaloneCreateWorkstep has returned. The document at its original path is
					// never removed.
					if (null != fileForTemp && fileForTemp.exists())
					{
						fileForTemp.delete();
					}
				}
			}).start();
		}
		else
		{
			// A document without a path is ignored without a message, even when its bytes are
			// already set.
			if (null != adhocDocument.getFilewithAbsolutePath())
			{

				SIGNificantLog.i("Significant", "CreateAndUploadPDFDocument, " + "uns wurde die datei " + adhocDocument.getFilewithAbsolutePath() + " übergeben!");
				// clear pending actions after sync
				Action2CallAfterSyncHandler.clear();

				// The prefix for web service calls is the server url preference with
				// "/WorkstepController." appended. It is rebuilt from the preference on every
				// call.
				String serverurl = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url), AppContext.mResources.getString(R.string.pref_default_server4_url));
				serverurl += "/WorkstepController.";

				AppMembers.sWebService.setURLpre(serverurl);

				try
				{
					String newProcessedFilename = CheckString.replaceInvalidFilenameString(adhocDocument.getProcessedFilename());
					adhocDocument.setProcessedFilename(newProcessedFilename);

					if (!newProcessedFilename.equals(adhocDocument.getProcessedFilename()))
					{
						Bundle b = new Bundle();
						b.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", newProcessedFilename);
						DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, b);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					return;
				}

				try
				{
					// File bytes are read from the path only when none are held yet. A document
					// over the size limit ends in the PDF_TOO_LARGE dialog.
					if (adhocDocument.getBytes() == null)
					{
						adhocDocument.setBytes(FileHandler
							.fileFromPathToByteArray(adhocDocument.getFilewithAbsolutePath()));
					}

					uploadDocument(adhocDocument, showProgressDialog, keepActivityOpen);
				}
				catch (PdfFileTooLargeException e)
				{
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDF_TOO_LARGE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					return;
				}
			}
		}
	}

	/**
	 * Use this Function if you want to create an adhoc Workstep from a list of filenames
	 *
	 * @param filenames
	 * @param workstepName
	 */
	public static void prepareAdhocWorkstepCreation(ArrayList<String> filenames, String workstepName,
													ArrayList<PredefinedSignRect> signatureRects
												   )
	{
		ArrayList<PDFDocument> pdfDocuments = new ArrayList<>();
		// A null list does nothing. An empty list is still passed on.
		if (filenames == null)
		{
			return;
		}

		for (String filename : filenames)
		{

			PDFDocument currentPDFDocument = new PDFDocument(FileHandler
				.sPublicsigdatapath, "document.pdf");
			currentPDFDocument.setFilewithAbsolutePath(filename);
			pdfDocuments.add(currentPDFDocument);
		}

		prepareAdhocWorkstepCreation(pdfDocuments, true, true);

	}

	/**
	 * Use this Function if you have several PDFDocuments at hand
	 *
	 * @param pdfDocuments
	 *            the list of PDFDocuments to be uploaded to the Server
	 * @param keepActivityOpen
	 */
	public static void prepareAdhocWorkstepCreation(ArrayList<PDFDocument> pdfDocuments, boolean keepActivityOpen, boolean showProgressDialog)
	{
		// Creating a workstep from several documents is not done in the standalone app. The call
		// returns without any dialog.
		if (AppContext.isStandaloneApp())
		{
			return;
		}

		// The whole list stays reachable through this static field until the next call replaces
		// it. An empty list still replaces it.
		sCurEnvelopeDocumentsToUpload = pdfDocuments;

		for (PDFDocument currentPDFDocument : pdfDocuments)
		{
			// A document counts as part of an envelope only when more than one document is passed.
			// A single document is uploaded on its own.
			currentPDFDocument.setIsPartOfEnvelope(pdfDocuments.size() > 1);

			if (null != currentPDFDocument.getFilewithAbsolutePath())
			{
				SIGNificantLog.i(
						"Significant",
						"CreateAndUploadPDFDocument, "
								+ "uns wurde die datei "
								+ currentPDFDocument.getFilewithAbsolutePath()
								+ " übergeben!");
				// clear pending actions after sync
				Action2CallAfterSyncHandler.clear();

				String serverurl = AppContext.mPreferences.getString(
						AppContext.mResources
								.getString(R.string.pref_key_server_url),
						AppContext.mResources
								.getString(R.string.pref_default_server4_url));
				serverurl += "/WorkstepController.";

				AppMembers.sWebService.setURLpre(serverurl);

				try
				{
					String newProcessedFilename = CheckString.replaceInvalidFilenameString(currentPDFDocument.getProcessedFilename());
					currentPDFDocument.setProcessedFilename(newProcessedFilename);

					if (!newProcessedFilename.equals(currentPDFDocument.getProcessedFilename()))
					{
						Bundle b = new Bundle();
						b.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", newProcessedFilename);
						DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, b);
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					// A failure while cleaning the file name ends the whole call, so later
					// documents in the list are not uploaded at all.
					return;
				}

				try
				{
					if (currentPDFDocument.getBytes() == null)
					{
						currentPDFDocument.setBytes(
								FileHandler.fileFromPathToByteArray(currentPDFDocument.getFilewithAbsolutePath())
						);
					}

					uploadDocument(currentPDFDocument, keepActivityOpen, showProgressDialog);
				}
				catch (PdfFileTooLargeException e1)
				{
					e1.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDF_TOO_LARGE);
				}
				catch (Exception e3)
				{
					e3.printStackTrace();
					// An upload failure only skips this document, and the loop goes on with the
					// next one.
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
				}
			}
		}
	}

	public static void standaloneCreateWorkstep(PDFDocument pdfDocument, String pdfDocumentPath, String workstepName, Bundle pBundle)
	{
		// This overload never shows a progress dialog.
		standaloneCreateWorkstep(pdfDocument, pdfDocumentPath, workstepName, pBundle, false);
	}

}
