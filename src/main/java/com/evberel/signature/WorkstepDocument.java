package com.evberel.signature;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.EnvelopeInformation;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.FinishAction;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.Vector;

/**
 * One workstep as held by the app: its saved offline states, page bitmaps, rectangles, annotations
 * and server information. Parcelling carries only a subset of these fields, while Java
 * serialization stores all non-transient fields plus the matrix values.
 */
public class WorkstepDocument implements Parcelable, Serializable
{
	// custom version number for WorkstepDocument
	private static final long serialVersionUID = 6930582699720139655L;

	public static final String STANDALONE_PDF_DIR = "PDFs";

	/**
	 * Offline filenames are this prefix plus the current time in milliseconds, for example
	 * "Workstep123456".
	 */
	public static final String OfflineFilenamePrefix = "Workstep";
	/**
	 * This suffix is appended to a whole state path, for example "ws1/Workstep123" becomes
	 * "ws1/Workstep123_thumbnail". For attachments it is inserted before the first dot instead.
	 */
	public static final String THUMBNAIL_INDICATOR = "_thumbnail";
	public static final String DIRECTORY_INDICATOR = "/";

	public boolean mImagesDownloadCompleted;
	
	/**
	 * Saved offline states of this workstep, oldest first. The last entry is the current state and
	 * is the only one removeOldOfflineFiles() keeps.
	 */
	public Stack<String> mOfflineFilenames;
	public int mPageIndex;
	public int mDocRefNumber;
	public String mWorkstepName;
	public String mLocalizedErrorMessage; // localized error message of this document
	public boolean mHasAnyImageDocIdLoaded;
	public boolean mHasNotBeenViewedAlready;
	public ArrayList<SignatureRectangle> mRects;
	public ArrayList<PictureRectangle> mPictureRects;
	public ArrayList<ReadingTaskRectangle> mReadingRects;
	private ArrayList<TextAnnotation> mTextAnnotations;
	
	/**
	 * Transient. Java serialization stores it as 9 float values in writeObject. It is not
	 * parcelled, so a parcelled document gets a new Matrix.
	 */
	public transient Matrix mMatrix;

	private String mWorkstepId;
	private String mWorkstepIdOnServer; // only relevant for template created documents
	private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;
	public File mTempFile;
	public String mURLpre;

	public PDFDocument mPDFDocument;
	public ArrayList<PDFDocument> mPDFDocuments;
	public Folder mFolder; // the folder this document belongs to
	public boolean mIsUploadedAndConverted;

	public boolean mGetAllImageDocIds;
	public volatile Vector<BitmapReference> mBitmapRefVector;
	public boolean mIsPortraitView;

	public WorkStepInformation mWorkstepInfo;
	
	public String mServerUsername;
	public String mServerPassword;
	public String mUseCredentialsOnlyInSessionId;

	public ClientLicenseInformation mClientLicenseInformation;

	public ErrorInfo mWorkstepErrorInfo;

	/**
	 * -1 marks "not set yet". initializeViewParameters() replaces the value only while it is
	 * negative.
	 */
	private float mDefaultDocumentDPI = -1.0f;

	public boolean mFinishActionsAlreadyCalled;

	private boolean mIsOnlyHelpDemoDocument;

	// this constructor must be called when a new document/workstep is
	// loaded/downloaded/signed from the server
	public WorkstepDocument(String workstepId)
	{
		// A new document starts at page index 0 of document reference 1, with an empty offline
		// state stack, so it counts as online.
		this.mMatrix = new Matrix();
		this.mImagesDownloadCompleted = false;
		this.mHasAnyImageDocIdLoaded = false;
		this.mGetAllImageDocIds = false;
		this.mIsUploadedAndConverted = false;
		this.mUseCredentialsOnlyInSessionId = null; // the best choice seems to be to set this to null by default!

		mIsPortraitView = true;

		mFinishActionsAlreadyCalled = false;

		this.mWorkstepId = workstepId;
		mWorkstepIdOnServer = null;
		mOfflineFilenames = new Stack<String>();
		mRects = new ArrayList<SignatureRectangle>();
		mPictureRects = new ArrayList<PictureRectangle>();
		mReadingRects = new ArrayList<ReadingTaskRectangle>();
		mTextAnnotations = new ArrayList<TextAnnotation>();

		mServerUsername = null;
		mServerPassword = null;
		mUseCredentialsOnlyInSessionId = null;
		mHasNotBeenViewedAlready = true;
		mDocRefNumber = 1;
		mIsOnlyHelpDemoDocument = false;

		mPDFDocuments = new ArrayList<PDFDocument>();
	}

	public ArrayList<TextAnnotation> getTextAnnotations()
	{
		return this.mTextAnnotations;
	}

	public void setTextAnnotations(ArrayList<TextAnnotation> textAnnotations)
	{
		this.mTextAnnotations = textAnnotations;
	}

	/***
	 * Get the WorkstepInformation object of the current WorkstepDocument.
	 * Server downloaded documents will have a WorkstepInformation object (contains task information, ...),
	 * locally opened documents usually not, so the access needs to be checked with the getWorkstepInfo,
	 * when the WorkstepInformation is working with it, to prevent NULL pointer exececptions!
	 * 
	 * @return valid object or null
	 **/
	public WorkStepInformation getWorkstepInfo()
	{
		return mWorkstepInfo;
	}

	public void setWorkstepInfo(WorkStepInformation workstepInfo)
	{
		this.mWorkstepInfo = workstepInfo;
	}

	public Stack<String> getOfflineFilenames()
	{
		return this.mOfflineFilenames;
	}

	public String getLastOfflineFileName()
	{
		// The stack must not be empty. On an empty stack get(-1) throws an
		// ArrayIndexOutOfBoundsException.
		return this.mOfflineFilenames.get((this.mOfflineFilenames.size() - 1));
	}

	public void setOfflineFilenames(Stack<String> offlineFilenames)
	{
		this.mOfflineFilenames = offlineFilenames;
	}

	public boolean isOffline()
	{
		// With zero or one saved state the document is online. Only a second entry on the stack
		// marks it as offline.
		if (this.mOfflineFilenames.size() <= 1)
			return false;

		return true;
	}

	public boolean isOnline()
	{
		return !isOffline();
	}

	public boolean isSyncable()
	{
		if(AppContext.isStandaloneApp())
		{
			return false;
		}
		
		if (isOffline())
			return true;

		// remove the invalid text annotations first
		Iterator<TextAnnotation> txtAnn = this.mTextAnnotations.iterator();
		// This method has a side effect: invalid text annotations are removed from
		// mTextAnnotations for good, not just skipped.
		TextAnnotation currentTextAnn = null;
		while(txtAnn.hasNext())
		{
			currentTextAnn = txtAnn.next();
			if(currentTextAnn != null && !currentTextAnn.mValid)
			{
				txtAnn.remove();
			}
		}

		/*
		 * Now the Array list mTextAnnotations doesn't contain the invalid text
		 * annotations any more and we can check if there are valid leftovers
		 * left in the AList
		 */

		if (mTextAnnotations != null && !mTextAnnotations.isEmpty())
			return true;

		return false;
	}

