package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import com.evberel.enums.EditMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;
import org.jdom2.Element;

/**
 * Static helpers for a WorkstepDocument: ordering and enqueuing page image downloads, building the
 * quickstart guide document, and building the workstep links. mWorkstepDocument is the document
 * currently shown on screen.
 */
public class WorkstepDocumentHandler {
    // flow counters, shared with the rest of this class
    private static int flowCounter = 1;
    static final String FOLDER_KEY = "folder";
    public static WorkstepDocument mWorkstepDocument;
    private static int lastFlowCounter;

    /**
     * Filters requestedPageOrder in place and returns the remaining pages in download order. Each
     * pair is (docRefNumber, zero-based page index). Order: the page (docRefNumber, pageNumber)
     * first, then pages holding signatures, then pages holding form fields, then pages holding
     * reading rectangles, then everything else in its requested order. The caller's list is
     * emptied of every page that gets moved into the result.
     */
    public static ArrayList<SIGNificantDataPair<Integer, Integer>> findPageOrder4Retrieve(ArrayList<SIGNificantDataPair<Integer, Integer>> requestedPageOrder, final int pageNumber, final int docRefNumber, final boolean doReorder, WorkstepDocument workstepDocument) {
        final ArrayList<SIGNificantDataPair<Integer, Integer>> pagesToRemove = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        final ArrayList<SIGNificantDataPair<Integer, Integer>> pagesAlsoNeededAsIndexPages = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        final ArrayList<SIGNificantDataPair<Integer, Integer>> sortedPagesToRetrievePNGs = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

        int documentIndex;
        // With reordering, only pages that already have a valid doc id and are not marked for
        // forced reload are dropped.
        if (doReorder) {
            int i_alt_1 = flowCounter + 47;
            lastFlowCounter = i_alt_1 % 128;

            for (SIGNificantDataPair<Integer, Integer> thisPage : requestedPageOrder) {
                documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                        thisPage.getValue(), thisPage.getKey());
                if (workstepDocument.mBitmapRefVector.get(documentIndex).hasValidDocId()
                        && !workstepDocument.mBitmapRefVector.get(documentIndex).isForceReload()) {

                    int i_alt_2 = flowCounter + 89;
                    lastFlowCounter = i_alt_2 % 128;

                    if (i_alt_2 % 2 == 0) {
                        pagesToRemove.add(workstepDocument
                                .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                    } else {
                        pagesToRemove.add(workstepDocument
                                .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                        throw null;
                    }
                }
            }
        } else {
            // Without reordering, a page is dropped if it is already cached on disk, has no valid
            // doc id, or already has a download task queued under the same
            // "documentIndex_workstepId" id that retrievePagePNG uses.
            for (SIGNificantDataPair<Integer, Integer> thisPage : requestedPageOrder) {
                int i_alt = lastFlowCounter + 109;
                flowCounter = i_alt % 128;

                documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                        thisPage.getValue(), thisPage.getKey());
                if (workstepDocument.mBitmapRefVector.get(documentIndex).isCached2Disk()) {
                    pagesToRemove.add(workstepDocument.getDocRefAndPageNumberForDocumentIndex(documentIndex));
                } else {
                    if (!((workstepDocument.mBitmapRefVector.get(documentIndex)
                            .hasValidDocId()))) {
                        pagesToRemove.add(workstepDocument
                                .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                    } else {
                        if (ThreadPool
                                .sharedInstance()
                                .taskExists(
                                        documentIndex + "_"
                                                + workstepDocument.getWorkstepId())) {
                            pagesToRemove.add(workstepDocument
                                    .getDocRefAndPageNumberForDocumentIndex(documentIndex));
                        }
                    }
                }
            }
        }

        // removeAll and the contains/indexOf lookups below all depend on SIGNificantDataPair
        // equality, so keys must be built as (docRef, pageIndex) and never the other way round.
        if (!(pagesToRemove.isEmpty())) {
            requestedPageOrder.removeAll(pagesToRemove);
        }
        // Everything was filtered out, so an empty list is returned and the caller treats it as
        // nothing to download.
        if (requestedPageOrder.size() <= 0) {
            return sortedPagesToRetrievePNGs;
        }

        final SIGNificantDataPair<Integer, Integer> requestedPageThatNeedsToBeSortedFirst = new SIGNificantDataPair<Integer, Integer>(
                docRefNumber, pageNumber);

        if (requestedPageOrder.contains(requestedPageThatNeedsToBeSortedFirst)) {
            sortedPagesToRetrievePNGs
                    .add(requestedPageOrder.remove(requestedPageOrder
                            .indexOf(requestedPageThatNeedsToBeSortedFirst)));
        }
        SIGNificantDataPair<Integer, Integer> dataPair;
        // Sig.mPage is one-based, so it is reduced by one to match the zero-based page index. A
        // page with several signatures is moved only once, because later lookups no longer find
        // it.
        for (Sig sig : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures) {
            dataPair = new SIGNificantDataPair<Integer, Integer>(sig.getDocRefNumber(),
                    sig.mPage - 1);
            if (requestedPageOrder.contains(dataPair)) {
                pagesAlsoNeededAsIndexPages.add(requestedPageOrder.remove(requestedPageOrder
                        .indexOf(dataPair)));
            }
        }

        if (workstepDocument.mWorkstepInfo != null) {
            PdfForms pdfForms = workstepDocument.mWorkstepInfo.mPdfForms;
            if (pdfForms != null && pdfForms.getPdfFormsGroups() != null) {
                int i_alt_3 = flowCounter + 47;
                lastFlowCounter = i_alt_3 % 128;

                for (PdfFormsGroup pdfFormsGroup : (workstepDocument.mWorkstepInfo).mPdfForms
                        .getPdfFormsGroups()) {
                    // getPositionPageIndex is already zero-based and is used as it is.
                    for (PdfFormField pdfFormField : pdfFormsGroup.getFormFields()) {
                        dataPair = new SIGNificantDataPair<Integer, Integer>(pdfFormField
                                .getDocRefNumber(), pdfFormField.getPositionPageIndex());
                        if (requestedPageOrder.contains(dataPair)) {

                            int i_alt_6 = flowCounter + 57;
                            lastFlowCounter = i_alt_6 % 128;
                            if (i_alt_6 % 2 != 0) {
                                pagesAlsoNeededAsIndexPages.add(requestedPageOrder.remove(requestedPageOrder
                                        .indexOf(dataPair)));
                                try {
                                    int plus = 13 / 0;
                                } catch (Throwable t) {
                                    throw t;
                                }
                            } else {
                                pagesAlsoNeededAsIndexPages.add(requestedPageOrder
                                        .remove(requestedPageOrder
                                                .indexOf(dataPair)));
                            }
                        }
                    }
                }
            }
        }

        // Reading rectangle pages are one-based, like signature pages. For example, page 3 of doc
        // ref 1 becomes (1, 2).
        for (ReadingTaskRectangle readingTaskRectangle : workstepDocument.mReadingRects) {
            dataPair = new SIGNificantDataPair<Integer, Integer>(readingTaskRectangle
                    .getDocRefNumber(), readingTaskRectangle.getPage() - 1);
            if (requestedPageOrder.contains(dataPair)) {
                int i_alt_5 = flowCounter + 3;
                lastFlowCounter = i_alt_5 % 128;
                pagesAlsoNeededAsIndexPages.add(requestedPageOrder
                        .remove(requestedPageOrder.indexOf(dataPair)));
            }
        }

        if (pagesAlsoNeededAsIndexPages.size() > 0) {
            sortedPagesToRetrievePNGs.addAll(pagesAlsoNeededAsIndexPages);
        }
        if (requestedPageOrder.size() > 0) {
            int i_alt_4 = lastFlowCounter + 117;
            flowCounter = i_alt_4 % 128;
            sortedPagesToRetrievePNGs.addAll(requestedPageOrder);
        }
        return sortedPagesToRetrievePNGs;
    }

    @SuppressLint("NewApi")
    public static void retrievePagePNG(final ArrayList<SIGNificantDataPair<Integer, Integer>> requestedPageOrder, ZoomMode newZoomMode, WorkstepDocument workstepDocument) {
        if (workstepDocument != null) {
            int i_alt = lastFlowCounter + 7;
            flowCounter = i_alt % 128;
            if (i_alt % 2 == 0) {
                workstepDocument.getWorkstepId();
                throw null;
            }
        }
        if ((workstepDocument == null) || (workstepDocument.getWorkstepId() == null)) {
            SIGNificantLog.e("Significant",
					"retrievePagePNG, weiß nicht welcher webservice zum holen eines bildes benutzt werden soll, sowohl docid als auch mWorkstepId sind null!",
					null);
            return;
        }

        if (requestedPageOrder.size() <= 0) {
            return;
        }

        // The document's current position decides which page is fetched first.
        final int pageIndexToShowFirst = workstepDocument.mPageIndex;
        final int docRefNumberOfPageToShowFirst = workstepDocument.mDocRefNumber;

        final ArrayList<SIGNificantDataPair<Integer, Integer>> sortedPagesToRetrievePNGs = findPageOrder4Retrieve(
                requestedPageOrder, pageIndexToShowFirst, docRefNumberOfPageToShowFirst, false,
                workstepDocument);

        if (sortedPagesToRetrievePNGs.size() <= 0) {
            SIGNificantLog.d("retrievePagePNG: pagenumbers.size = 0 after findPageOrder4Retrieve");
            return;
        }

        WorkstepSyncState workstepSyncState = null;
        // Creates a sync state for this workstep the first time, and otherwise moves the existing
        // one to loadingImages. The download tasks report against its id.
        if (SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(
                workstepDocument.getWorkstepId()) == null) {
            int i_alt_2 = lastFlowCounter + 109;
            flowCounter = i_alt_2 % 128;
            workstepSyncState = SyncStateManager.sharedInstance().addItem(
                    WorkstepSyncStateType.WorkstepDocument, workstepDocument, null,
                    SyncState.loadingImages);
        } else {
            workstepSyncState = SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                    workstepDocument.getWorkstepId(), SyncState.loadingImages);
        }

        DocumentImage.updateGlobalSyncState();

        // Creates the PDFDocument on first use, so every task below writes into the same instance.
        if (workstepDocument.getDocument() == null) {
            workstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, workstepDocument.mWorkstepInfo.mDocumentName);
            workstepDocument.getDocument().useDefaultNames();
        }

