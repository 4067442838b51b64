package com.evberel.handler;

import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{
	/**
	 * Compared by reference to decide whether a document is the one on screen, which controls the
	 * dialog and the view sync.
	 */
	public static WorkstepDocument mWorkstepDocument;
	
	// The server preprocessing config that we upload when requesting the document images
	private static Element convertpdf2jpgConfig;

	// rolling counters shared with other members of this class
	private static int sBranchCounter = 1;
	private static int sBranchRemainder;

	/**
	 * Enqueues at most one GetWorkstepInformation_v1 task per server workstep id. Returns false
	 * when one is already in the thread pool.
	 */
	public static boolean getWorkstepInformation_v1(WorkstepDocument workstepDocument) {
		// Don't do anything in case there is already such a task in the threadpool!
		boolean taskExists = ThreadPool.sharedInstance().taskExists("GetWorkstepInformation_v1_" + workstepDocument.getWorkstepIdOnServer());
		if (!taskExists) {
			SIGNificantLog.d("GetWorkstepInformation_v1, start des backgroundtasks for workstep " + workstepDocument.getWorkstepIdOnServer());
			ConfigChangeAwareGetWorkstepInfoAsyncTask getWorkstepInformationTask = new ConfigChangeAwareGetWorkstepInfoAsyncTask(
					DocumentImage.sConfigChangeAwareAsyncTaskHandler);

			getWorkstepInformationTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
			getWorkstepInformationTask.mWorkstepDocument = workstepDocument;
			// Must be built exactly like the id checked by taskExists above, otherwise a second
			// call would enqueue a duplicate task.
			getWorkstepInformationTask.mTaskID = "GetWorkstepInformation_v1_" + workstepDocument.getWorkstepIdOnServer();

			//Build up custom headers with authentication info
			WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, 
																				  AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
			// The shared web service is reconfigured with this workstep's URL and headers before
			// being handed to the task.
			getWorkstepInformationTask.mWebService = AppMembers.sWebService;
			getWorkstepInformationTask.setTransactionInformationXMLString(
					new TransactionInformation(workstepDocument).toXMLString());

			// The progress dialog appears only for the document currently on screen and only while
			// an activity exists. Background documents load silently.
			if (mWorkstepDocument == workstepDocument && AppContext.mCurrentActivity != null) {
				Bundle args = new Bundle();
				args.putString("progress_dialog_title", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Title));
				args.putString("progress_dialog_message", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
				args.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
				args.putBoolean("progress_dialog_cancelable", false);
				AppContext.mCurrentActivity.showDialog(55, args);
			}
			ThreadPool.sharedInstance().enqueue(getWorkstepInformationTask);
			return true;
		}
		return false;
	}

	/**
	 * Requests images only for pages without a valid doc id or marked for forced reload. Returns
	 * without enqueuing when the template is null or no such page exists.
	 */
	public static void getWorkstepDocumentImages_v1(Template template) {

		if (template == null) {
			return;
		}

		// load the conversion config once and work on a copy
		if (convertpdf2jpgConfig == null)
		{
			convertpdf2jpgConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
		}
		// Works on a clone because the dpi, imageFormat and Pages edits below must not leak into
		// the cached config shared by later calls.
		Element serverConvertpdf2jpgConfig = convertpdf2jpgConfig.clone();
		
		// Get all page indizes which we have to download
		ArrayList<Integer> pageIndizes = new ArrayList<Integer>();
		Vector<BitmapReference> l_bitmaprefvector = template.getBitmapRefVector();
		for (int i = 0, size = l_bitmaprefvector.size(); i < size; ++i) {
			if (!l_bitmaprefvector.get(i).hasValidDocId() || l_bitmaprefvector.get(i).isForceReload()) {
				pageIndizes.add(i);
			}
		}

		SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: pageIndizes " + pageIndizes);
		if (pageIndizes.isEmpty()) {
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: no page indizes found to load!", null);
			return;
		}
		// find out whether all bitmaps have the same resolution
		Element dpiElement = serverConvertpdf2jpgConfig.getChild("dpi");
		// The first pending page sets the resolution for the whole request. For example, pending
		// pages with DPI 149.6, 150 and 300 round to 150, 150 and 300, so the third page is
		// dropped and stays pending for a later call.
		int bitmapResolution = Math.round(l_bitmaprefvector.get(pageIndizes.get(0)).getDPI());
		if (dpiElement != null) {
			// remove PageIndex entries that do not have the same dpi
			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, hole bilder mit " + bitmapResolution + " DPI.");
			dpiElement.setText(Integer.valueOf(bitmapResolution).toString());
			Iterator<Integer> pageIndicesIterator = pageIndizes.iterator();
			while (pageIndicesIterator.hasNext()) {
				Integer pageIndex = pageIndicesIterator.next();
				int resolution = Math.round(l_bitmaprefvector.get(pageIndex).getDPI());
				if (resolution != bitmapResolution) {
					SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, seite mit index " + pageIndex +
							" wird noch nicht geholt, weil sie folgende DPI hat: " + resolution + ".");
					pageIndicesIterator.remove();
				}
			}
			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: finale pageIndizes: " + pageIndizes);
		} else {
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: dpi not found in XML!", null);
			// Missing dpi or imageFormat aborts the template download entirely, and nothing is
			// enqueued.
			return;
		}

		Element imageFormatElement = serverConvertpdf2jpgConfig.getChild("imageFormat");
		if (imageFormatElement != null) {
			imageFormatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
		} else {
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template, imageFormat not found in XML", null);
			return;
		}

		Element pages = serverConvertpdf2jpgConfig.getChild("Pages");
		if (pages == null) {
			pages = new Element("Pages");
			serverConvertpdf2jpgConfig.addContent(pages);
		} else {
			// Clears any Page entries present in the loaded config, so only pages picked in this
			// call are sent.
			pages.removeChildren("Page");
		}

		// Add the pages we still want to download
		List<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();
		for (Integer pageIndex : pageIndizes) {
			// Relies on getPageNumbers being indexed like getBitmapRefVector, because pageIndizes
			// holds bitmap vector positions.
			SIGNificantDataPair<Integer, Integer> pageNumber = pageNumbers.get(pageIndex);
			Element pageDataNode = new Element("Page");
			pageDataNode.setAttribute("DocRefNumber", String.valueOf(pageNumber.getKey()));
			// Page values are zero-based but the server's Number is one-based, so value 0 is sent
			// as "1".
			pageDataNode.setAttribute("Number", String.valueOf((pageNumber.getValue() + 1)));
			pages.addContent(pageDataNode);
		}

		ConfigChangeAwareTemplateDownloadAsyncTask getDocumentImageTaskOnConfigChangeAwareServer =
				new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

		getDocumentImageTaskOnConfigChangeAwareServer.mTaskID = template.getName() + "_GetWorkstepDocumentImages_v1";
		getDocumentImageTaskOnConfigChangeAwareServer.mTransactionInformationXMLString =
				new TransactionInformation(template).toXMLString();
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters = new TemplateDownloadParameters();
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setTemplate(template);

		//Build up custom headers with authentication info
		WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(),
					template.getServerPassword(), null, false);
		WebService tempWebService;
		// Each download task gets its own WebService built from the headers just set, instead of
		// the shared instance.
		tempWebService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties,
										AppMembers.sCustomQueryParams);
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setWebService(tempWebService);
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setImageFormat(serverConvertpdf2jpgConfig);
		getDocumentImageTaskOnConfigChangeAwareServer.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetWorkstepDocumentImages_v2);

		// add the download task to the shared thread pool for background processing
		ThreadPool.sharedInstance().enqueue(getDocumentImageTaskOnConfigChangeAwareServer);
	}

	/**
	 * Returns false when the document or its workstep info is null, or when nothing is left to
	 * request. Returns true once a doc id task is enqueued.
	 */
	public static boolean getWorkstepDocumentImages_v1(WorkstepDocument workstepDocument) {

		if (workstepDocument != null && workstepDocument.mWorkstepInfo != null)
		{
			// before we can load anything, we have to update the current page in the workstep document
			if (workstepDocument == mWorkstepDocument && AppMembers.sDocumentView != null) {
				// sDocumentView.getCurrentItem() is only the index, not the PageIndex
				int viewIndex = AppMembers.sDocumentView.getCurrentItem();
				// The view index is mapped to a (doc reference, page) pair and saved first, so the
				// page ordering below starts from the page being viewed.
				SIGNificantDataPair<Integer, Integer> pageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(viewIndex);
				updateWorkstepDocumentFromViewAndSave(workstepDocument, pageNumber.getValue(), pageNumber.getKey());
			}

			// collect the page of every document index
			ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

			for (int i = 0; i < workstepDocument.mWorkstepInfo.mNumberOfPages; ++i) {
				pageNumbers.add(workstepDocument.getDocRefAndPageNumberForDocumentIndex(i));
			}

			// find the page numbers that should be loaded
			pageNumbers = findPageOrder4Retrieve(
				pageNumbers, workstepDocument.mPageIndex, workstepDocument.mDocRefNumber, true, workstepDocument);

			boolean sortPageNumbersReanalyze = true;
			// The first time nothing is left to load, the flag is only set and this call falls
			// through to startWorkstepDownloadInBackground. On the next call the flag is already
			// set, so an empty list makes every doc id be forced and the order rebuilt.
			if (pageNumbers.isEmpty() && !workstepDocument.mGetAllImageDocIds) {
				// nothing left to load: request all image doc ids from now on
				workstepDocument.mGetAllImageDocIds = true;
				sortPageNumbersReanalyze = false;
			}
			if (sortPageNumbersReanalyze) {
				SIGNificantLog.d("GetWorkstepDocumentImages_v1, start des backgroundtasks!");
				if (convertpdf2jpgConfig == null)
				{
					convertpdf2jpgConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
				}
				Element serverConvertpdf2jpgConfig = convertpdf2jpgConfig.clone();
				if (workstepDocument.mGetAllImageDocIds) {
					SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: wstepdoc.mGetAllImageDocIds ist gesetzt, ich muß alle images auf force stellen, wenn die list leer ist!");
					// Runs only in the flag-set case, so forceAllDocIds2Load is never reached on
					// the call that first sets the flag.
					if (pageNumbers.isEmpty()) {
						// add all pages for the document reference in question
						workstepDocument.forceAllDocIds2Load();
						SIGNificantDataPair<Integer, Integer> temp;
						for (int i = 0; i < workstepDocument.mWorkstepInfo.mNumberOfPages; ++i) {
							temp = workstepDocument.getDocRefAndPageNumberForDocumentIndex(i);
							pageNumbers.add(temp);
						}
						SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: rufe jetzt findPageOrder4Retrieve erneut!");
						pageNumbers = findPageOrder4Retrieve(pageNumbers, workstepDocument.mPageIndex, workstepDocument.mDocRefNumber, true, workstepDocument);
					}
				}

				if (pageNumbers.isEmpty()) {
					SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1: no page indizes found to load!", null);
					return false;
				}
				// find out whether all bitmaps have the same resolution
				Element dpiElement = serverConvertpdf2jpgConfig.getChild("dpi");
				int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
						pageNumbers.get(0).getValue(), pageNumbers.get(0).getKey());
				SIGNificantLog.d("GetWorkstepDocumentImages_v1: benutze die DPI von seite: " + pageNumbers.get(0) +
						", und das ist: " + workstepDocument.mBitmapRefVector.get(documentIndex).getDPI());
				int bitmapResolution = Math.round(workstepDocument.mBitmapRefVector.get(documentIndex).getDPI());
				// Only pages with the same rounded DPI as the first ordered page stay in the
				// request, because the config carries a single dpi value. The others remain
				// pending for a later call.
				if (dpiElement != null) {
					// remove PageIndex entries that do not have the same dpi
					SIGNificantLog.d("GetWorkstepDocumentImages_v1, hole bilder mit " + bitmapResolution + " DPI.");
					dpiElement.setText(Integer.valueOf(bitmapResolution).toString());
					Iterator<SIGNificantDataPair<Integer,Integer>> pageNumberIterator = pageNumbers.iterator();
					while (pageNumberIterator.hasNext()) {
						SIGNificantDataPair<Integer, Integer> pageNumber = pageNumberIterator.next();
						documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pageNumber.getValue(), pageNumber.getKey());
						int resolution = Math.round(workstepDocument.mBitmapRefVector.get(documentIndex).getDPI());
						if (resolution != bitmapResolution) {
							SIGNificantLog.d("GetWorkstepDocumentImages_v1, seite mit index " + documentIndex +
									" wird noch nicht geholt, weil sie folgende DPI hat: " + resolution + ".");
							pageNumberIterator.remove();
						}
					}
				} else {
					// Unlike the template variant, a missing dpi element only warns here. The
					// request then goes out with no DPI filtering.
					SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1: dpi not found in XML!");
				}
				Element imageFormatElement = serverConvertpdf2jpgConfig.getChild("imageFormat");
				if (imageFormatElement != null) {
					imageFormatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
				} else {
					SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1, imageFormat not found in XML");
				}
				// restrict the number of images if not all docIds are loaded
				int maximumNumberOfImagesToRetreive = workstepDocument.mGetAllImageDocIds ? pageNumbers.size() :
					ThreadPool.sharedInstance().getMaxRunningTasks();
				// The Pages Node
				Element pages = serverConvertpdf2jpgConfig.getChild("Pages");
				if (pages == null) {
					pages = new Element("Pages");
					serverConvertpdf2jpgConfig.addContent(pages);
				} else {
					pages.removeChildren("Page");
				}
				Iterator<SIGNificantDataPair<Integer,Integer>> pageNumberIterator = pageNumbers.iterator();
				int i = 0;
				while (pageNumberIterator.hasNext()) {
					SIGNificantDataPair<Integer, Integer> pageNumber = pageNumberIterator.next();
					if (i < maximumNumberOfImagesToRetreive) {
						Element pageDataNode = new Element("Page");
						// The server page Number is one-based, so 0 becomes 1.
						pageDataNode.setAttribute("Number", Integer.toString(pageNumber.getValue() + 1));
						pageDataNode.setAttribute("DocRefNumber", String.valueOf(pageNumber.getKey()));
						pages.addContent(pageDataNode);
						++i;
					} else {
						break;
					}
				}

				ConfigChangeAwareGetDocIdAsyncTask getDocIdTaskOnConfigChangeAwareServer =
						new ConfigChangeAwareGetDocIdAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

				getDocIdTaskOnConfigChangeAwareServer.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

				//Build up custom headers with authentication info
				WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
				WebService tempWebService;
				tempWebService = new WebService(
						workstepDocument.mURLpre,
						AppMembers.sRequestHeaderProperties,
						AppMembers.sCustomQueryParams);
				getDocIdTaskOnConfigChangeAwareServer.mWebService = tempWebService;
				getDocIdTaskOnConfigChangeAwareServer.setTransactionInformationXMLString(
						new TransactionInformation(workstepDocument).toXMLString());
				// Each task receives its own cloned config, so concurrent tasks never share page
				// lists.
				getDocIdTaskOnConfigChangeAwareServer.mServerConvertpdf2jpgConfig = serverConvertpdf2jpgConfig;

				// add the download task to the shared thread pool for background processing
				ThreadPool.sharedInstance().enqueue(getDocIdTaskOnConfigChangeAwareServer);

				return true;
			}
			return startWorkstepDownloadInBackground();
		}

		return false;
	}

	public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument workstepDocument) {
		removeWorkstepDocumentFromListAndFile(workstepDocument, true);
	}

	static final String FOLDER_KEY = "folder";

}