	public boolean isNotSyncable()
	{
		return !isSyncable();
	}

	/**
	 * isSynced() equals !isSyncable(), and isUnSynced() equals isSyncable(). A document counts as
	 * unsynced exactly when it is offline or still has valid text annotations.
	 */
	public boolean isSynced()
	{
		return !isUnSynced();
	}

	public boolean isUnSynced()
	{
		return !isNotSyncable();
	}

	/**
	 * Check if the document is neither a designer document nor a template created document.
	 * 
	 * @return true when adhoc document, false otherwise
	 */
	public boolean isAdhocDocument()
	{
		return !isDesignerDocument() && !isTemplateCreatedDocument();
	}

	/**
	 * mPDFDocument takes precedence. The list is only consulted when it is null.
	 */
	public PDFDocument getDocument()
	{
		if (this.mPDFDocument != null)
		{
			return this.mPDFDocument;
		}
		else if (this.mPDFDocuments != null && !this.mPDFDocuments.isEmpty())
		{
			return this.mPDFDocuments.get(0);
		}

		return null;
	}

	/**
	 * Check if the shown document is the designer document.<br>
	 * If this method is called for a template created document, it will always return false!<br>
	 * To ensure the actually opened designer document (MyDocument.pdf) was found, the name has to match and the document must not be a template created document!
	 * 
	 * @return true if the shown document is the designer document (MyDocument.pdf), otherwise return false
	 */
	public boolean isDesignerDocument()
	{
		final String docName = "MyDocument.pdf";
		// The name comparison ignores case. A template-created document never counts as a designer
		// document.
		return this.getDocument() != null && getDocument().getFileNameOnly().equalsIgnoreCase(docName) && !isTemplateCreatedDocument();
	}

	/**
	 * used to check if this WorkstepDocument is a document which was created via a local template
	 * @return true if this document is a document created from a local template (designer workflow)
	 */
	public boolean isTemplateCreatedDocument()
	{
		// Template-created documents are recognised only by this id prefix, which is
		// case-sensitive.
		return mWorkstepId != null && mWorkstepId.startsWith("template_");
	}

	/**
	 * Check if a document is a local template created document and we already know its workstepId on the server.<br>
	 * Server workstep id is stored in the field mWorkstepIdOnServer. The field mWorkstepId contains the local template created id.
	 * 
	 * @return true if this is a template created workstep and we already have a server reference
	 */
	public boolean isTemplateCreatedDocumentOnServer()
	{
		return isTemplateCreatedDocument() && mWorkstepIdOnServer != null;
	}

	/**
	 * Check if a document is a local template created document and its workstepId on the server is still unknown.
	 * 
	 * @return true if this is a template created workstep and mWorkstepIdOnServer is not set
	 */
	public boolean isTemplateCreatedDocumentNotYetSyncedWithServer()
	{
		return isTemplateCreatedDocument() && mWorkstepIdOnServer == null;
	}

	/**
	 * Ask the document if it has already been finished (server document which was processed)
	 * @return true if the server workstep has been finished, otherwise returns false
	 */
	public boolean isFinished()
	{
		return mWorkstepInfo != null && mWorkstepInfo.isWorkstepFinished();
	}

	/**
	 * Ask the document if it has been rejected
	 * @return true if the server workstep has been rejected, otherwise returns false
	 */
	public boolean isRejected()
	{
		return mWorkstepInfo != null && mWorkstepInfo.isWorkstepRejected();
	}

	/**
	 * Ask the document if it has already been finished or rejected
	 * @return true if the server workstep has been finished or rejected, otherwise returns false
	 */
	public boolean isFinishedOrRejected()
	{
		return isFinished() || isRejected();
	}

	/**
	 * Check for availability of the Task Tab Fragment.<br>
	 * The Task Tab Fragment is available when adhoc signatures are shown as tasks (standalone app),
	 * when there are workstep tasks, or when the policy allows to reject or finish the workstep.
	 * 
	 * @return true when the Task Tab Fragment is visible, otherwise false (Signature Tab Fragment is visible then!)
	 */
	public boolean isNavigationDrawerTaskTabFragmentAvailable()
	{
		// Without policy information and a task list the tab is unavailable, even in the
		// standalone app.
		if(mWorkstepInfo != null && mWorkstepInfo.mPolicyInfo != null && mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)
		{
			boolean hasTasksToSignHandle = AppContext.isStandaloneApp()
					// for adhoc signings (including designer documents) tasks are visible
					// (when inside the preferenes the corresponding checkboxes are checked)
					&& AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));

			// for workstep documents with tasks the task tab is visible
			hasTasksToSignHandle = hasTasksToSignHandle || !mWorkstepInfo.mPolicyInfo.mWorkstepTasks.isEmpty();