        // Must run before the WebService is built, because the constructor reads
        // AppMembers.sRequestHeaderProperties, which this call fills in.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);

        final WebService webService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        SIGNificantLog.d("retrievePagePNG: threadAnz 0" + ", restpagesAnz 0");

        // number of download tasks enqueued by this call
        int startedTasks = 0;
        // At most getMaxRunningTasks new tasks are enqueued per call. Pages past that limit are
        // not queued here and need another call to be fetched.
        for (int i = 0; (startedTasks < ThreadPool.sharedInstance().getMaxRunningTasks()) && (i < sortedPagesToRetrievePNGs.size()); i++) {
            final int pageNumberToRetrievePNG = sortedPagesToRetrievePNGs.get(i).getValue();
            final int docRefNumberOfPageToRetrievePNG = sortedPagesToRetrievePNGs.get(i).getKey();
            final int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
                    pageNumberToRetrievePNG, docRefNumberOfPageToRetrievePNG);

            // Task id format "documentIndex_workstepId", for example "4_abc". It uses the local
            // workstep id, while the download request uses the server-side id.
            final String taskID = documentIndex + "_" + workstepDocument.getWorkstepId();

            // Skips pages that already have a task, so repeated calls do not fetch the same image
            // twice. Pages skipped this way do not count against the limit.
            if (!(ThreadPool.sharedInstance().taskExists(taskID))) {
                final ImageDownloadParameters imageDownloadParameters = new ImageDownloadParameters();
                imageDownloadParameters.setWorkstepId(workstepDocument.getWorkstepIdOnServer());
                imageDownloadParameters.setWebService(webService);
                imageDownloadParameters.setTransactioninfoXMLString(new TransactionInformation(
                        workstepDocument).toXMLString());
                imageDownloadParameters.setUsedGfxFormat(AppContext.mResources
                        .getString(R.string.pref_default_gfx_quality));
                imageDownloadParameters.setPDFDocument(workstepDocument.getDocument());
                imageDownloadParameters
                        .setBitmapReference(workstepDocument.mBitmapRefVector.get(documentIndex));
                imageDownloadParameters.setPagenumber(pageNumberToRetrievePNG);
                imageDownloadParameters.setDocRefNumber(docRefNumberOfPageToRetrievePNG);

                ConfigChangeAwareAsyncTask downloadImageTask = new ConfigChangeAwareImageDownloadAsyncTask(
                        imageDownloadParameters,
                        DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                downloadImageTask.mTaskID = taskID;
                downloadImageTask.mWorkstepId = workstepDocument.getWorkstepId();
                downloadImageTask.mWorkstepDocument = workstepDocument;
                String syncStateId;
                if (workstepSyncState == null) {
                    int i_alt_3 = flowCounter + 93;
                    lastFlowCounter = i_alt_3 % 128;
                    syncStateId = null;
                } else {
                    syncStateId = workstepSyncState.getSyncStateId();
                }
                downloadImageTask.mSyncStateId = syncStateId;
                ThreadPool.sharedInstance().enqueue(downloadImageTask);
                startedTasks++;
            }
        }
    }

    /**
     * Requests every page that is not yet cached on disk and returns how many pages already are.
     * For example, 5 pages with 3 cached returns 3 and requests the 2 others.
     */
    public static int retrieveAllPagePNGs(WorkstepDocument workstepDocument) {
        final String workstepId = workstepDocument.getWorkstepIdOnServer();
        SIGNificantLog.d("retrieveAllPagePNGs: " + workstepId);
        final ArrayList<SIGNificantDataPair<Integer, Integer>> requestedPageOrder = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

        final int documentsAnz = workstepDocument.mBitmapRefVector.size();

        int allImagesOnDiskAnz = 0;

        for (int i = 0; i < documentsAnz; i++) {

            if (workstepDocument.mBitmapRefVector.get(i).isCached2Disk()) {
                allImagesOnDiskAnz++;
            } else {
                requestedPageOrder.add(workstepDocument.getDocRefAndPageNumberForDocumentIndex(i));
            }

        }
        // Only the document on screen updates the download indicator. A ClassCastException from
        // getDocumentImage is ignored.
        if (workstepDocument == mWorkstepDocument) {
            try {
                AppContext.getDocumentImage().updateDownloadTextAndIcon();
            } catch (ClassCastException classCast) {
                // ignore
            }
        }
        if (allImagesOnDiskAnz < documentsAnz) {

            int i_alt_7 = flowCounter + 51;
            lastFlowCounter = i_alt_7 % 128;
            if (i_alt_7 % 2 != 0) {
                throw null;
            }

            Matrix matrix = workstepDocument.mMatrix;
            ZoomMode refinteredZoomMode;
            // A non-identity matrix means the view is zoomed or panned, so FullKeep is chosen over
            // FullPage.
            if (matrix != null && !matrix.isIdentity()) {
                refinteredZoomMode = ZoomMode.FullKeep;
                int i_alt_8 = flowCounter + 113;
                lastFlowCounter = i_alt_8 % 128;
            } else {
                refinteredZoomMode = ZoomMode.FullPage;
            }
            retrievePagePNG(requestedPageOrder, refinteredZoomMode, workstepDocument);
        }
        int i_alt_9 = flowCounter + 89;
        lastFlowCounter = i_alt_9 % 128;
        return allImagesOnDiskAnz;
    }

    /**
     * Builds a local, download-free document from the bundled workstepinformation.xml and
     * quickstart images, and shows it. On any parse error a dialog is shown and the current
     * document is left in place.
     */
    public static void createDocumentFromQuickstartTemplate() {
		closeAllEditors(EditMode.none, true);

		// the template supplies the DPI setting
		Template mDocumentTemplate = new Template();
		// The preference string must parse as a float, otherwise Float.valueOf throws.
		mDocumentTemplate.setDPI(Float.valueOf(AppContext.mPreferences.getString(
				AppContext.mResources
						.getString(R.string.pref_key_gfx_resolution),
				AppContext.mResources
						.getString(R.string.pref_default_gfx_resolution))));

    	SIGNificantLog.d("DocumentImage, create quickstart guide");
		// create WorkstepDocument, starting at page index 0 of document reference 1
		String randomName = "template_" + GeneralUtils.generateRandomUUIDString();
		WorkstepDocument workstepDocument = new WorkstepDocument(randomName);
		workstepDocument.mPageIndex = 0;
		workstepDocument.mDocRefNumber = 1;
		workstepDocument.mGetAllImageDocIds = false;
		workstepDocument.setIsOnlyHelpDemoDocument(true);
		workstepDocument.setDefaultDocumentDPI(mDocumentTemplate.getDPI());

		// read in workstepinformation.xml
		Element rootElement = null;
		try {
			// Any failure to read the raw XML aborts with the TEMPLATE_INVALID dialog before
			// anything is copied.
			rootElement = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources
					.openRawResource(R.raw.workstepinformation));
		} catch (Exception e) {
			SIGNificantLog.e("Significant",
					"DocumentImage, createDocumentFromTemplate: Error reading file: " + e.toString(), e);
			// open error dialog
			Bundle extras = new Bundle();
			extras.putString("TEMPLATE_INVALID_TEMPLATE_NAME",
					"Quickstart Guide");
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID,
					extras);
			return;
		}

		int i_alt = lastFlowCounter + 77;
		flowCounter = i_alt % 128;

		workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();

		File intern_template_path = AppContext.mContext.getDir(
				"quickstart_guide", Context.MODE_PRIVATE);

		ArrayList<Integer> templateQuickstartImages = new ArrayList<Integer>();
		Field field = null;

		// collect the raw resources quickstart_0, quickstart_1, ... until one is missing
		int quickstartCount = 0;
		int i = 0;
		// Probes R.raw.quickstart_0, quickstart_1, and so on by reflection, stopping at the first
		// missing name or at 100. A gap in the numbering hides every later image.
		while (i < 100) {
			try {
				field = R.raw.class.getDeclaredField("quickstart_" + i);
				// Static field, so the argument to getInt is ignored.
				int ressourceId = field.getInt(field);
				quickstartCount++;
				i++;
				templateQuickstartImages.add(ressourceId);
			} catch (Exception e) {
				SIGNificantLog.d("found " + quickstartCount + " quickstartguide pages!");
				break;
			}
		}

		for (i = 0; i < quickstartCount; i++) {
			InputStream inputStream = AppContext.mResources
					.openRawResource(templateQuickstartImages.get(i));
			// Copied into the app-private "quickstart_guide" directory. An existing file with the
			// same name is the copy target.
			File copyFile = new File(intern_template_path.getAbsolutePath() + File.separator
					+ "quickstart_" + i + ".jpg");
			FileHandler.copy(inputStream, copyFile);

			BitmapReference bitmapReference = new BitmapReference();
			// Marked as cached with a local path, so no page ever needs a server download.
			bitmapReference.setCached2Disk(true);
			bitmapReference.setDocId("template_" + i);
			bitmapReference.setPath2File(copyFile.getAbsolutePath());
			workstepDocument.mBitmapRefVector.add(bitmapReference);
		}

		// parse workstepinformation.xml
		WorkStepInformation workstepInformation = null;
		try {
			workstepInformation = WorkStepInformation.FromXmlElement(rootElement);
			String baseURL = null;
			// A null base URL is passed because this document has no server.
			updateWorkstepDocumentFromWorkstepInformation(workstepDocument,
					WebServiceResult.WorkstepDocumentCreatedFromTemplate,
					workstepInformation, baseURL, false);
		} catch (UnsupportedWorkstepinformationException e) {
			e.printStackTrace();
			SIGNificantLog
					.e("Significant",
							"DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: "
									+ e.getLocalizedMessage(), e);
			// open error dialog
			DialogHandler
					.getInstance()
					.showGenericDialog(
							GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
			return;
		} catch (InvalidWorkstepinformationException e) {
			e.printStackTrace();
			SIGNificantLog
					.e("Significant",
							"DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: "
									+ e.getLocalizedMessage(), e);
			// open error dialog
			DialogHandler
					.getInstance()
					.showGenericDialog(
							GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
			return;
		}

		int i_alt_2 = lastFlowCounter + 23;
		flowCounter = i_alt_2 % 128;

		// Only becomes the current document after parsing succeeded.
		mWorkstepDocument = workstepDocument;

		// Pending post-sync actions are cleared so they do not run against the guide document.
		Action2CallAfterSyncHandler.clear();

		// show the quickstart guide
		loadWorkstepDocumentToScreen(true, false, true);
	}

	/**
	 * Returns "appLinkLabel°webLinkLabel", two HTML anchors joined by a degree sign, or null when
	 * splitUrlPre returns null. With a null document, the workstep id and server URL are null and
	 * splitUrlPre gets the default server URL.
	 */
	public static String generateDocumentLinks(WorkstepDocument workstepDocument) {
		int i_alt = flowCounter + 93;
		int counterValue = i_alt % 128;
		lastFlowCounter = counterValue;
		String workstepId = null;
		String sServerUrl = null;
		if (workstepDocument != null) {
			counterValue += 33;
			flowCounter = counterValue % 128;
			workstepId = workstepDocument.getWorkstepIdOnServer();
			sServerUrl = workstepDocument.mURLpre;
			int i_alt_2 = lastFlowCounter + 123;
			flowCounter = i_alt_2 % 128;
		}
		Bundle extras = CheckString.splitUrlPre(sServerUrl,
				AppContext.mResources.getString(R.string.pref_default_server4_url));
		if (extras != null) {
			String protocol = extras.getString("protocol");
			String serverId = extras.getString("server");
			String port = extras.getString("port");
			String path = extras.getString("path");

			// The query part is assembled from these pieces. For example, protocol "https", server
			// "h", port "443", path "/p" and id "W" give
			// "?WorkstepId=W&server=h&port=443&protocol=https&path=/p".
			port = "&port=" + port;
			path = "&path=" + path;

			String deviceOS = "Android/iOS";
			String workstepLinkTitle = String.format(AppContext.mCurrentActivity.getString(
					R.string.workstepLinkTitle), AppContext.getAppName(), deviceOS);
			
			String httpWorkstepLinkTitle = String.format(AppContext.mCurrentActivity.getString(
					R.string.httpWorkstepLinkTitle), AppContext.getAppName(), deviceOS);

			String linkPart = "launch.app-launcher.example/SignificantAndroidAppLauncher.aspx?WorkstepId="
					+ workstepId + "&server=" + serverId + port + "&protocol=" + protocol + path;

			String webLink = protocol + "://" + linkPart;
			String webLinkLabel = httpWorkstepLinkTitle + ": <a href='" + webLink + "'>"
					+ webLink + "</a>";

			// The app link uses the same query with the "significant" scheme, while the web link
			// uses the server's protocol.
			String appLink = "significant://" + linkPart;
			String appLinkLabel = workstepLinkTitle + ": <a href='" + appLink + "'>" + appLink
					+ "</a>";

			String ret = appLinkLabel + "°" + webLinkLabel;
			return ret;
		}

		return null;
	}
}
