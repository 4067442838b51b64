package com.evberel.handler;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SigTypeChecker;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Static helper that applies workstep information to a WorkstepDocument. mWorkstepDocument is the
 * document whose rects are handed to the document view.
 */
public class WorkstepDocumentHandler {
	private static int flowCounter = 1;
	static final String FOLDER_KEY = "folder";
	public static WorkstepDocument mWorkstepDocument;

	private static int lastFlowCounter;

	/**
	 * Updates a workstep document from the given workstep information: document name,
	 * bitmap references, signature, picture and reading rects, the document view and
	 * the webservice call belonging to the last webservice result.
	 *
	 * @param workstepDocument
	 *            workstep document to update
	 * @param latestWsResult
	 *            last webservice result, null if there is none
	 * @param workstepInfo
	 *            workstep information to apply
	 * @param clientLicenseInformation
	 *            license information, may be null
	 * @param setRetrievedFromWebservice
	 *            passed to the document reset; if set, old offline files are replaced
	 */
	public static void updateWorkstepDocumentFromWorkstepInformation(
			WorkstepDocument workstepDocument,
			WebServiceResult latestWsResult, WorkStepInformation workstepInfo,
			ClientLicenseInformation clientLicenseInformation,
			boolean setRetrievedFromWebservice)
			throws UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException {
		int counter;

		// The first flag tells the reset whether this update follows a webservice result.
		workstepDocument.reset(latestWsResult != null, setRetrievedFromWebservice);
		workstepDocument.mWorkstepInfo = workstepInfo;
		if (clientLicenseInformation != null) {
			workstepDocument.mClientLicenseInformation = clientLicenseInformation;

			LicenseCombinationHandler licenseCombination = LicenseCombinationHandler.sharedInstance();
			// A demo license counts as not server licensed, even when it reports being licensed.
			boolean isServerLicensed = workstepDocument.mClientLicenseInformation != null && !workstepDocument.mClientLicenseInformation.isDemoLicense()
					&& workstepDocument.mClientLicenseInformation.isLicensed();
			licenseCombination.updateIsServerLicensed(isServerLicensed);
		}
		// Form field doc rects follow the current view matrix only when a document view exists.
		if(AppMembers.sDocumentView != null) {
			workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
		}

		// Special Filename convert
        try {
            SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName: " + workstepDocument.mWorkstepInfo.mDocumentName);
            String oldDocumentName = workstepDocument.mWorkstepInfo.mDocumentName;
            // If sanitizing throws, the exception is only printed and the document name stays
            // unchanged.
            workstepDocument.mWorkstepInfo.mDocumentName = CheckString.replaceInvalidFilenameString(oldDocumentName);
            if(!workstepDocument.mWorkstepInfo.mDocumentName.equals(oldDocumentName)) {
                SIGNificantLog.w("Significant", "DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName NACH der entfernung unerlaubter buchstaben: " + workstepDocument.mWorkstepInfo.mDocumentName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A designer document still carrying the default file name "MyDocument.pdf"
        // (case-insensitive) is renamed after the workstep's document name.
        if(workstepDocument.isDesignerDocument() && workstepDocument.getDocument() != null && workstepDocument.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf")) {
            String newFileNameOnly = workstepDocument.mWorkstepInfo.mDocumentName;
            // On API 24 and later the display locale is used for lowercasing. Without a ".pdf"
            // suffix, one is appended.
            if (!newFileNameOnly.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")) {
                newFileNameOnly = newFileNameOnly + ".pdf";
            }

            // The name is sanitized again after the extension is appended.
            newFileNameOnly = CheckString.replaceInvalidFilenameString(newFileNameOnly);
            workstepDocument.getDocument().setFileNameOnly(newFileNameOnly);
        }

		// An empty or null label falls back to the document name.
		if (workstepDocument.mWorkstepInfo.mWorkstepLabel != null && !workstepDocument.mWorkstepInfo.mWorkstepLabel.equalsIgnoreCase(""))
			workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mWorkstepLabel;
		else
			workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mDocumentName;

        // Existing rect lists are kept, so rects from a previous update can be matched by id and
        // reused below. Text annotations are always replaced by an empty list.
        if (workstepDocument.mRects == null)
			workstepDocument.mRects = new ArrayList<SignatureRectangle>();
		if (workstepDocument.mPictureRects == null)
			workstepDocument.mPictureRects = new ArrayList<PictureRectangle>();
		workstepDocument.setTextAnnotations(new ArrayList<>());
		if (workstepDocument.mReadingRects == null)
			workstepDocument.mReadingRects = new ArrayList<ReadingTaskRectangle>();
        // The DPI must be set before any BitmapReference is created, because page DPIs are derived
        // from getDefaultDocumentDPI().
        setDpiFromPrefs(workstepDocument);

		int pageCounter = 0;
		// A page without an entry in mPageSizes gets no BitmapReference, so the vector can hold
		// fewer entries than mNumberOfPages. mPageSizes is keyed by the 1-based page number, while
		// a reference is named by its 0-based index.
		if (workstepDocument.mBitmapRefVector == null) {
			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			// (re)create all BitmapReferences
			while (pageCounter < workstepDocument.mWorkstepInfo.mNumberOfPages) {
				int pageIndex = pageCounter + 1;
				DimensionF mediaBox = workstepDocument.mWorkstepInfo.mPageSizes.get(pageIndex);
				if (mediaBox != null) {
					float dpi = Calculate.getMaxPossibleDPI(
							mediaBox.getWidth(),
							mediaBox.getHeight(),
							842,
							1191,
							workstepDocument.getDefaultDocumentDPI());
					BitmapReference document = new BitmapReference(Integer
							.toString(pageCounter), dpi);
					workstepDocument.mBitmapRefVector.add(document);
				}
                pageCounter = pageIndex;
			}
		} else {
			flowCounter = (lastFlowCounter + 9) % 128;

			// When the new workstep has fewer pages, the current position is first moved to
			// document index mNumberOfPages - 1 if it lies beyond that. Only then are the surplus
			// references removed.
			if (workstepDocument.mBitmapRefVector.size() > workstepDocument.mWorkstepInfo.mNumberOfPages) {
				// if you are on last page ore further, go back to last existing page
				int currentDocumentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

				// go back to last page because we will delete BitmapReference greather document page count
				boolean isNowlastDocument = true;
				if (currentDocumentIndex > workstepDocument.mWorkstepInfo.mNumberOfPages - 1) {
					isNowlastDocument = false;
				}

				if (!isNowlastDocument) {
                    lastFlowCounter = (flowCounter + 37) % 128;
					Object object = workstepDocument.mWorkstepInfo.mNumberOfPages - 1;
					SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex((Integer)object);
					workstepDocument.mPageIndex = docRefAndPageNumberForDocumentIndex.getValue();
					workstepDocument.mDocRefNumber = docRefAndPageNumberForDocumentIndex.getKey();
				}

				// References are removed from the tail and their bitmaps deleted. For example, 5
				// references and 3 pages give docDiff 2, removing the references named "4" and
				// "3".
				int docDiff = workstepDocument.mBitmapRefVector.size() - workstepDocument.mWorkstepInfo.mNumberOfPages;
				// remove all too much BitmapReferences (pages)
				for (counter = 0; counter < docDiff; counter++) {
					BitmapReference docReference = workstepDocument.mBitmapRefVector
							.get(workstepDocument.mBitmapRefVector.size() - 1);
					workstepDocument.mBitmapRefVector.remove(docReference);
					DocumentImage.deleteBitmapReference(docReference);
				}
			} else if (workstepDocument.mBitmapRefVector.size() < workstepDocument.mWorkstepInfo.mNumberOfPages) {      // add new missing BitmapReferences (pages)

				// Missing pages are appended after the existing ones, so names continue the
				// sequence. For example, 3 references and 5 pages add "3" and "4".
				pageCounter = workstepDocument.mBitmapRefVector.size();
				while (pageCounter < workstepDocument.mWorkstepInfo.mNumberOfPages) {
					int pageIndex = pageCounter + 1;
					DimensionF mediaBox = workstepDocument.mWorkstepInfo.mPageSizes.get(pageIndex);
					if (mediaBox != null) {
						float dpi = Calculate.getMaxPossibleDPI(
								mediaBox.getWidth(),
								mediaBox.getHeight(),
								842,
								1191,
								workstepDocument.getDefaultDocumentDPI());

						BitmapReference document = new BitmapReference(
								Integer.toString(pageCounter),
								dpi);
						workstepDocument.mBitmapRefVector.add(document);
					}
					pageCounter = pageIndex;
				}
			}
		}

		// update signature rects
		AppMembers.sOnlySupportedSigTypes = true;

		// delete all completed adhoc signature rects
		Iterator<SignatureRectangle> sigRectCompletedIterator = workstepDocument.mRects.iterator();
		// Completed adhoc signature rects are dropped before matching, so they can never be
		// matched by id and reused.
		while (sigRectCompletedIterator.hasNext()) {
			SignatureRectangle currentSigRect = sigRectCompletedIterator.next();
			if (currentSigRect.mIsCompleted && currentSigRect.isSignatureAdhoc()) {
				SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "+currentSigRect.mId+" will be deleted!");
				sigRectCompletedIterator.remove();
			}
		}

		// add new signature rects from workstepInfo
		for (counter = 0; counter < workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures
				.size(); counter++) {
			Sig sig = workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures
					.get(counter);
			SignatureRectangle sigRect = null;
			Iterator<SignatureRectangle> it = workstepDocument.mRects.iterator();

			// search if the signorid is already featured in mRects
			while (it.hasNext()) {
				SignatureRectangle rect = it.next();
				if (rect.mId.equals(sig.mId)) {
					sigRect = rect;
					lastFlowCounter = (flowCounter + 11) % 128;
					if (lastFlowCounter % 2 != 0) {
						Action2CallAfterSyncHandler.getAction2CallAfterSync();
						throw new ArithmeticException("/ by zero");
					}
					// reposition the signature field unless a signing action follows the sync
					if (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField
							&& Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignSignatureFieldForImmediateSign
							&& Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignRemoteSignatureAfterSync) {
						sigRect.getDocRect().setEmpty();

						int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigRect.getPage(), sigRect.getDocRefNumber());

						// Positions arrive relative to the signature info's reference corner and
						// are converted to the lower left corner. mPageSizes is looked up with the
						// document index, the bitmap vector with the document index minus one.
						PointF pdfUpdatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
								sig.mX,
								sig.mY,
								sig.mWidth,
								sig.mHeight,
								workstepInfo.mPageSizes.get(documentIndex).getWidth(),
								workstepInfo.mPageSizes.get(documentIndex).getHeight(),
								workstepInfo.mSignaturesInfo.mPositionReferenceCorner,
								PositionReferenceCorner.Lower_Left);
						float pointInPixel = Calculate.Points2Pixel(sig.mWidth, workstepDocument.mBitmapRefVector.get(documentIndex - 1).getDPI());
						float pointInPixel1 = Calculate.Points2Pixel(sig.mHeight, workstepDocument.mBitmapRefVector.get(documentIndex - 1).getDPI());
						sigRect.setDocRect(new RectF(pdfUpdatedPosition.x, pdfUpdatedPosition.y, pdfUpdatedPosition.x + pointInPixel, pdfUpdatedPosition.y + pointInPixel1));
					}
					break;
				}
			}

            // remove adhoc signature rects which are outside of their page
            Iterator<SignatureRectangle> signatureRectangleClean = workstepDocument.mRects.iterator();
            // This cleanup runs once per signature in the outer loop. Adhoc rects that do not lie
            // fully inside their page, measured in pixels at that page's DPI, are removed.
            while (signatureRectangleClean.hasNext()) {
                SignatureRectangle currentSigRect = signatureRectangleClean.next();

                if (currentSigRect.isSignatureAdhoc()) {
                    int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(currentSigRect.getPage(), currentSigRect.getDocRefNumber());

                    DimensionF mediaBox = workstepInfo.mPageSizes.get(documentIndex);

                    float mPdfDocumentDPI = workstepDocument.getDPIofPage(documentIndex - 1);
                    RectF rectanglePageBounds = new RectF(0, 0, Calculate.Points2Pixel(mediaBox.getWidth(), mPdfDocumentDPI), Calculate.Points2Pixel(mediaBox.getHeight(), mPdfDocumentDPI));

                    if (!rectanglePageBounds.contains(currentSigRect.getDocRect())) {
                        signatureRectangleClean.remove();
                    }
                }
            }

            // add a new sig rect if none matched
			if (sigRect == null) {
				sigRect = new SignatureRectangle();
				workstepDocument.mRects.add(sigRect);
			}
			sigRect.mId = sig.mId;
			sigRect.mIsCompleted = sig.mIsCompleted;
			sigRect.mIsEnabled = sig.mIsEnabled;

			sigRect.setPage(sig.mPage);
			sigRect.setDocRefNumber(sig.getDocRefNumber());

			sigRect.mRequired = sig.mRequired;
			sigRect.mPDF_X = sig.mX;
			sigRect.mPDF_Y = sig.mY;
			sigRect.mPDF_Height = sig.mHeight;
			sigRect.mPDF_Width = sig.mWidth;
			sigRect.mParamsBundle = sig.mParamsBundle;
			sigRect.mAllowedSigTypes = sig.mAllowedSigTypes;

			// A single unsupported signature type clears the flag. The document view then disables
			// all rects and shows the unsupported-types dialog.
			if (!SigTypeChecker.check4SupportedSigType(sigRect.mParamsBundle, sigRect.mAllowedSigTypes)) {
				AppMembers.sOnlySupportedSigTypes = false;
			}
		}

		// delete all completed adhoc picture rects
		Iterator<PictureRectangle> pictureRectCompletedIterator = workstepDocument.mPictureRects.iterator();
		// Completed adhoc picture rects are dropped before the bounds check and matching.
		while (pictureRectCompletedIterator.hasNext()) {
			PictureRectangle currentPictureRect = pictureRectCompletedIterator
					.next();
			if (currentPictureRect.mIsCompleted
					&& currentPictureRect.isPictureAdhoc()) {
				SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "+currentPictureRect.mId+" will be deleted!");
				pictureRectCompletedIterator.remove();
			}
		}

		// Adhoc picture rects are removed unless their picture rect lies fully inside the page, in
		// pixels at that page's DPI.
		Iterator<PictureRectangle> pictureRectsIterator = workstepDocument.mPictureRects.iterator();
		while (pictureRectsIterator.hasNext()) {
			// clean picture rects which are outside of documents page size
			PictureRectangle pictureRect = pictureRectsIterator.next();
			if (pictureRect.isPictureAdhoc()) {

				int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRect.getPage(), pictureRect.getDocRefNumber());
				DimensionF documentPageSize = workstepInfo.mPageSizes.get(documentIndex);
				float documentDPI = workstepDocument.getDPIofPage(documentIndex - 1);

				RectF documentRect = new RectF(0, 0, Calculate.Points2Pixel(documentPageSize.getWidth(), documentDPI), Calculate.Points2Pixel(documentPageSize.getHeight(), documentDPI));

				if (!documentRect.contains(pictureRect.getPictureRect())) {
					pictureRectsIterator.remove();
				}
			}
		}

		// add new picture rects from workstepInfo
		if (workstepInfo != null) {
			flowCounter = (lastFlowCounter + 55) % 128;
			if (workstepInfo.mPicturesInfo != null) {
				flowCounter = (lastFlowCounter + 1) % 128;
				if (workstepInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
					for (counter = 0; counter < workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
							.size(); counter++) {
						PictureAnnotationConfiguration config = workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
								.get(counter);
						PictureRectangle pictureRect = null;
						Iterator<PictureRectangle> it = workstepDocument.mPictureRects.iterator();

						// search if the signorid is already feature in mRects
						while (it.hasNext()) {
							PictureRectangle item = it.next();
							// A matched picture rect always has its rect recomputed, with no
							// exception for post-sync actions. Positions are already lower-left
							// based.
							if (item.mId.equals(config.mId)) {
								pictureRect = item;


								// add new Picture docrect
								pictureRect.getPictureRect().setEmpty();

								int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRect.getPage(), pictureRect.getDocRefNumber());
								float dpi = workstepDocument.mBitmapRefVector.get(
										documentIndex - 1).getDPI();

								PointF pdfUpdatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
										config.mPositionX,
										config.mPositionY,
										config.mWidth,
										config.mHeight,
										workstepInfo.mPageSizes.get(documentIndex).getWidth(),
										workstepInfo.mPageSizes.get(documentIndex).getHeight(),
										PositionReferenceCorner.Lower_Left,
										PositionReferenceCorner.Lower_Left);
								float pixelInPoints = Calculate.Points2Pixel(config.mWidth, dpi);
								float pixelInPoints1 = Calculate.Points2Pixel(config.mHeight, dpi);
								pictureRect.setPictureRect(new RectF(pdfUpdatedPosition.x, pdfUpdatedPosition.y, pixelInPoints, pixelInPoints1));
								break;
							}
						}

						// add a new pic rect if none matched
						if (pictureRect == null) {
							pictureRect = new PictureRectangle();
							workstepDocument.mPictureRects.add(pictureRect);
						}
						pictureRect.mId = config.mId;
						pictureRect.mPDF_X = config.mPositionX;
						pictureRect.mPDF_Y = config.mPositionY;
						pictureRect.mPDF_Width = config.mWidth;
						pictureRect.mPDF_Height = config.mHeight;
						pictureRect.mMinResolution = config.mMinResolution;
						pictureRect.mMaxResolution = config.mMaxResolution;
						pictureRect.mDocRefNumber = config.mDocRefNumber;
						pictureRect.mPage = config.mPageNumber;
						pictureRect.setColorDepth(config.mColorDepth);
						pictureRect.mAddAsAttachment = config.mAddAsAttachment;

						// take the state from the workstep task if there is one
						Task t = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(pictureRect.mId);
						if (t != null) {
							pictureRect.mIsCompleted = t.isCompleted();
							config.mIsCompleted     = t.isCompleted();
							pictureRect.mIsEnabled   = t.mIsEnabled;
							pictureRect.mIsRequired  = t.mIsRequired;
						} else {
							// Without a task, a picture counts as completed only if its image name
							// is non-empty. It is always enabled and never required.
							boolean hasImage = false;
							if (config.mImageName != null) {
								flowCounter = (lastFlowCounter + 63) % 128;
								if (flowCounter % 2 == 0) {
									throw new NullPointerException();
								}
								hasImage = !config.mImageName.isEmpty();
							}
							pictureRect.mIsCompleted = hasImage;
							pictureRect.mIsEnabled  = true;
							pictureRect.mIsRequired = false;
						}
					}
				}
			}
		}

		// add new reading rects from workstepInfo
		if (workstepInfo.mReadingTaskInfo != null) {
			flowCounter = (lastFlowCounter + 97) % 128;
			Task readingTask = null;
			WorkstepTasks workstepTasks = null;
			try {
				// If the policy info cannot be read, workstepTasks stays null. readingTask then
				// stays null and every reading rect below ends up disabled and not required.
				workstepTasks = workstepInfo.mPolicyInfo.mWorkstepTasks;
				if (flowCounter % 2 == 0) {
					throw new ArithmeticException("/ by zero");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (counter = 0; counter < workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().size(); counter++) {
				ReadingTask readingTaskFromWorkstepInfo = (ReadingTask) workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().get(counter);

				if (workstepTasks != null) {
					readingTask = workstepTasks.getTaskById(readingTaskFromWorkstepInfo.getId());
				}
				ReadingTaskRectangle readingRect = null;

				Iterator<ReadingTaskRectangle> it = workstepDocument.mReadingRects.iterator();

				// search if the signorid is already feature in mRects
				while (it.hasNext()) {
					ReadingTaskRectangle item = it.next();
					// The position is computed from the mPDF_ values stored by the previous
					// update, since the values from this workstep information are only written
					// further below. It is converted from the task's reference corner to the upper
					// left corner.
					if (item.mId.equals(readingTaskFromWorkstepInfo.getId())) {
						readingRect = item;

						// reset DocRect before recomputing it
						readingRect.getDocRect().setEmpty();

						int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
								readingRect.getPage(), readingRect.getDocRefNumber());
						float dpi = workstepDocument.mBitmapRefVector.get(
								documentIndex - 1).getDPI();

						PointF pdfUpdatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
								readingRect.mPDF_X,
								readingRect.mPDF_Y,
								readingRect.mPDF_Width,
								readingRect.mPDF_Height,
								workstepInfo.mPageSizes.get(documentIndex).getWidth(),
								workstepInfo.mPageSizes.get(documentIndex).getHeight(),
								workstepInfo.mReadingTaskInfo.getPositionReferenceCorner(),
								PositionReferenceCorner.Upper_Left);
						float pixelInPoints = Calculate.Points2Pixel(readingRect.mPDF_Width, dpi);
						float pixelInPoints1 = Calculate.Points2Pixel(readingRect.mPDF_Height, dpi);
						readingRect.setDocRect(new RectF(pdfUpdatedPosition.x, pdfUpdatedPosition.y, pixelInPoints, pixelInPoints1));
						break;
					}
				}

				// add a new reading rect if none matched
				if (readingRect == null) {
					readingRect = new ReadingTaskRectangle();
					workstepDocument.mReadingRects.add(readingRect);
				}
				readingRect.mId = readingTaskFromWorkstepInfo.getId();

				readingRect.setPage(readingTaskFromWorkstepInfo.getPageNumber());
				readingRect.setDocRefNumber(readingTaskFromWorkstepInfo.getDocRefNumber());

				// select the rect if it is the reading rect currently selected in the document view
				if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
					// A rect is selected only if its id equals the reading rect currently selected
					// in the document view.
					readingRect.setSelected(readingRect.mId.equals(AppMembers.sDocumentView.mAktReadingRect.mId));
				} else {
					readingRect.setSelected(false);
				}

				// State is taken from the workstep task only while the workstep is not finished.
				// Otherwise the rect is disabled, not completed and not required.
				if (readingTask != null && !workstepDocument.isFinished()) {       // no state updates for finished or rejected worksteps
					flowCounter = (lastFlowCounter + 109) % 128;
					if (flowCounter % 2 == 0) {
						workstepDocument.isRejected();
						throw new ArithmeticException("/ by zero");
					}
					// The condition holds only when the workstep is not rejected: 90 % 30 is 0, so
					// a rejected workstep takes the else branch and its rect is disabled.
					if ((workstepDocument.isRejected() ? (90 %
							30) : 90) == 90) {          // no state updates for rejected worksteps
						readingRect.setIsCompleted(readingTask.isCompleted());
						readingRect.mIsEnabled = readingTask.mIsEnabled;
						readingRect.mRequired = readingTask.mIsRequired;
					} else {
						readingRect.setIsCompleted(false);
						readingRect.mIsEnabled = false;
						readingRect.mRequired = false;
					}
				} else {
					readingRect.setIsCompleted(false);
					readingRect.mIsEnabled = false;
					readingRect.mRequired = false;
				}

				// The new position is stored here and used for the doc rect on the next update.
				ReadingTaskPosition readingTaskPosition = readingTaskFromWorkstepInfo.getReadingTaskPosition();
				readingRect.mPDF_X = readingTaskPosition.positionX;
				readingRect.mPDF_Y = readingTaskPosition.positionY;
				readingRect.mPDF_Height = readingTaskPosition.mHeight;
				readingRect.mPDF_Width = readingTaskPosition.mWidth;
			}
		}

		// sanitize page index
		if (!(workstepDocument.mPageIndex >= 0)) {
			workstepDocument.mPageIndex = 0;
		}

		// sanitize document reference
		if (workstepDocument.mDocRefNumber <= 0)
			workstepDocument.mDocRefNumber = 1;

		// The resolution preference is parsed with Float.valueOf. A non-numeric stored value
		// throws NumberFormatException.
		workstepDocument.initializeViewParameters(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
				AppContext.mResources.getString(R.string.pref_default_gfx_resolution))), 0);
		// Only the document held in mWorkstepDocument hands its lists to the document view. The
		// view then works on the same list instances.
		if (workstepDocument == mWorkstepDocument) {
			if (AppMembers.sDocumentView != null) {
				AppMembers.sDocumentView.mRects = workstepDocument.mRects;
				AppMembers.sDocumentView.mPictureRects = workstepDocument.mPictureRects;
				AppMembers.sDocumentView.mTextAnnotations = workstepDocument.getTextAnnotations();
				AppMembers.sDocumentView.setPdfFormsGroups(workstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
				AppMembers.sDocumentView.mReadingRects = workstepDocument.mReadingRects;

				if (!AppMembers.sOnlySupportedSigTypes) {
					AppMembers.sDocumentView.setAllRectsIsEnableState(false);
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
				}
				AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
				AppMembers.sDocumentView.setBitmapRefVector(workstepDocument.mBitmapRefVector);

				int documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

				// An index at or past the end of the bitmap vector is clamped to the last
				// reference before the view is moved.
				if (AppMembers.sDocumentView.getCurrentItem() != documentIndex) {
					if (documentIndex >= workstepDocument.mBitmapRefVector.size()) {
						Object object = workstepDocument.mBitmapRefVector.size() - 1;
						SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex((Integer)object);
						workstepDocument.mPageIndex = docRefAndPageNumberForDocumentIndex.getValue();
						workstepDocument.mDocRefNumber = docRefAndPageNumberForDocumentIndex.getKey();
					}
					documentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

					AppMembers.sDocumentView.setAktBitmapIndex(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

					if (workstepDocument.mBitmapRefVector.get(documentIndex).isCached2Disk()) {
						flowCounter = (lastFlowCounter + 101) % 128;
						setWorkstepDocumentPageAsPageBitmap((flowCounter % 2) != 0);
					}
				}
			}
		}

		// restore attachment paths for this document
		if (workstepDocument.mWorkstepInfo.mAttachments != null) {
			Iterator<Attachment> attachmentIt = workstepDocument.mWorkstepInfo.mAttachments.iterator();
			Attachment itAttachment;

			// Each attachment's path is restored against this document.
			while (attachmentIt.hasNext()) {
				lastFlowCounter = (flowCounter + 53) % 128;
				itAttachment = attachmentIt.next();
				itAttachment.restorePath(workstepDocument);
			}
		}

		// Without a webservice result, no request data is set and nothing is saved.
		if (latestWsResult == null)
			return;

		workstepDocument.setWorkstepWebserviceRequestData(new WorkstepWebserviceRequestData());
		// Maps the last result to the call that produced it. Three results map to
		// CreateWorkstepAdobe_v1, and unlisted results map to GetWorkstepInformation_v2.
		switch (latestWsResult) {
		case WorkstepInformation_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
			break;
		case TypewriterAnnotations_v1Added:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
			break;
		case FreeHandAnnotations_v1Added:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
			break;
		case UndoneLastAction_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.UndoLastAction_v2;
			break;
		case FilledFormsGroup_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
			break;
		case AttachmentToWorkstepDocument_v1Added:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
			break;
		case SignedWorkstepDocument_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
			break;
		case RejectedWorkstep_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
			break;
		case FinishedWorkstep_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
			break;
		case DocumentToWorkstepDocument_v1Appended:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
			break;
		case ConfirmReadingResult_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.ConfirmReading_v2;
			break;
		case WorkstepDocumentCreatedFromTemplate:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
			break;
		case OfflineWorkstepsSynced:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
			break;
		case OriginalWorkstepConfiguration_v1:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
			break;
		case PdfLoadedAndWorkstepCreated:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.LoadPdfAndCreateWorkstep;
			break;
		case WorkstepAdobeCreated:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
			break;
		default:
			workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
		}

		// These two results save the document with true. Combined with the next block, a retrieved
		// WorkstepInformation_v1 result is saved twice.
		if ((latestWsResult == WebServiceResult.WorkstepInformation_v1)
				|| (latestWsResult == WebServiceResult.OfflineWorkstepsSynced))
			saveWorkstepDocument2File(workstepDocument, true);

		// Only retrieved documents that were not created from a template replace their old offline
		// files.
		if ((latestWsResult != WebServiceResult.WorkstepDocumentCreatedFromTemplate) && (setRetrievedFromWebservice)) {
			workstepDocument.removeOldOfflineFiles();
			saveWorkstepDocument2File(workstepDocument, false);
		}
	}

}