			// the task tab is always visible when the workstep policy allows "reject/finish workstep"
			hasTasksToSignHandle = hasTasksToSignHandle || mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep);
			hasTasksToSignHandle = hasTasksToSignHandle || mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep);
			return hasTasksToSignHandle;
		}
		
		return false;
	}

	public boolean isOnlyHelpDemoDocument()
	{
		return mIsOnlyHelpDemoDocument;
	}

	public void setIsOnlyHelpDemoDocument(boolean isOnlyHelpDemoDocument)
	{
		this.mIsOnlyHelpDemoDocument = isOnlyHelpDemoDocument;
	}

	/**
	 * @return ob Tasks auf einem Dokument verfügbar sind (im Standalone-Modus auch adhoc Signatur- und Bildrechtecke)
	 */
	public boolean hasTasksAvailable()
	{
		// Without workstep information no tasks are reported, even in standalone mode with adhoc
		// rectangles.
		if (mWorkstepInfo != null)
		{
			boolean hasAvailableTasks = mWorkstepInfo.hasTasksAvailable();

			// are we in standalone mode?
			if (AppContext.isStandaloneApp())
			{
				// are there SignatureRectangles inside the document?
				boolean hasAnySignRect = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks))
						&& this.mRects != null && checkRectsForAdhoc();

				boolean hasAnyPictureRect = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks))
						&& this.mPictureRects != null && checkPictureRectsForAdhoc();
				return hasAvailableTasks || hasAnySignRect || hasAnyPictureRect;
			}

			return hasAvailableTasks;
		}
		return false;
	}

	private boolean checkPictureRectsForAdhoc()
	{
		// check for adhoc PictureRectangles
		for (PictureRectangle pictureRect : mPictureRects)
		{
			if (pictureRect.isPictureAdhoc())
				return true;
		}
		return false;
	}

	private boolean checkRectsForAdhoc()
	{
		// check for adhoc SignatureRectangles
		for (SignatureRectangle rect : mRects)
		{
			if (rect.isSignatureAdhoc())
				return true;
		}
		return false;
	}

	public boolean hasRequiredTasksAvailable()
	{
		return (mWorkstepInfo != null && mWorkstepInfo.hasRequiredTasksAvailable());
	}

	/**
	 * Get the Workstep ID.<br><br>
	 * <b>Template Created Documents:</b> for a template created document this method returns the Workstep ID
	 * previously set with <b>setWorkstepIdOnServer</b>, or null if none was set.<br>
	 * Otherwise the Workstep ID (mWorkstepId) is returned.
	 * 
	 * @return The Workstep ID.
	 */
	public String getWorkstepIdOnServer()
	{
		// For a template-created document this returns null until setWorkstepIdOnServer() has been
		// called.
		if (!isTemplateCreatedDocument())
		{
			return mWorkstepId;
		}
		// return the serverside (template created document) workstepId
		return mWorkstepIdOnServer;
	}

	/**
	 * Get the (client) Workstep ID.<br><br>
	 * For server side downloaded documents use <b>getWorkstepIdOnServer</b>.<br>
	 * For Template Created Documents this method returns the client generated template documents id.
	 * 
	 * @return The Workstep ID (client).
	 */
	public String getWorkstepId()
	{
		return mWorkstepId;
	}

	/**
	 * Set the Workstep ID which was returned by the server when a template created document was opened on the server.<br>
	 * For template documents we still need the document id created by the client AND the document id returned by the server.
	 */
	public void setWorkstepIdOnServer(String workstepIdOnServer)
	{
		this.mWorkstepIdOnServer = workstepIdOnServer;
	}

	public ClientAction getClientAction()
	{
		if (mWorkstepInfo != null && mWorkstepInfo.mFinishAction != null && mWorkstepInfo.mFinishAction.mClientActions != null)
		{
			for (ClientAction ca : mWorkstepInfo.mFinishAction.mClientActions)
			{
				// The client action is matched by its client name, ignoring case. The first match
				// wins.
				if (ca.mClientName.equalsIgnoreCase("SIGNificant AndroidApp"))
				{
					return ca;
				}
			}
		}
		return null;
	}

	public float getDefaultDocumentDPI()
	{
		return mDefaultDocumentDPI;
	}

	public void setDefaultDocumentDPI(float defaultDPI)
	{
		this.mDefaultDocumentDPI = defaultDPI;
	}

	/**
	 * Gets the DPI value of a document image at an DocRef page index.
	 * If a BitmapReference is found at the DocRef page index, its DPI value is returned,
	 * otherwise mDefaultDocumentDPI is returned.
	 * 
	 * @param pageNr DocRef page index
	 * @return DPI of the BitmapReference at the page index, else mDefaultDocumentDPI
	 */
	public float getDPIofPage(int pageNr)
	{
		// An out-of-range index or a null entry falls back to the default DPI, which is -1 until
		// it is set.
		if (mBitmapRefVector != null && pageNr >= 0 && pageNr < mBitmapRefVector.size())
		{
			BitmapReference bitmapReference = mBitmapRefVector.get(pageNr);
			if (bitmapReference != null)
			{
				return bitmapReference.getDPI();
			}
			return mDefaultDocumentDPI;
		}
		return mDefaultDocumentDPI;
	}

	/**
	 * Gets the DPI value of the currently viewed page (see getDPIofPage).
	 * 
	 * @return DPI of the current page, else mDefaultDocumentDPI
	 */
	public float getCurrentDPI()
	{
		// mPageIndex counts pages within document reference mDocRefNumber, so it is first
		// converted into an overall document index.
		int pageNr = getDocumentIndexForPageIndexInDocReference(mPageIndex, mDocRefNumber);
		return getDPIofPage(pageNr);
	}

	public void initializeViewParameters(float documentDPI, int currentDocumentPageIndex)
	{
		// The page position is only set while mPageIndex is negative. A negative
		// currentDocumentPageIndex resets it to page 0 of document reference 1.
		if(mPageIndex < 0)
		{
			if (currentDocumentPageIndex >= 0)
			{
				SIGNificantDataPair<Integer,Integer> docRefDocPageNr = getDocRefAndPageNumberForDocumentIndex(currentDocumentPageIndex);
				mPageIndex = docRefDocPageNr.getValue();
				mDocRefNumber = docRefDocPageNr.getKey();
			}
			else
			{
				mPageIndex = 0;
				mDocRefNumber = 1;
			}
		}
		
		// The default DPI is taken only once: while it is still unset (negative) and the given
		// value is positive.
		if (mDefaultDocumentDPI < 0 && documentDPI > 0)
		{
			mDefaultDocumentDPI = documentDPI;
		}

		// An identity matrix is passed, so the form field rects are initialised independently of
		// the current zoom.
		this.updatePdfFormFieldsDocRect(new Matrix());
	}

	/**
	 * Prepare the filename for a processed PDF file.<br>
	 * This method reduces the possibilities for NULL pointer exceptions and adds the '.pdf' fileExtension when missing.
	 * 
	 * @param processedFilename the filename of the processed file. Can be NULL. Will be checked for valid characters!
	 * @return the processed filename (if NULL, take the one from the PDFDocument, TaskInfo object, Workstep id, ...), and
	 * a '.pdf' extension when missing, if result string is invalid return null
	 */
	public String prepareProcessedPdfFilename(String processedFilename)
	{
		// The fallbacks are tried in order: the document's processed filename, then "processed_"
		// plus the info document name, then the workstep name, then the workstep id. For example,
		// a workstep named "Contract" gives "processed_Contract.pdf".
		if((processedFilename == null || processedFilename.length() <= 0) && this.getDocument() != null)
		{
			processedFilename = (this.getDocument().getProcessedFilename());
		}
		
		if((processedFilename == null || processedFilename.length() <= 0) && mWorkstepInfo != null)
		{
			processedFilename = "processed_" + mWorkstepInfo.mDocumentName;
		}

		if((processedFilename == null || processedFilename.length() <= 0) && mWorkstepName != null)
		{
			processedFilename = "processed_" + mWorkstepName;
		}
		
		if((processedFilename == null || processedFilename.length() <= 0) && mWorkstepId != null)
		{
			processedFilename = "processed_" + mWorkstepId;
		}
		
		if(processedFilename != null && processedFilename.length() > 0)
		{
			// eliminate invalid characters first
			processedFilename = CheckString.replaceInvalidFilenameString(processedFilename);
			
			// The extension test ignores case, so "x.PDF" is kept without appending another
			// ".pdf".
			if(!processedFilename.toLowerCase(Locale.ENGLISH).endsWith(".pdf"))
			{
				// when the .pdf extension is missing, add it!
				processedFilename += ".pdf";
			}
			
			return processedFilename;
		}

		// check the last possible outcome: no filename available!
		return null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order here is a contract with the Parcel constructor, which reads the same fields
	 * in the same order. Any field added, removed or reordered must change both places together.
	 * The offline filename stack, the rectangle and annotation lists, the bitmap references,
	 * mWorkstepInfo, the request data and the matrix are not written, so they come back empty,
	 * null or as new defaults.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mWorkstepId);
		out.writeString(mURLpre);
		out.writeInt(mPageIndex);
		out.writeString(mLocalizedErrorMessage);
		out.writeString(mWorkstepName);
		out.writeString(mServerUsername);
		out.writeString(mServerPassword);
		out.writeString(mUseCredentialsOnlyInSessionId);
		out.writeString(mWorkstepIdOnServer);

		// The reader allocates an array of exactly 6 booleans and maps them by position. The
		// length and order of this array must stay equal to the array read in the Parcel
		// constructor.
		boolean[] boolArray = new boolean[] { this.mImagesDownloadCompleted, this.mHasAnyImageDocIdLoaded, this.mGetAllImageDocIds, this.mIsUploadedAndConverted, this.mFinishActionsAlreadyCalled, this.mIsPortraitView };
		out.writeBooleanArray(boolArray);

		// Only getDocument() goes into this slot, and the reader always stores it in mPDFDocument.
		// After a round trip mPDFDocument is therefore set even when the document was only held as
		// the first entry of mPDFDocuments, which is written again separately below.
		out.writeParcelable(this.getDocument(), flags);
		out.writeParcelable(this.mWorkstepErrorInfo, flags);

		out.writeFloat(this.mDefaultDocumentDPI);

		out.writeParcelable(mFolder, flags);

		// This second boolean array is paired with the 2-element array in the reader and must keep
		// the same length and order.
		boolean[] viewDetails = new boolean[] { this.mHasNotBeenViewedAlready, this.mIsOnlyHelpDemoDocument };
		out.writeBooleanArray(viewDetails);
		
		out.writeParcelable(mClientLicenseInformation, flags);
		
		out.writeInt(this.mDocRefNumber);
		
		out.writeTypedList(mPDFDocuments);
	}

	/**
	 * Returns null, not an empty list, for null or empty input. Every element must be a
	 * WorkstepDocument or the cast throws.
	 */
	public static ArrayList<WorkstepDocument> convertParcelableArrayArrayList2WorkstepDocumentArrayList(ArrayList<Parcelable> prepairedDocuments2Upload)
	{
		ArrayList<WorkstepDocument> preparedDocuments2UploadDrop = null;
		if (prepairedDocuments2Upload != null && prepairedDocuments2Upload.size() > 0)
		{
			preparedDocuments2UploadDrop = new ArrayList<WorkstepDocument>();
			for (Parcelable wsd : prepairedDocuments2Upload)
			{
				preparedDocuments2UploadDrop.add((WorkstepDocument) wsd);
			}
		}
		return preparedDocuments2UploadDrop;
	}

	public static final Parcelable.Creator<WorkstepDocument> CREATOR = new Parcelable.Creator<WorkstepDocument>() {
		public WorkstepDocument createFromParcel(Parcel in)
		{
			return new WorkstepDocument(in);
		}

		public WorkstepDocument[] newArray(int size)
		{
			return new WorkstepDocument[size];
		}
	};

	/**
	 * Every field that is not parcelled is set to a default or an empty collection before reading
	 * starts. The reads then follow writeToParcel step by step.
	 */
	public WorkstepDocument(Parcel in)
	{
		this.mDocRefNumber = 1;
		this.mMatrix = new Matrix();
		this.mImagesDownloadCompleted = false;
		this.mHasAnyImageDocIdLoaded = false;
		this.mGetAllImageDocIds = false;
		this.mIsUploadedAndConverted = false;
		this.mIsPortraitView = true;
		this.mFinishActionsAlreadyCalled = false;
		this.mIsOnlyHelpDemoDocument = false;

		SIGNificantLog.d("WorkstepDocument(Parcel in) parcelling started ...");
		this.mWorkstepId = in.readString();
		mURLpre = in.readString();
		mPageIndex = in.readInt();
		this.mLocalizedErrorMessage = in.readString();
		this.mWorkstepName = in.readString();
		mOfflineFilenames = new Stack<String>();
		mRects = new ArrayList<SignatureRectangle>();
		mPictureRects = new ArrayList<PictureRectangle>();
		mReadingRects = new ArrayList<ReadingTaskRectangle>();
		mTextAnnotations = new ArrayList<TextAnnotation>();

		mServerUsername = in.readString();
		mServerPassword = in.readString();
		mUseCredentialsOnlyInSessionId = in.readString();
		this.mWorkstepIdOnServer = in.readString();

		boolean[] boolArray = new boolean[6];
		in.readBooleanArray(boolArray);
		this.mImagesDownloadCompleted = boolArray[0];
		this.mHasAnyImageDocIdLoaded = boolArray[1];
		this.mGetAllImageDocIds = boolArray[2];
		this.mIsUploadedAndConverted = boolArray[3];
		this.mFinishActionsAlreadyCalled = boolArray[4];
		this.mIsPortraitView = boolArray[5];

		this.mPDFDocument = (PDFDocument) in.readParcelable(PDFDocument.class.getClassLoader());
		this.mWorkstepErrorInfo = (ErrorInfo) in.readParcelable(ErrorInfo.class.getClassLoader());

		this.mDefaultDocumentDPI = in.readFloat();

		// If the folder cannot be read, the document falls back to the inbox folder instead of
		// failing the whole unparcel.
		try
		{
			mFolder = (Folder) in.readParcelable(Folder.class.getClassLoader());
		}
		catch (Exception e)
		{
			mFolder = Folder.inboxFolder; // default folder
		}

		boolean[] viewDetails = new boolean[2];
		in.readBooleanArray(viewDetails);
		this.mHasNotBeenViewedAlready = viewDetails[0];
		this.mIsOnlyHelpDemoDocument = viewDetails[1];

		// reading the ClientLicenseInformation may fail; it is set to null then
		try
		{
			// Reading the license information also updates the shared LicenseCombinationHandler.
			// The server counts as licensed only for a non-null license that is licensed and not a
			// demo license. On failure the license is left null and the handler is not updated.
			this.mClientLicenseInformation = in.readParcelable(ClientLicenseInformation.class.getClassLoader());
			LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(this.mClientLicenseInformation != null && !this.mClientLicenseInformation.isDemoLicense() && this.mClientLicenseInformation.isLicensed());
		}
		catch (Exception e)
		{
			SIGNificantLog.w("WorkstepDocument from parcel -> ClientLicenseInformation failed!", e);
			this.mClientLicenseInformation = null;
		}

		SIGNificantLog.d("WorkstepDocument(Parcel in) parcelling done ...");
		
		// mDocRefNumber is written after the license information, so it is read only after that
		// block.
		this.mDocRefNumber = in.readInt();
		mPDFDocuments = new ArrayList<PDFDocument>();
		in.readTypedList(mPDFDocuments, PDFDocument.CREATOR);
	}

	/**
	 * The matrix is transient, so its 9 values are written as a float array after the default
	 * fields, followed by mDocRefNumber. readObject expects exactly this order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();

		// extract float values from mMatrix
		float matValues[] = new float[9];
		this.mMatrix.getValues(matValues);
		out.writeObject(matValues);
		
		out.writeInt(mDocRefNumber);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// the Matrix is transient, so it is initialized here from the saved float values
		if(mFolder == null)
			mFolder = Folder.inboxFolder;
		
		// A new Matrix is needed because transient fields are null after deserialization. The
		// folder is defaulted to the inbox just above.
		mMatrix = new Matrix();

		// read in float values to initialize mMatrix
		float[] matValues = (float[]) in.readObject();
		this.mMatrix.setValues(matValues);

		// If the trailing int cannot be read, the document reference defaults to 1, the same value
		// the constructors use.
		try
		{
			mDocRefNumber = in.readInt();
		}
		catch(Exception e)
		{
			mDocRefNumber = 1;
		}
		
		// A stream without the document list still yields a non-null, empty list, so callers of
		// getDocument() need no extra null check.
		if(mPDFDocuments == null)
		{
			mPDFDocuments = new ArrayList<PDFDocument>();
		}
	}

	public String getPath4Saving2Disk()
	{
		// Relative path of the newest state, laid out as workstepId/filename, for example
		// "ws1/Workstep123". Returns null when the stack is empty.
		return !this.mOfflineFilenames.isEmpty() ? (new File(mWorkstepId, this.mOfflineFilenames.get(this.mOfflineFilenames.size() - 1))).getPath() : null;
	}

	public String getPath4Saving2Disk(String thumbnail)
	{
		// The given name is used as-is inside the workstep directory. The stack only decides
		// whether a path is returned at all (null when the stack is empty).
		return !mOfflineFilenames.isEmpty() ? (new File(mWorkstepId, thumbnail)).getPath() : null;
	}

	public String getThumbnailPath4Saving2Disk()
	{
		String source_path = getPath4Saving2Disk();
		return source_path != null ? source_path + THUMBNAIL_INDICATOR : null;
	}

	public String getPath4Saving2Disk(int pageIndex)
	{
		// this method works only when pages are added to the mOfflineFilenames Stack! mOfflineFilenames.get(pageIndex) == null for some special cases!
		if (pageIndex < 0 || pageIndex >= mOfflineFilenames.size() || mOfflineFilenames.isEmpty() || mOfflineFilenames.get(pageIndex) == null)
		{
			SIGNificantLog.d("WorkstepDocument, getPath4Saving2Disk, mOfflineFilenames.get(" + pageIndex + ") war nicht ok!");
			return null;
		}

		return (new File(mWorkstepId, mOfflineFilenames.get(pageIndex))).getPath();
	}

	public String getThumbnailPath4Saving2Disk(int pageIndex)
	{
		String source_path = getPath4Saving2Disk(pageIndex);
		return source_path != null ? source_path + THUMBNAIL_INDICATOR : null;
	}

	public String generateNewOfflineFilename()
	{
		// push returns the new name, which becomes the newest state on top of the stack.
		return mOfflineFilenames.push(OfflineFilenamePrefix + Long.toString(System.currentTimeMillis()));
	}

	public void removeOldOfflineFiles()
	{
		// Example: the stack [A, B, C] deletes the files of A and B and shrinks to [C].
		if (this.mOfflineFilenames != null && this.mOfflineFilenames.size() > 1)
		{
			// number of offline files to remove, the last one is kept
			int index = this.mOfflineFilenames.size() - 1;
			Vector<String> vecStrings = new Vector<String>();

			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, lösche " + index + " alte Workstep Zustände!");
			// remove all offline files on disk but leave the last one
			for (int i = 0; i < index; i++)
			{
				removeFromDisk(i);
				vecStrings.add(this.mOfflineFilenames.get(i));
				SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, habe datei " + mOfflineFilenames.get(i) + " gelöscht!");
			}
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stack wird von " + this.mOfflineFilenames.size() + " elementen auf das letzte element reduziert!");
			// removeAll removes every entry equal to a collected name, not just the first
			// occurrence.
			this.mOfflineFilenames.removeAll(vecStrings);
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stackgröße jetzt: " + this.mOfflineFilenames.size());
		}
	}

	/**
	 * removes the first count saved offline files from the folder and the stack
	 * 
	 * @param count number of the oldest offline files to remove
	 */
	public void removeOldOfflineFiles(int count)
	{
		if (mOfflineFilenames.size() <= 1)
			return;

		// count must be less than the stack size, so at least one state survives. Example: with 4
		// entries and count 2, the 2 oldest are removed and 2 remain. A count at or above the size
		// does nothing.
		if (count < mOfflineFilenames.size())
		{
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, lösche " + count + " alte Workstep Zustände!");
			Vector<String> vecStrings = new Vector<String>();
			for (int i = 0; i < count; i++)
			{
				removeFromDisk(i);
				vecStrings.add(mOfflineFilenames.get(i));
				SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, habe datei " + mOfflineFilenames.get(i) + " gelöscht!");
			}

			// jetzt müssen wir die files aus dem stack entfernen
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stack wird von " + mOfflineFilenames.size() + " elementen auf " + (mOfflineFilenames.size() - count) + " elemente reduziert!");
			mOfflineFilenames.removeAll(vecStrings);
			SIGNificantLog.d("WorkstepDocument, removeOldOfflineFiles, stackgröße jetzt: " + mOfflineFilenames.size());
		}
	}

	/**
	 * Deletes the newest state file. If that file is missing, nothing else is touched: neither the
	 * images nor the attachment files are removed.
	 */
	public void removeFromDisk()
	{
		File absoluteFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk());
		if (absoluteFile != null && absoluteFile.exists())
		{
			absoluteFile.delete();
		}
		else
		{
			return;
		}

		// delete the image files belonging to this offline file
		deleteMatchingFiles(new File(absoluteFile.getParent()), absoluteFile.getName(), true, false);

		// delete an attachment file and its thumbnail
		File dir = new File(absoluteFile.getParent());

		if (mWorkstepWebserviceRequestData == null)
		{
			return;
		}

		WebServiceCall webServiceCall = mWorkstepWebserviceRequestData.mWebServiceCall;
		// The attachment thumbnail name is built by inserting the suffix before the first dot. For
		// example "scan.jpg" becomes "scan_thumbnail.jpg", "a.b.jpg" becomes "a_thumbnail.b.jpg",
		// and a name without a dot, such as "scan", becomes "scan_thumbnail".
		if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4 || webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)
		{
			File currentFile = new File(dir, mWorkstepWebserviceRequestData.mAttachmentFilename);
			if (currentFile.exists())
			{
				currentFile.delete();
			}

			// delete thumbnail file
			currentFile = new File(dir,
					mWorkstepWebserviceRequestData.mAttachmentFilename.contains(".")
					? mWorkstepWebserviceRequestData.mAttachmentFilename
					.substring(0, mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf("."))
					+ THUMBNAIL_INDICATOR + mWorkstepWebserviceRequestData.mAttachmentFilename.substring(mWorkstepWebserviceRequestData.mAttachmentFilename.indexOf("."))
					: mWorkstepWebserviceRequestData.mAttachmentFilename + THUMBNAIL_INDICATOR);

			if (currentFile.exists())
			{
				currentFile.delete();
			}
		}
	}

	public void forceAllDocIds2Load()
	{
		// setting all velues to true.
		setAllImageDocIds2Load(true);
	}

	public void setAllImageDocIds2Load(boolean value)
	{
		if (mBitmapRefVector != null)
		{
			for (BitmapReference bitmap : mBitmapRefVector)
			{
				bitmap.setForceReload(value);
			}
		}
	}

	public boolean isAnyImageDocIdForceReload()
	{
		if (mBitmapRefVector != null)
		{
			for (BitmapReference bitmap : mBitmapRefVector)
			{
				if (bitmap.isForceReload())
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns false when there are no bitmap references, but true for an empty vector.
	 */
	public boolean hasAllDocIdsLoaded()
	{
		if (mBitmapRefVector != null)
		{
			for (BitmapReference bitmap : mBitmapRefVector)
			{
				if (!bitmap.hasValidDocId())
				{
					// if at least one docId is invalid
					return false;
				}
			}
			// all docIds found valid
			return true;
		}
		return false;
	}

	/**
	 * check if all imagedocIds of downloaded images are already saved as bitmaps on the disk
	 * 
	 * @return Returns true if all imagedocIds of downloaded images are already saved on the disk
	 */
	public boolean allPageImagesDownloaded()
	{
		// mBitmapRefVector must be non-null here, because size() is called directly on it.
		return (pageImagesDownloaded() == mBitmapRefVector.size());
	}

	/**
	 * count the page images which are already saved as bitmaps on the disk
	 * 
	 * @return Returns the number of page images already saved on the disk
	 */
	public int pageImagesDownloaded()
	{
		int result = 0;
		if (mBitmapRefVector == null)
			return result;

		// Once the download is marked complete, every page counts as downloaded without checking
		// the cache flags.
		if (mImagesDownloadCompleted)
		{
			result = mBitmapRefVector.size();
		}
		else
		{
			for (BitmapReference bitmap : mBitmapRefVector)
			{
				if (bitmap.isCached2Disk())
				{
					result++;
				}
			}
		}
		return result;
	}

	public void setDefaultDPIinBitmapRefsWithoutDPI()
	{
		setDPIinBitmapRefsWithoutDPI(mDefaultDocumentDPI);
	}

	public void setDPIinBitmapRefsWithoutDPI(float dpi)
	{
		if (mBitmapRefVector != null)
		{
			for (BitmapReference bitmap : mBitmapRefVector)
			{
				// A DPI below 1 counts as missing, so 0 and -1 are both replaced. If the default
				// is still unset, this writes -1.
				if (bitmap.getDPI() < 1)
				{
					bitmap.setDPI(dpi);
				}
			}
		}
	}

	boolean isPathCachedInReferences(String path)
	{
		if(path == null)
			return false;

		if (mBitmapRefVector != null)
		{
			for (BitmapReference bitmap : mBitmapRefVector)
			{
				if( bitmap != null && bitmap.getPath2File() != null && bitmap.getPath2File().equalsIgnoreCase(path))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void invalidateBitmapReferences(int idx)
	{
		if (idx < 0 || idx >= mOfflineFilenames.size() || mOfflineFilenames.isEmpty() || mOfflineFilenames.get(idx) == null)
			return;

		// This passes delete as false, so the image files stay on disk and only the bitmap
		// references to them are reset.
		File absoluteFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(idx));
		File dir = new File(absoluteFile.getParent());
		deleteMatchingFiles(dir, absoluteFile.getName(), false, true);
	}

	/**
	 * Lists dir once per GfxFormats value and matches files whose name starts with the given name
	 * and ends with that format string; the match is case-sensitive. With delete set, a matching
	 * file is deleted only if no BitmapReference points at it. With cleanBitmapReferences set,
	 * mBitmapRefVector must be non-null.
	 */
	private void deleteMatchingFiles(File dir, final String name, final boolean delete, boolean cleanBitmapReferences)
	{
		ArrayList<String> extensions2Delete = new ArrayList<String>();

		for (GfxFormats suffix : GfxFormats.values())
		{
			extensions2Delete.add(suffix.toString());
		}

		for (final String extension : extensions2Delete)
		{
			File[] toDelete = dir.listFiles(new FileFilter() {

				// remember the current file name for logging
				String currentName;
				
				public boolean accept(File file)
				{
					currentName = file.getName();
					SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, löschfilter, aktueller dateiname: " + this.currentName + ", workstepname: " + name + ", extension: " + extension);
					boolean result = false;
					if (file.isFile() && file.getName().startsWith(name) && file.getName().endsWith(extension))
					{
						SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, nehme datei " + file + " in die löschliste auf!");
						result = true;
					}
					else
					{
						SIGNificantLog.d("WorkstepDocument, removeFromDisk mit pos, nehme datei " + file + " NICHT in die löschliste auf!");
					}
					return result;
				}
			});

			if (toDelete != null)
			{
				for (int i = 0; i < toDelete.length; i++)
				{
					if (delete && !isPathCachedInReferences(toDelete[i].getAbsolutePath()))
					{
						toDelete[i].delete();
					}
					
					// The references to a matched file are detached: the cache flag is cleared and
					// both paths are nulled, so the page is treated as not cached.
					if(cleanBitmapReferences)
					{
						for (BitmapReference bitmap : mBitmapRefVector)
						{
							if( bitmap != null && bitmap.getPath2File() != null && bitmap.getPath2File().equalsIgnoreCase(toDelete[i].getAbsolutePath()))
							{
								bitmap.setCached2Disk(false);
								bitmap.setPath2File(null);
								bitmap.setPath2Thumbnail(null);
							}
						}
					}
				}				
			}
		}
	}

	/**
	 * Removes the offline file at the given index and its image files from the disk.
	 */
	public void removeFromDisk(int idx)
	{
		// The early return below means image files are removed only together with an existing
		// state file. Without it, a null workstepFile would also be dereferenced by getParent().
		if (idx < 0 || idx >= mOfflineFilenames.size() || mOfflineFilenames.isEmpty() || mOfflineFilenames.get(idx) == null)
			return;

		File workstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(getPath4Saving2Disk(idx));
		if (workstepFile != null && workstepFile.exists())
		{
			workstepFile.delete();
		}
		else
		{
			// DO NOT REMOVE THIS RETURN STATEMENT!
			return;
		}

		// delete the image files belonging to this offline file
		deleteMatchingFiles(new File(workstepFile.getParent()), workstepFile.getName(), true, false);
	}

	/**
	 * isOptRequest also drops the stored request data. tryDeleteOfflineFiles keeps only the newest
	 * offline state.
	 */
	public void reset(boolean isOptRequest, boolean tryDeleteOfflineFiles)
	{
		this.mLocalizedErrorMessage = null;

		if (isOptRequest)
		{
			mWorkstepWebserviceRequestData = null;
		}

		mWorkstepErrorInfo = null;
		mTempFile = null;

		if (tryDeleteOfflineFiles)
		{
			removeOldOfflineFiles();
		}
	}

	/**
	 * updates for all formfieldscollections of the workstepdocument all the docrects
	 * @param currentMatrix the matrix from the imageviewer component
	 */
	public void updatePdfFormFieldsDocRect(Matrix currentMatrix)
	{
		// Each field's rect is computed only once: fields that already have a non-empty rect, and
		// pages with a non-positive height or DPI, are skipped. mWorkstepInfo.mPdfForms must be
		// non-null.
		if(mWorkstepInfo == null || mWorkstepInfo.mPdfForms.getPdfFormsGroups() == null || mWorkstepInfo.mPageSizes == null ||
				mBitmapRefVector == null || mBitmapRefVector.isEmpty())
			return;
		
		for(PdfFormsGroup formGroup : mWorkstepInfo.mPdfForms.getPdfFormsGroups())
		{
			for(PdfFormField field : formGroup.getFormFields())
			{
				int docIndex = this.getDocumentIndexForPageIndexInDocReference(field.getPositionPage(), field.getDocRefNumber());
				float pageHeight = mWorkstepInfo.mPageSizes.get(docIndex).getHeight();
				BitmapReference bmpRef = mBitmapRefVector.get(docIndex - 1);
				float pageDPI = bmpRef.getDPI();
				// A missing height or DPI leaves the field's rect empty, so a later call can still
				// initialise it.
				if(pageHeight <= 0 || pageDPI <= 0)
					continue;
				
				if(!field.getDocRect().isEmpty())
					continue;

				field.initDocRect(pageHeight, pageDPI, TouchImageView.getScaleFromMatrix(currentMatrix));
			}
		}
	}

	public void removeAdhocSignRects()
	{
		if(mRects != null)
		{
			// remove all adhoc SignatureRectangles from the current ArrayList
			ArrayList<SignatureRectangle> adhocRectsToRemove = new ArrayList<SignatureRectangle>();
			for(SignatureRectangle currentSignatureRectangle : mRects)
			{
				if(currentSignatureRectangle.isSignatureAdhoc())
				{
					adhocRectsToRemove.add(currentSignatureRectangle);
				}
			}
			// Matches are collected first and removed afterwards, so the list is never modified
			// while it is being iterated.
			this.mRects.removeAll(adhocRectsToRemove);
		}
	}

	public void removeAdhocPictureRects()
	{
		if(mPictureRects != null)
		{
			// remove all adhoc PictureRectangles from the current ArrayList
			ArrayList<PictureRectangle> adhocRectsToRemove = new ArrayList<PictureRectangle>();
			for(PictureRectangle currentPictureRectangle : mPictureRects)
			{
				if(currentPictureRectangle.isPictureAdhoc())
				{
					adhocRectsToRemove.add(currentPictureRectangle);
				}
			}
			this.mPictureRects.removeAll(adhocRectsToRemove);
		}
	}

	/***
	 * Extract and return the uncompleted adhoc SignatureRectangles.
	 * 
	 * @return ArrayList<SignatureRectangle>
	 */
	public ArrayList<SignatureRectangle> getUnsignedAdhocSignRects()
	{
		ArrayList<SignatureRectangle> unsignedAdhocSignRects = new ArrayList<SignatureRectangle>(); 
		if(this.mRects != null)
		{
			for(SignatureRectangle rec : mRects)
			{
				// we need all adhoc signature rectangles which are not completed yet
				if(rec.isSignatureAdhoc() && !rec.mIsCompleted)
				{
					// create a copy of the SignatureRectangle object, but with a new id
					SignatureRectangle clonedSignatureRectangle = rec.clone();
					// Each copy gets a fresh UUID, so its id never collides with the original
					// rectangle that stays in mRects.
					clonedSignatureRectangle.mId = UUID.randomUUID().toString();
					unsignedAdhocSignRects.add(clonedSignatureRectangle);
				}
			}
		}
		
		return unsignedAdhocSignRects;
	}

	/***
	 * Extract and return the uncompleted adhoc PictureRectangles.
	 * 
	 * @return ArrayList<PictureRectangle>
	 */
	public ArrayList<PictureRectangle> getUncompletedAdhocPictureRects()
	{
		ArrayList<PictureRectangle> uncompletedAdhocPictureRects = new ArrayList<PictureRectangle>(); 
		if(this.mPictureRects != null)
		{
			for(PictureRectangle rec : mPictureRects)
			{
				// we need all adhoc picture rectangles which are not completed yet
				if(rec.isPictureAdhoc() && !rec.mIsCompleted)
				{
					// create a copy of the PictureRectangle object, but with a new id
					PictureRectangle clonedPictureRectangle = rec.clone();
					clonedPictureRectangle.mId = UUID.randomUUID().toString();
					uncompletedAdhocPictureRects.add(clonedPictureRectangle);
				}
			}
		}
		
		return uncompletedAdhocPictureRects;
	}

	public void updatePdfElementListsFromAppMembers()
	{
		// update the lists of the document view with the ones of this document
		if (AppMembers.sDocumentView != null)
		{
			// The document view receives this document's own list instances, not lists built here.
			AppMembers.sDocumentView.setSignatureRectangles(this.mRects);
			AppMembers.sDocumentView.setPictureRectangles(this.mPictureRects);
			AppMembers.sDocumentView.setTextAnnotations(this.mTextAnnotations);
			AppMembers.sDocumentView.setReadingTaskRectangles(this.mReadingRects);
			AppMembers.sDocumentView.setBitmapRefVector(this.mBitmapRefVector);

			if (mWorkstepInfo != null)
			{
				AppMembers.sDocumentView.setPdfFormsGroups(mWorkstepInfo.mPdfForms.getPdfFormsGroups());
			}
		}
	}

	/**
	 * Transient, so after deserialization the list is null and is rebuilt on demand by
	 * getThumbnailList().
	 */
	private transient ArrayList<Thumbnail> thumbnails;

	/**
	 * Keeps thumbnails aligned index by index with mBitmapRefVector. A thumbnail is reused while
	 * its path equals the reference's thumbnail path and replaced otherwise. A null or empty
	 * vector leaves the list untouched.
	 */
	public ArrayList<Thumbnail> getThumbnailList()
	{
		if (thumbnails == null)
		{
			thumbnails = new ArrayList<Thumbnail>();
		}

		// Trailing thumbnails are dropped first. Example: 5 thumbnails and 3 references remove the
		// entries at indices 4 and 3.
		if (mBitmapRefVector != null && !mBitmapRefVector.isEmpty())
		{
			// remove the unused thumbnails from the ArrayList
			// as long as its size exceeds the size of the mBitmapRefVector
			for(int i = thumbnails.size() ; i > mBitmapRefVector.size(); i--)
			{
				thumbnails.remove(i-1);
			}

			Thumbnail currentThumbnail;
			boolean addedCurrentThumbnail;
			boolean updatedCurrentThumbnail;
			if (mBitmapRefVector != null)
			{
				for (int idx = 0; idx < mBitmapRefVector.size(); idx++)
				{
					BitmapReference ref = mBitmapRefVector.get(idx);

					currentThumbnail = null;
					addedCurrentThumbnail = false;
					updatedCurrentThumbnail = false;
					// An index past the end of the list makes get() throw, and that is how a
					// missing thumbnail gets appended.
					try
					{
						currentThumbnail = thumbnails.get(idx);
					}
					catch (Exception e)
					{
						thumbnails.add(new Thumbnail(ref));
						addedCurrentThumbnail = true;
					}

					if (!addedCurrentThumbnail && ref != null && (currentThumbnail == null || currentThumbnail.getPath() == null || !currentThumbnail.getPath().equals(ref.getPath2Thumbnail())))
					{
						// there are new/updated thumbnail files -> handle them now!
						thumbnails.set(idx, new Thumbnail(ref));
						updatedCurrentThumbnail = true;
					}
					
					// Only a change to the first thumbnail refreshes the navigation drawer.
					// AppContext.mCurrentActivity must be non-null for this.
					if(idx == 0 && (addedCurrentThumbnail || updatedCurrentThumbnail))
					{
						AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run()
							{
								// refresh the navigation drawer with the changed first thumbnail
								if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
									NavigationDrawerHandler.sharedInstance().mNavigationDrawer.update();
							}
						});
					}
				}
			}
		}
		
		return thumbnails;
	}

	public BitmapDrawable getFirstThumbnailBitmap()
	{
		if (thumbnails != null && !thumbnails.isEmpty())
		{
			return thumbnails.get(0).getThumbnail();
		}
		else if (mBitmapRefVector != null && mBitmapRefVector.size() > 0)
		{
			Thumbnail thumb = new Thumbnail(mBitmapRefVector.get(0));
			// The first page's thumbnail is cached in the list only when its image is already on
			// disk. Otherwise it is rebuilt on the next call.
			if (mBitmapRefVector.get(0).isCached2Disk())
			{
				if (thumbnails == null)
				{
					thumbnails = new ArrayList<Thumbnail>();
				}
				thumbnails.add(thumb);
			}
			return thumb.getThumbnail();
		}

		// nothing available
		return null;
	}

	// liefert null wenn kein Thumbnail verfügbar ist
	public BitmapDrawable getThumbnailForIndex(int index)
	{
		// The index is clamped to the page range. For example, -2 becomes 0, and 7 becomes 2 when
		// there are 3 pages. Thumbnails created here are deliberately not added to the list.
		if (index < 0)
		{
			index = 0;
		}

		if (mBitmapRefVector != null && index >= mBitmapRefVector.size())
		{
			index = mBitmapRefVector.size() - 1;
		}

		if (thumbnails != null && index < thumbnails.size())
		{
			return thumbnails.get(index).getThumbnail();
		}
		else if (mBitmapRefVector != null && mBitmapRefVector.size() > 0)
		{
			// nicht in die Liste aufnehmen!
			Thumbnail thumb = new Thumbnail(mBitmapRefVector.get(index));
			return thumb.getThumbnail();
		}

		// nothing available
		return null;
	}

	public int getPageNumbers()
	{
		if (mBitmapRefVector == null)
			return 0;
		
		return mBitmapRefVector.size();
	}

	public boolean hasEnvelopes()
	{
		return mWorkstepInfo != null && mWorkstepInfo.hasEnvelopes();
	}
	
	public int getEnvelopeCount()
	{
		if(mWorkstepInfo != null)
		{
			return mWorkstepInfo.getEnvelopeCount(); 
		}
		
		// Without workstep information the document counts as a single envelope.
		return 1;
	}
	
	public ArrayList<Integer> getEnvelopePageCounts()
	{
		ArrayList<Integer> envPages = null;
		if(mWorkstepInfo != null && mWorkstepInfo.mEnvelopeInformation != null)
		{
			envPages = mWorkstepInfo.mEnvelopeInformation.getEnvelopePageCounts();
		}
		else
		{
			envPages = new ArrayList<Integer>();
		}
		
		// Without envelope page counts, all pages form a single envelope. For example, 7 pages
		// give [7].
		if(envPages.isEmpty() && mBitmapRefVector != null)
		{
			envPages.add(mBitmapRefVector.size());
		}
		
		return envPages;
	}

	public int getDocumentIndexForPageIndexInDocReference(int pdfPageIndex, int docRefNumber)
	{
		if(mWorkstepInfo != null)
		{
			return mWorkstepInfo.getDocumentIndexForPageIndexInDocReference(pdfPageIndex, docRefNumber);
		}
		
		// Without workstep information the page index is used directly as the document index.
		return pdfPageIndex;
	}

	public SIGNificantDataPair<Integer, Integer> getDocRefAndPageNumberForDocumentIndex(int docIndex)
	{
		if(mWorkstepInfo != null)
		{
			return mWorkstepInfo.getDocRefAndPageNumberForDocumentIndex(docIndex);
		}
		
		// Without workstep information everything is treated as document reference 1, with the
		// page number equal to the document index.
		return new SIGNificantDataPair<Integer, Integer>(1, docIndex);
	}

	public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData()
	{
		return this.mWorkstepWebserviceRequestData;
	}
	
	/**
	 * The old instance's image is only replaced when a different instance is set. Setting the same
	 * instance again leaves it untouched.
	 */
	public void setWorkstepWebserviceRequestData(WorkstepWebserviceRequestData data)
	{
		// when another instance is set, replace the signature image of the old instance with a copy
		if (mWorkstepWebserviceRequestData != null && mWorkstepWebserviceRequestData.mSignatureConfig != null && mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage != null)
		{
			if(mWorkstepWebserviceRequestData != data)
			{
				mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage = Bitmaps.dumpBitmap(mWorkstepWebserviceRequestData.mSignatureConfig.mSignatureImage);
			}
		}
		
		mWorkstepWebserviceRequestData = data;
	}
	
	public String getEnvelopeName(int docIndex)
	{
		if(hasEnvelopes())
		{
			// The index is clamped to the envelope range. For example, -1 becomes 0, and 5 becomes
			// 2 when there are 3 envelopes.
			if(docIndex < 0)
			{
				docIndex = 0;
			}
			
			if(docIndex >= getEnvelopeCount())
			{
				docIndex = getEnvelopeCount() - 1;
			}
			
			EnvelopeInformation currentEnvelopeInfo = mWorkstepInfo.mEnvelopeInformation;
			EnvelopeDocumentInformation currentEnvelopeDocument = currentEnvelopeInfo.get(docIndex);
			return currentEnvelopeDocument.getDocumentName();
		}
		return mWorkstepName;
	}

	public ArrayList<String> getEnvelopeNames()
	{
		ArrayList<String> envelopeNames = new ArrayList<String>();
		if(hasEnvelopes())
		{
			EnvelopeInformation envInfo = mWorkstepInfo.mEnvelopeInformation;
			Iterator<EnvelopeDocumentInformation> elem = envInfo.iterator();
			EnvelopeDocumentInformation currentElement = null;
			while(elem.hasNext())
			{
				currentElement = elem.next();
				envelopeNames.add(currentElement.getDocumentName());
			}
		}
		else
		{
			envelopeNames.add(mWorkstepName);
		}
		
		return envelopeNames;
	}

	public String getServerForTransactionInformation()
	{
		String serverURL = mURLpre;
		// mURLpre takes precedence. Only when it is null or empty is AppMembers.sWebService used,
		// and it must be non-null then.
		if(serverURL == null || serverURL.isEmpty())
		{
			// fall back to the server of the web service
			serverURL = AppMembers.sWebService.getServer();
		}
		if(serverURL != null && !serverURL.isEmpty())
		{
			return UrlUtils.getServerFromURL(serverURL);
		}
		
		// An empty string, never null, signals that no server is known.
		return "";
	}
}
