/*
 * Rotates pages of the current workstep document by a clockwise angle, either the current page or
 * every page of one referenced document. rotate builds the request and picks one of three paths:
 * sending it to the web service through an async task, rotating the cached page bitmaps locally on
 * a background thread, or, in the standalone app, rewriting the PDF and re-rendering page images.
 * All paths share static state imported from AppMembers, WorkstepDocumentHandler and
 * DocumentImage, such as mWorkstepDocument, sDocumentView, sOfflineResult and
 * mAsyncWebServiceTask. The local paths report back on the UI thread through
 * sConfigChangeAwareAsyncTaskHandler with the value offlineRotate left in sOfflineResult.
 * rotateElements moves form fields and signature, picture and reading-task rectangles so they
 * follow the rotated page.
 */
package com.evberel.handler;

import static com.evberel.handler.WorkstepDocumentHandler.mWorkstepDocument;
import static com.evberel.helper.AppMembers.sCustomQueryParams;
import static com.evberel.helper.AppMembers.sDocumentView;
import static com.evberel.helper.AppMembers.sOfflineResult;
import static com.evberel.helper.AppMembers.sRequestHeaderProperties;
import static com.evberel.helper.AppMembers.sWebService;
import static com.evberel.ui.DocumentImage.mAsyncWebServiceTask;
import static com.evberel.ui.DocumentImage.sConfigChangeAwareAsyncTaskHandler;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.TouchImageView;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PageRotationConfiguration;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RotateDocumentHandler
{

	/**
	 * Created on the first sharedInstance call; the class has no other instance fields, so all
	 * rotation state lives in the imported static members.
	 */
	private static RotateDocumentHandler sInstance;

	public static RotateDocumentHandler sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new RotateDocumentHandler();
		}
		return sInstance;
	}

	/**
	 * pClockwiseAngle is expected as 90, 180 or 270, the only values the bitmap and element code
	 * below acts on. pAllPages selects the whole referenced document instead of the current page.
	 */
	public void rotate(final int pClockwiseAngle, boolean pAllPages)
	{
		final WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
		request.mWebServiceCall = WebServiceCall.RotateWorkstepDocumentPages_v1;

		request.mPageRotationConfig = new PageRotationConfiguration();
		request.mPageRotationConfig.mClockwiseAngle = pClockwiseAngle;
		request.mPageRotationConfig.mDocRefNumber = mWorkstepDocument.mDocRefNumber;

		request.mPageRotationConfig.mAllPages = pAllPages;
		if (!pAllPages)
		{
			// For a single page mNumber is the 1-based page number, so mPageIndex 0 becomes page
			// 1.
			request.mPageRotationConfig.mNumber = mWorkstepDocument.mPageIndex + 1;// starting with 1!
		}
		else
		{
			// For all pages mNumber carries the page count of the referenced document instead of a
			// page number. The list is read at mDocRefNumber - 1, so with counts [3, 5] and
			// mDocRefNumber 2, mNumber becomes 5.
			AbstractList<Integer> lReferencePageCounts = mWorkstepDocument.getEnvelopePageCounts();
			
			request.mPageRotationConfig.mNumber = lReferencePageCounts.get(mWorkstepDocument.mDocRefNumber - 1);
		}
		// Takes the view's current text annotations with the request, so the local paths can apply
		// them before rotating.
		request.mTextAnnotations = sDocumentView.mTextAnnotations;
		
		// Local rotation runs when the app is offline or isNotSyncable() returns false; only
		// otherwise is the request sent to the server.
		if (AppMembers.sIsOffline || !mWorkstepDocument.isNotSyncable())
		{
			if (AppContext.isStandaloneApp())
			{
				// The standalone path changes the PDF itself, so it returns here and skips the
				// bitmap-only branch below.
				rotateStandalone(request);
				return;
			}
			else
			{
				// Applies the request's text annotations to the document before offlineRotate
				// saves the current view state and rotates the page bitmaps.
				TextAnnotateHandler.offlineTextAnnotate(request, mWorkstepDocument);
	
				// Dialog id 55 is shown here and removed with the same id on the UI thread once
				// the background work ends, so the two ids must match.
				Bundle lProgressDialogArguments = new Bundle();
				lProgressDialogArguments.putString("progress_dialog_title",
						AppContext.mResources.getString(R.string.progressDialogRotatePageTitle));
				lProgressDialogArguments.putString("progress_dialog_message",
						AppContext.mResources.getString(R.string.progressDialogRotatePageMessage));
				lProgressDialogArguments.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
				lProgressDialogArguments.putBoolean("progress_dialog_cancelable", false);
				
				AppContext.mCurrentActivity.showDialog(55, lProgressDialogArguments);
				// Bitmap decoding, rotation and PNG writing in offlineRotate run off the UI
				// thread. Only dialog removal, result handling and zoom reset are posted back.
				new Thread(new Runnable() 
				{
					public void run()
					{
						offlineRotate(request);
							
						AppContext.mCurrentActivity.runOnUiThread(new Runnable()
						{
							public void run() 
							{
								AppContext.mCurrentActivity.removeDialog(55);
								// sOfflineResult holds what offlineRotate set: the rotation result
								// on success, or null if writing a bitmap failed.
								sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(sOfflineResult, mWorkstepDocument);
								AppContext.mCurrentDocumentImage.switchAktZoomMode(100, 100);
							}
						});
					}
				}).start();
			}
		}
		else
		{
			submitRotationToServer(request);
		}
	}

	/**
	 * Replaces any running web service task with a new one that carries this single request.
	 * Credentials, URL and transaction information come from the current workstep document.
	 */
	private void submitRotationToServer(final WorkstepWebserviceRequestData pRequest)
	{		
		// The previous task is removed before the field is overwritten, so only one rotation task
		// is held at a time.
		mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(mAsyncWebServiceTask);

		SIGNificantLog.d("AddPictureAnnotation, start des backgroundtasks!");

		// Clears any earlier offline result, so it is not taken for the outcome of this server
		// call.
		sOfflineResult = null;
		mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
				sConfigChangeAwareAsyncTaskHandler);
		mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();

		// Writes the document's credentials into the shared header properties. This runs before
		// those properties are handed to sWebService on the next line.
		WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false); 
		sWebService.setRequestHeaderPropertiesAndCustomQueryParams(sRequestHeaderProperties, sCustomQueryParams);
		sWebService.setURLpre(mWorkstepDocument.mURLpre);
		mAsyncWebServiceTask.mWebService = sWebService;

		mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(mWorkstepDocument).toXMLString());
		mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogRotatePageMessage);
		mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogRotatePageTitle);

		// The task takes a list of requests; rotation always sends one.
		ArrayList<WorkstepWebserviceRequestData> list = new ArrayList<WorkstepWebserviceRequestData>();

		list.add(pRequest);

		mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = list;

		mAsyncWebServiceTask.execute(WebServiceCall.RotateWorkstepDocumentPages_v1);
	}

	/**
	 * Runs offlineRotate and the text annotation step on the calling thread. Then a background
	 * thread opens the PDF with the annotations applied, rotates the page or pages, saves it under
	 * the latest offline filename, and re-renders the affected pages to PNG, replacing their
	 * entries in mBitmapRefVector.
	 */
	private void rotateStandalone(final WorkstepWebserviceRequestData pRequest)
	{
		final WorkstepDocument lDocument = mWorkstepDocument;
		// The input PDF path is resolved before offlineRotate runs generateNewOfflineFilename. The
		// output file is looked up again by the last offline filename inside the worker thread.
		final File lPdfDirectory = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(lDocument.getWorkstepId());
		// Pdf Instanz mit Annotate
		final File lPdfFile = new File(lPdfDirectory,
				lDocument.getLastOfflineFileName() + ".pdf");
		
		// In the standalone app offlineRotate skips bitmap rewriting. It moves the page elements,
		// stores the request and saves the document.
		offlineRotate(pRequest);
		
		TextAnnotateHandler.offlineTextAnnotate(pRequest, lDocument);

		final PageRotationConfiguration lRotatePageConfig = pRequest.mPageRotationConfig;
		// Copies the annotation list before the worker starts, so the thread reads a fixed
		// snapshot even if the request's list changes later.
		final ArrayList lAnnotationInformation = new ArrayList<>(pRequest.mTextAnnotations);

		// The newest entry of mOfflineFilenames is removed only when there are text annotations.
		// With none, the stack stays as the earlier calls left it.
		if (!lAnnotationInformation.isEmpty())
		{
			// discard the latest offline filename
			lDocument.mOfflineFilenames.pop();
		}	

		Bundle lProgressDialogArguments = new Bundle();
		lProgressDialogArguments.putString("progress_dialog_title",
				AppContext.mResources.getString(R.string.progressDialogRotatePageTitle));
		lProgressDialogArguments.putString("progress_dialog_message",
				AppContext.mResources.getString(R.string.progressDialogRotatePageMessage));
		lProgressDialogArguments.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
		lProgressDialogArguments.putBoolean("progress_dialog_cancelable", false);
		
		// Same dialog id 55 as in rotate; it is removed in the UI callback posted from finally.
		AppContext.mCurrentActivity.showDialog(55, lProgressDialogArguments);
		new Thread(new Runnable()
		{
			public void run()
			{
				// Both documents are declared outside try, so finally can close whichever one is
				// still open when an exception interrupts the work.
				PdfDocument lTextAnnotatedDocument = null;
				PdfDocument lRotatedDocument = null;
				// Save textannotate to File
				try
				{
					// Opens the input PDF with the document password and applies the copied text
					// annotations. The result is what gets rotated and saved.
					lTextAnnotatedDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(lPdfFile, lDocument.getDocument().mDocumentPassword, true, lAnnotationInformation);

					if(lRotatePageConfig.mAllPages)
					{
						lTextAnnotatedDocument.RotateAllPages(lRotatePageConfig.mClockwiseAngle);
					}
					else
					{			
						// Here mNumber is the 1-based page number that rotate set for single-page
						// requests.
						lTextAnnotatedDocument.RotatePage(lRotatePageConfig.mNumber, lRotatePageConfig.mClockwiseAngle);
					}

					// Output goes to the file named by the last offline filename at this point, in
					// the same standalone PDF directory.
					File lFile = new File(lPdfDirectory,
							lDocument.getLastOfflineFileName() + ".pdf");

					lTextAnnotatedDocument.SaveToFile(lFile);

					if(lRotatePageConfig.mAllPages)
					{
						// Reopens the saved file, so page sizes and rendering reflect the
						// rotation.
						lRotatedDocument = new PdfDocument(lFile.getAbsolutePath(), mWorkstepDocument.getDocument().mDocumentPassword);

						File lAbsoluteInternalAppDirPath2WorkstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(mWorkstepDocument.getPath4Saving2Disk());
						String lGfxFormat = GfxFormats.png.toString();

						final String UNDERLINE = "_";
						String lWorkstepId = mWorkstepDocument.getWorkstepId();		

						BitmapReference reference;

						// f runs from 1 to the page count of the annotated document. Each page
						// replaces slot f - 1 of mBitmapRefVector, so page 3 lands at index 2.
						for(int f = 1; f <= lTextAnnotatedDocument.GetDocument().getPageCount(); f++)
						{	
							int lPageNumber = f;
							PdfPageInformation lPdfPageSize = lRotatedDocument.GetPageSize(lPageNumber);

							// The DPI passed to the reference is what getMaxPossibleDPI returns
							// for the rotated page size in points, capped by the document's
							// default DPI and the two fixed bounds.
							reference =
									new BitmapReference(
											lWorkstepId + "_" + (lPageNumber - 1),
											Calculate.getMaxPossibleDPI(
													(float) lPdfPageSize.mPageSizeInPoints.mWidth,
													(float) lPdfPageSize.mPageSizeInPoints.mHeight,
													842,
													1191,
													mWorkstepDocument.getDefaultDocumentDPI()));
							// Marked as cached on disk because RenderPage writes the PNG to the
							// path set just below.
							reference.setCached2Disk(true);
							
							// The path has the form <workstep file
							// path>_WorkstepId_<id>_<index>.png. With id W1 and page 1, it ends in
							// _WorkstepId_W1_0.png.
							String lPath = lAbsoluteInternalAppDirPath2WorkstepFile +
									UNDERLINE +
									"WorkstepId_" + lWorkstepId + UNDERLINE +
									(lPageNumber - 1) + "." + lGfxFormat;

							reference.setPath2File(lPath);
							mWorkstepDocument.mBitmapRefVector.set(lPageNumber - 1, reference);
							// Renders the page at the reference's DPI straight into lPath.
							lRotatedDocument.RenderPage(lPageNumber , reference.getDPI(), true, lPath);
						}
						
						lRotatedDocument.Close();						
					}
					else
					{														
						// Single page: same steps as the loop above, but only for page mNumber,
						// which goes to slot mNumber - 1.
						int lPageNumber = lRotatePageConfig.mNumber;

						lRotatedDocument = new PdfDocument(lFile.getAbsolutePath(), mWorkstepDocument.getDocument().mDocumentPassword);

						File lAbsoluteInternalAppDirPath2WorkstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(mWorkstepDocument.getPath4Saving2Disk());
						String lGfxFormat = GfxFormats.png.toString();

						final String UNDERLINE = "_";
						String lWorkstepId = mWorkstepDocument.getWorkstepId();

						PdfPageInformation lPdfPageSize = lRotatedDocument.GetPageSize(lPageNumber);

						BitmapReference reference =
								new BitmapReference(
										lWorkstepId + "_" + (lPageNumber - 1),
										Calculate.getMaxPossibleDPI(
												(float) lPdfPageSize.mPageSizeInPoints.mWidth,
												(float) lPdfPageSize.mPageSizeInPoints.mHeight,
												842,
												1191,
												mWorkstepDocument.getDefaultDocumentDPI()));
						reference.setCached2Disk(true);
						
						String lPath = lAbsoluteInternalAppDirPath2WorkstepFile +
								UNDERLINE +
								"WorkstepId_" + lWorkstepId + UNDERLINE +
								(lPageNumber - 1) + "." + lGfxFormat;

						reference.setPath2File(lPath);
						mWorkstepDocument.mBitmapRefVector.set(lPageNumber - 1, reference);
						lRotatedDocument.RenderPage(lPageNumber , reference.getDPI(), true, lPath);

						lRotatedDocument.Close();
					}
					// Nulling each document after Close keeps closeQuietly in finally from closing
					// it a second time.
					lRotatedDocument = null;
					lTextAnnotatedDocument.Close();
					lTextAnnotatedDocument = null;
					
				}
				catch (Exception e)
				{
					// The error is only printed. finally still removes the dialog and hands
					// sOfflineResult, as offlineRotate left it, to the result handler.
					e.printStackTrace();
				}
				finally
				{
					closeQuietly(lRotatedDocument);
					closeQuietly(lTextAnnotatedDocument);
					AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Runs on the UI thread after the worker ends, successful or not. It
							// refreshes the thumbnail list only if that view exists, then removes
							// dialog 55.
							sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(sOfflineResult, mWorkstepDocument);
							AppContext.mCurrentDocumentImage.switchAktZoomMode(100, 100);
							if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
							{
								ThumbnailHandler.sharedInstance().mThumbnailListView.update();
							}
							AppContext.mCurrentActivity.removeDialog(55);
						}
					});
				}
			}
		}).start();
		
	}

	/**
	 * Closes a document if one is given: null is a no-op and any exception from Close is printed,
	 * not thrown, so finally can try both documents.
	 */
	private static void closeQuietly(PdfDocument pDocument)
	{
		if (pDocument == null)
		{
			return;
		}
		try
		{
			pDocument.Close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * First saves the view's current page state into the document. Then, for every page of the
	 * referenced document or just the requested page, it rotates the cached bitmap (outside the
	 * standalone app) and calls rotateElements. Finally it stores the request on the document,
	 * marks the rotation as done offline, saves, and sets sOfflineResult to the rotation result. A
	 * bitmap write failure sets sOfflineResult to null and returns early.
	 */
	public void offlineRotate(WorkstepWebserviceRequestData pRequest)
	{
		// Maps the view's current item to a pair whose key is passed as the doc reference and
		// whose value as the page, in that order, to the save call.
		SIGNificantDataPair<Integer, Integer> lAktPageNumber = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(sDocumentView.getCurrentItem());

		WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, lAktPageNumber.getValue(), lAktPageNumber.getKey());

		int lDocRefNumber = pRequest.mPageRotationConfig.mDocRefNumber;
		// mNumber - 1 is a page index only for single-page requests. For all pages mNumber is a
		// count, and this value is used only in the single-page branch.
		int lDocumentIndex = mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pRequest.mPageRotationConfig.mNumber - 1, lDocRefNumber);
		BitmapReference ref;
		int docIndex;
		// Stays -1 until a bitmap reference's DPI is read; that DPI is passed to rotateElements.
		float lDPI = -1;
		// When mBitmapRefVector is null nothing is rotated and sOfflineResult is left as it was.
		if (mWorkstepDocument != null && mWorkstepDocument.mBitmapRefVector != null)
		{
			if (pRequest.mPageRotationConfig.mAllPages)
			{
				mWorkstepDocument.generateNewOfflineFilename();
				PageRotationConfiguration lRotatePageConfig = pRequest.mPageRotationConfig;

				AbstractList<Integer> lReferencePageCounts = mWorkstepDocument.getEnvelopePageCounts();
				
				// Page count of the referenced document; mDocRefNumber is 1-based, so the list is
				// read at mDocRefNumber - 1.
				int lPageCount = lReferencePageCounts.get(lRotatePageConfig.mDocRefNumber - 1);
				for(int f = 0; f < lPageCount; f++)
				{
					if (mWorkstepDocument == null)
					{
						SIGNificantLog.d("offlineRotate call - workstep document is null!");
						return;
					}

					// Turns the page index within the doc reference into the index used across the
					// whole envelope.
					docIndex = mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(f, lDocRefNumber);
					ref = mWorkstepDocument.mBitmapRefVector.get(docIndex);
					lDPI = ref.getDPI();

					// The standalone app re-renders pages from the rotated PDF, so only the
					// non-standalone path rotates cached bitmaps here.
					if (!AppContext.isStandaloneApp())
					{
						Bitmap lBmpHolder = BitmapFactory.decodeFile(ref.getPath2File());

						Bitmap bmpHolderRot = null;
						// Only 90, 180 and 270 produce a rotated bitmap; any other angle leaves
						// bmpHolderRot null.
						switch(lRotatePageConfig.mClockwiseAngle)
						{
							case 90:
								bmpHolderRot = Bitmaps.rotate90CwWithJNIBitmapholder(lBmpHolder);
								break;
								
							case 180:
								bmpHolderRot = Bitmaps.rotate180WithJNIBitmapholder(lBmpHolder);
								break;
								
							case 270:
								bmpHolderRot = Bitmaps.rotate90CcwWithJNIBitmapholder(lBmpHolder);
								break;
						}

						FileOutputStream out = null;
						try
						{
							GfxFormats lTargetFormat = GfxFormats.png;
							// Each page gets <path for saving>_<f>.png, so page index 2 of the
							// reference is written to ..._2.png.
							File lFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
									mWorkstepDocument.getPath4Saving2Disk() + "_"
											+ (f) + "." + lTargetFormat.toString());


							out = new FileOutputStream(lFile);
							bmpHolderRot.compress(CompressFormat.PNG, 100, out);

							// Redraw of the document view is posted to the UI thread, because this
							// method can run on a worker thread.
							AppContext.mCurrentActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									if (sDocumentView != null)
									{
										sDocumentView.invalidate();
									}
								}
							});

							// The reference is fetched again and pointed at the new PNG. Its DPI
							// is kept for rotateElements.
							ref = mWorkstepDocument.mBitmapRefVector.get(docIndex);
							ref.setCached2Disk(true);
							ref.setPath2File(lFile.getAbsolutePath());
							lDPI = ref.getDPI();

							WorkstepDocumentHandler.saveWorkstepDocument2File(mWorkstepDocument, false);

						}
						catch (Exception e)
						{
							// Any failure on this page sets sOfflineResult to null and returns.
							// Earlier pages stay rewritten and moved, and the elements of this and
							// later pages are not rotated.
							e.printStackTrace();
							sOfflineResult = null;
							return;
						}
						finally {
							GeneralUtils.closeQuietly(out);
						}
					}

					// f is the page index within the doc reference, the same index rotateElements
					// expects.
					rotateElements(pRequest.mPageRotationConfig.mClockwiseAngle, f, lDocRefNumber, lDPI);
				}
			}
			else
			{
				// Single page: the reference and page index are read before
				// generateNewOfflineFilename is called.
				ref = mWorkstepDocument.mBitmapRefVector.get(lDocumentIndex);
				lDPI = ref.getDPI();
				int lUsePageIndex = mWorkstepDocument.mPageIndex;
				mWorkstepDocument.generateNewOfflineFilename();

				if (!AppContext.isStandaloneApp())
				{
					Bitmap lBmpHolder = BitmapFactory.decodeFile(ref.getPath2File());

					Bitmap bmpHolderRot = null;

					switch(pRequest.mPageRotationConfig.mClockwiseAngle)
					{
						case 90:
							bmpHolderRot = Bitmaps.rotate90CwWithJNIBitmapholder(lBmpHolder);
							break;
							
						case 180:
							bmpHolderRot = Bitmaps.rotate180WithJNIBitmapholder(lBmpHolder);
							break;
							
						case 270:
							bmpHolderRot = Bitmaps.rotate90CcwWithJNIBitmapholder(lBmpHolder);
							break;
					}

					FileOutputStream out = null;
					try
					{
						GfxFormats lTargetFormat = GfxFormats.png;
						// Unlike the all-pages loop, the single-page file name has no page index
						// suffix.
						File lFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
								mWorkstepDocument.getPath4Saving2Disk() + "." + lTargetFormat.toString());


						out = new FileOutputStream(lFile);
						bmpHolderRot.compress(CompressFormat.PNG, 100, out);

						Bitmaps.dumpBitmap(bmpHolderRot);

						ref.setCached2Disk(true);
						ref.setPath2File(lFile.getAbsolutePath());
						lDPI = ref.getDPI();

					}
					catch (IOException e)
					{
						e.printStackTrace();
						sOfflineResult = null;
						return;
					}
					finally
					{
						GeneralUtils.closeQuietly(out);
					}
				}

				rotateElements(pRequest.mPageRotationConfig.mClockwiseAngle, lUsePageIndex, lDocRefNumber, lDPI);
			}

			// set for Asynctask

			pRequest.mWebServiceCall = WebServiceCall.RotateWorkstepDocumentPages_v1;

			if (!AppContext.isStandaloneApp())
			{
				// Transaction information is generated only outside the standalone app.
				pRequest.generateTransactionInformation(mWorkstepDocument);
			}
			// Stores the request on the document and marks the rotation complete in the workstep
			// info before the document is saved.
			mWorkstepDocument.setWorkstepWebserviceRequestData(pRequest);
			mWorkstepDocument.mWorkstepInfo.offlineCompleteRotation();
			

			WorkstepDocumentHandler.saveWorkstepDocument2File(mWorkstepDocument, false);

			// This value signals success to the result handler called by rotate and
			// rotateStandalone.
			sOfflineResult = WebServiceResult.RotateWorkstepDocumentPages_v1_Result;
		}
	}

	/**
	 * Moves every element on one page after its rotation: the page size in mPageSizes, which is
	 * keyed by document index + 1, and each matching form field, signature, picture and
	 * reading-task rectangle. Doc rects are in pixels at pDPI and PDF positions in points;
	 * Calculate converts between them. A 180-degree turn repeats the 90-degree pass twice.
	 */
	public void rotateElements(int pRotationAngle, int pPageIndex, int pDocRefNumber, float pDPI)
	{
		Vector<PdfFormField> lFields;
		PdfFormField lField;
		int lDocumentIndex;

		if (mWorkstepDocument == null)
		{
			SIGNificantLog.d("rotateElements call - workstep document is null!");
			return;
		}

		lDocumentIndex = mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pPageIndex, pDocRefNumber);

		float lDocRectLeft;
		float lDocRectTop;
		float lDocRectRight;
		float lDocRectBottom;
		float lPDF_X;
		float lPDF_Y;
		float lFormFieldHeight;
		float lFormFieldWidth;
		float lOldScreenTextSize;
		// One pass for 90 or 270; 180 is changed to two 90-degree passes just below.
		int lNumberOfRotationCycles = 1;

		// a 180 degree rotation is done as two 90 degree rotations
		if (pRotationAngle == 180)
		{
			lNumberOfRotationCycles = 2;
			pRotationAngle = 90;
		}

		for (int counter = 0; counter < lNumberOfRotationCycles; counter++)
		{
			// Documentsize
			float sizeX = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getWidth();
			// Width and height are read before the swap. For 90 and 270 they trade places, so a
			// 595 x 842 page becomes 842 x 595.
			float sizeY = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getHeight();

			switch (pRotationAngle)
			{
				case 90:
					mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).setHeight(sizeX);
					mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).setWidth(sizeY);
				break;

				case 270:
					mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).setHeight(sizeX);
					mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).setWidth(sizeY);
				break;
				default:
				break;
			}
			// Form-Fields(Texteingabe,Unterschrift)

			Vector<PdfFormField> lFormFields = new Vector<PdfFormField>();

			// Collects the fields on this page and doc reference; getPositionPage is 1-based,
			// hence pPageIndex + 1.
			List<PdfFormsGroup> lGroupList = mWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups();

			for (PdfFormsGroup aktGroup : lGroupList)
			{
				List<PdfFormField> lPdfFormFields = aktGroup.getFormFields();

				for (PdfFormField aktField : lPdfFormFields)
				{
					if (pPageIndex + 1 == aktField.getPositionPage() && aktField.getDocRefNumber() == pDocRefNumber)
					{
						lFormFields.add(aktField);
					}
				}
			}

			lFields = lFormFields;

			for (PdfFormField aktPdfField : lFields)
			{
				lField = aktPdfField;

				// swap
				lFormFieldHeight = lField.getHeight();
				// Field width and height trade places, as a quarter turn requires.
				lFormFieldWidth = lField.getWidth();
				lField.setWidth(lFormFieldHeight);
				lField.setHeight(lFormFieldWidth);

				// positionen der form Fields setzen

				float pageWidth = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getHeight();
				lDocRectLeft = lField.getDocRect().left;
				lDocRectTop = lField.getDocRect().top;
				lDocRectBottom = lField.getDocRect().bottom;
				lDocRectRight = lField.getDocRect().right;

				lPDF_X = lField.getPositionX();
				lPDF_Y = lField.getPositionY();

				float ptPosBottom;
				float ptPosTop;

				switch (pRotationAngle)
				{
					// The new left and right come from the old PDF Y and Y plus the old height.
					// The old left and right become the new top and bottom. X takes the old Y, and
					// Y becomes the page width minus the old right edge in points.
					case 90:
						// Calculate new Rects
						lDocRectBottom = Calculate.Points2Pixel(lPDF_Y, pDPI);
						lDocRectTop = Calculate.Points2Pixel(lPDF_Y + lFormFieldHeight, pDPI);
						// Calculate new Points
						lField.setPositionX(lField.getPositionY());
						lField.setPositionY(pageWidth - Calculate.Pixel2Points(lDocRectRight, pDPI));
						// set new Screen Rect
						lField.getDocRect().set(lDocRectBottom, lDocRectLeft, lDocRectTop, lDocRectRight);
					break;

					// In points, the new bottom is page width minus old X and the new top is that
					// minus the old width. With width 595, X 50 and width 200 that gives 545 and
					// 345. The old top and bottom become left and right.
					case 270:
						// Calculate new Rects
						ptPosBottom = pageWidth - lPDF_X;
						ptPosTop = ptPosBottom - lFormFieldWidth;
						lDocRectLeft = lDocRectTop;
						lDocRectRight = lDocRectBottom;
						lDocRectBottom = Calculate.Points2Pixel(ptPosBottom, pDPI);
						lDocRectTop = Calculate.Points2Pixel(ptPosTop, pDPI);
						// Calculate new Points
						lField.setPositionY(lField.getPositionX());
						lField.setPositionX(Calculate.Pixel2Points(lDocRectLeft, pDPI));
						// set new Screen Rect
						lField.getDocRect().set(lDocRectLeft, lDocRectTop, lDocRectRight, lDocRectBottom);
					break;
					default:
					break;
				}// switch

				// The screen rect is cleared, so only the doc rect holds the new position.
				lField.getScreenRect().setEmpty();

				lField.setDocPos(new float[] {
						lField.getDocRect().left,
						lField.getDocRect().top
				});

				// DocTextSize
				lField.setDocTextSize(Calculate.Points2Pixel(((float) 0.8 * lField.getHeight()), pDPI));

				// ScreenTextSize

				float aktZoomVal = TouchImageView.getScaleFromMatrix(sDocumentView.getCurMatrix());

				// Screen text size is doc text size times the view's current zoom, so 20 px at
				// zoom 1.5 gives 30.
				lOldScreenTextSize = lField.getDocTextSize() * aktZoomVal;

				lField.setOldScreenTextSize(lOldScreenTextSize);
				lField.getPaint().setTextSize(lField.getOldScreenTextSize());

			}

			for (SignatureRectangle myAktRect : mWorkstepDocument.mRects)
			{
				if (myAktRect.getPage() == pPageIndex + 1 && myAktRect.getDocRefNumber() == pDocRefNumber)
				{
					// These sizes are read after the swap at the top of this pass, so pageWidth is
					// the pre-rotation height.
					float pageHeight = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getHeight();
					float pageWidth = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getWidth();
					float ptPosTop;
					float ptPosBottom;

					float pageW = Calculate.Points2Pixel(pageWidth, pDPI);

					// A missing doc rect is first built from the PDF values. PDF Y counts from the
					// bottom, so top is the page width in pixels minus Y plus height. With width
					// 842, Y 100 and height 50, top sits at 692 points.
					if (myAktRect.getDocRect().isEmpty()) {

						float lLeft = Calculate.Points2Pixel(myAktRect.mPDF_X, pDPI);
						float lTop = pageW - Calculate.Points2Pixel(myAktRect.mPDF_Y + myAktRect.mPDF_Height, pDPI);
						float lRight = lLeft + Calculate.Points2Pixel(myAktRect.mPDF_Width, pDPI);
						float lBottom = lTop + Calculate.Points2Pixel(myAktRect.mPDF_Height, pDPI);

						myAktRect.setDocRect(new RectF(lLeft, lTop, lRight, lBottom));
					}

					lDocRectLeft = myAktRect.getDocRect().left;
					lDocRectTop = myAktRect.getDocRect().top;
					lDocRectBottom = myAktRect.getDocRect().bottom;
					lDocRectRight = myAktRect.getDocRect().right;

					float aktWidth;
					float aktHeight;

					// Ad hoc signatures take their PDF size and position from the doc rect, with
					// width and height swapped. Other signatures just swap the stored PDF width
					// and height.
					if (myAktRect.isSignatureAdhoc())
					{
						float lRightPos = Calculate.Pixel2Points(myAktRect.getDocRect().right, pDPI);
						float lLeftPos = Calculate.Pixel2Points(myAktRect.getDocRect().left, pDPI);
						float lBottomPos = Calculate.Pixel2Points(myAktRect.getDocRect().bottom, pDPI);
						float lTopPos = Calculate.Pixel2Points(myAktRect.getDocRect().top, pDPI);
						myAktRect.mPDF_Height = lRightPos - lLeftPos;
						myAktRect.mPDF_Width = lBottomPos - lTopPos;

						lLeftPos = Calculate.Pixel2Points(myAktRect.getDocRect().left, pDPI);
						lBottomPos = pageWidth - Calculate.Pixel2Points(myAktRect.getDocRect().bottom, pDPI);

						myAktRect.mPDF_X = lLeftPos;
						myAktRect.mPDF_Y = lBottomPos;
						aktHeight = myAktRect.mPDF_Width;
						aktWidth = myAktRect.mPDF_Height;
					}
					else
					{
						aktHeight = myAktRect.mPDF_Height;
						aktWidth = myAktRect.mPDF_Width;
						myAktRect.mPDF_Width = aktHeight;
						myAktRect.mPDF_Height = aktWidth;
					}

					switch (pRotationAngle)
					{
						// X takes the old Y, and Y becomes the page height minus the old right
						// edge in points. The rect's new left and right are X and X plus
						// aktHeight, and the old left and right become top and bottom.
						case 90:

							// Calculate new Points

							myAktRect.mPDF_X = myAktRect.mPDF_Y;
							myAktRect.mPDF_Y = pageHeight - Calculate.Pixel2Points(lDocRectRight, pDPI);

							// Calculate new Rects

							lDocRectBottom = Calculate.Points2Pixel(myAktRect.mPDF_X, pDPI);
							lDocRectTop = Calculate.Points2Pixel(myAktRect.mPDF_X + aktHeight, pDPI);
							// set new Screen Rect
							myAktRect.getDocRect().set(lDocRectBottom, lDocRectLeft, lDocRectTop, lDocRectRight);
						break;

						// Y takes the old X, and X becomes the old top in points. The rect's new
						// bottom is page height minus Y and its top is that minus aktWidth. The
						// old top and bottom become left and right.
						case 270:
							// Calculate new Points
							myAktRect.mPDF_Y = myAktRect.mPDF_X;
							myAktRect.mPDF_X = Calculate.Pixel2Points(lDocRectTop, pDPI);

							// Calculate new Rects
							ptPosTop = pageHeight - myAktRect.mPDF_Y;
							ptPosBottom = ptPosTop - aktWidth;

							lDocRectLeft = lDocRectTop;
							lDocRectRight = lDocRectBottom;
							lDocRectBottom = Calculate.Points2Pixel(ptPosTop, pDPI);
							lDocRectTop = Calculate.Points2Pixel(ptPosBottom, pDPI);

							// set new Screen Rect
							myAktRect.getDocRect().set(lDocRectLeft, lDocRectTop, lDocRectRight, lDocRectBottom);
						break;
						default:
						break;
					}// switch
					myAktRect.getScreenRect().setEmpty();

					// Signatures whose id starts with adhoc_ get all PDF values reset to -1, so
					// only their doc rect keeps the rotated position.
					if (myAktRect.mId != null)
					{
						if (myAktRect.mId.startsWith("adhoc_"))
						{
							myAktRect.mPDF_X = -1;
							myAktRect.mPDF_Y = -1;
							myAktRect.mPDF_Height = -1;
							myAktRect.mPDF_Width = -1;
						}
					}

				}

			}

			// Picture rects come from the document view. Only the pixel rect is rewritten; the
			// pictures' PDF fields are read only to build a missing rect.
			for (PictureRectangle lPicture : sDocumentView.mPictureRects)
			{

				if (lPicture.getPage() == pPageIndex + 1 && lPicture.getDocRefNumber() == pDocRefNumber)
				{
					float pageHeight = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getHeight();
					float pageWidth = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getWidth();
					float ptPosTop;
					float ptPosBottom;

					float pageW = Calculate.Points2Pixel(pageWidth, pDPI);

					if (lPicture.getPictureRect().isEmpty()) {

						float lLeft = Calculate.Points2Pixel(lPicture.mPDF_X, pDPI);
						float lTop = pageW - Calculate.Points2Pixel(lPicture.mPDF_Y + lPicture.mPDF_Height, pDPI);
						float lRight = lLeft + Calculate.Points2Pixel(lPicture.mPDF_Width, pDPI);
						float lBottom = lTop + Calculate.Points2Pixel(lPicture.mPDF_Height, pDPI);

						lPicture.setPictureRect(new RectF(lLeft, lTop, lRight, lBottom));
					}

					lDocRectLeft = lPicture.getPictureRect().left;
					lDocRectTop = lPicture.getPictureRect().top;
					lDocRectBottom = lPicture.getPictureRect().bottom;
					lDocRectRight = lPicture.getPictureRect().right;

					// swap
					float aktHeight = Calculate.Pixel2Points(lPicture.getPictureRect().right, pDPI)
							- Calculate.Pixel2Points(lPicture.getPictureRect().left, pDPI);

					float aktWidth = Calculate.Pixel2Points(lPicture.getPictureRect().bottom, pDPI)
							- Calculate.Pixel2Points(lPicture.getPictureRect().top, pDPI);


					float lPicPdfLeftPos = Calculate.Pixel2Points(lPicture.getPictureRect().left, pDPI);
					// Distance of the picture's bottom edge from the page edge in points, using
					// the post-swap width.
					float lPicPdfBottomPos = pageWidth - Calculate.Pixel2Points(lPicture.getPictureRect().bottom, pDPI);

					switch (pRotationAngle)
					{
						// The new left and right are that bottom distance and the distance plus
						// the old pixel height in points. The old left and right become top and
						// bottom.
						case 90:

							// Calculate new Rect
							ptPosBottom = lPicPdfBottomPos;
							ptPosTop = ptPosBottom + aktWidth;

							lDocRectBottom = Calculate.Points2Pixel(ptPosBottom, pDPI);
							lDocRectTop = Calculate.Points2Pixel(ptPosTop, pDPI);

							lPicture.getPictureRect().set(lDocRectBottom, lDocRectLeft, lDocRectTop, lDocRectRight);
						break;

						// The new bottom is page height minus the old left in points, and the top
						// is that minus the old width. The old top and bottom become left and
						// right.
						case 270:
							// Calculate new Points

							ptPosBottom = pageHeight - lPicPdfLeftPos;
							ptPosTop = ptPosBottom - aktHeight;

							lDocRectLeft = lDocRectTop;
							lDocRectRight = lDocRectBottom;
							lDocRectBottom = Calculate.Points2Pixel(ptPosBottom, pDPI);
							lDocRectTop = Calculate.Points2Pixel(ptPosTop, pDPI);

							lPicture.getPictureRect().set(lDocRectLeft, lDocRectTop, lDocRectRight, lDocRectBottom);
						break;
						default:
						break;
					}// switch
					lPicture.getScreenRect().setEmpty();
				}

			}

			// Reading-task rects are moved with the same arithmetic as pictures, applied to their
			// doc rect.
			for (ReadingTaskRectangle lReadingTaskRectangle : sDocumentView.mReadingRects)
			{

				if (lReadingTaskRectangle.getPage() == pPageIndex + 1 && lReadingTaskRectangle.getDocRefNumber() == pDocRefNumber)
				{
					float pageHeight = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getHeight();
					float pageWidth = mWorkstepDocument.mWorkstepInfo.mPageSizes.get(lDocumentIndex + 1).getWidth();
					float ptPosTop;
					float ptPosBottom;

					float pageW = Calculate.Points2Pixel(pageWidth, pDPI);

					if (lReadingTaskRectangle.getDocRect().isEmpty()) {

						float lLeft = Calculate.Points2Pixel(lReadingTaskRectangle.mPDF_X, pDPI);
						float lTop = pageW - Calculate.Points2Pixel(lReadingTaskRectangle.mPDF_Y + lReadingTaskRectangle.mPDF_Height, pDPI);
						float lRight = lLeft + Calculate.Points2Pixel(lReadingTaskRectangle.mPDF_Width, pDPI);
						float lBottom = lTop + Calculate.Points2Pixel(lReadingTaskRectangle.mPDF_Height, pDPI);

						lReadingTaskRectangle.setDocRect(new RectF(lLeft, lTop, lRight, lBottom));
					}

					lDocRectLeft = lReadingTaskRectangle.getDocRect().left;
					lDocRectTop = lReadingTaskRectangle.getDocRect().top;
					lDocRectBottom = lReadingTaskRectangle.getDocRect().bottom;
					lDocRectRight = lReadingTaskRectangle.getDocRect().right;

					

					// swap
					float aktHeight = Calculate.Pixel2Points(lReadingTaskRectangle.getDocRect().right, pDPI)
							- Calculate.Pixel2Points(lReadingTaskRectangle.getDocRect().left, pDPI);

					float aktWidth = Calculate.Pixel2Points(lReadingTaskRectangle.getDocRect().bottom, pDPI)
							- Calculate.Pixel2Points(lReadingTaskRectangle.getDocRect().top, pDPI);


					float lPicPdfLeftPos = Calculate.Pixel2Points(lReadingTaskRectangle.getDocRect().left, pDPI);
					float lPicPdfBottomPos = pageWidth - Calculate.Pixel2Points(lReadingTaskRectangle.getDocRect().bottom, pDPI);

					switch (pRotationAngle)
					{
						case 90:

							// Calculate new Rect
							ptPosBottom = lPicPdfBottomPos;
							ptPosTop = ptPosBottom + aktWidth;

							lDocRectBottom = Calculate.Points2Pixel(ptPosBottom, pDPI);
							lDocRectTop = Calculate.Points2Pixel(ptPosTop, pDPI);

							lReadingTaskRectangle.getDocRect().set(lDocRectBottom, lDocRectLeft, lDocRectTop, lDocRectRight);
						break;

						case 270:
							// Calculate new Points

							ptPosBottom = pageHeight - lPicPdfLeftPos;
							ptPosTop = ptPosBottom - aktHeight;

							lDocRectLeft = lDocRectTop;
							lDocRectRight = lDocRectBottom;
							lDocRectBottom = Calculate.Points2Pixel(ptPosBottom, pDPI);
							lDocRectTop = Calculate.Points2Pixel(ptPosTop, pDPI);

							lReadingTaskRectangle.getDocRect().set(lDocRectLeft, lDocRectTop, lDocRectRight, lDocRectBottom);
						break;
						default:
						break;
					}// switch
					// Cleared like the others, so only the rewritten doc rect holds the rotated
					// position.
					lReadingTaskRectangle.getScreenRect().setEmpty();
				}
			}
			
		}
	}

}
