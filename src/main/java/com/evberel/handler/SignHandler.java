/*
 * Works on static state shared with the document view: AppMembers.sDocumentView supplies the
 * selected field (mAktRect), and the capture's field and bio flag are held in static fields
 * between startCaptureSignature and the activity result. Each of the three sign paths (capture,
 * TAN, remote) goes through createSignature, which turns the field's page-pixel rectangle into
 * points with the page DPI, and then createRequestData, which wraps it as one
 * SignWorkstepDocument_v2 request. The capture result then either signs online or stores offline.
 * Offline storage draws the image into the page PNG with the same DPI, marks field and Sig
 * completed and reports SignedWorkstepDocument_v1 as a server answer would.
 */
package com.evberel.handler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SigType;
import com.evberel.enums.TransactionModeType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.AbstractNamirialSigningActivity;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareDummyWebServiceConnectionTask;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.workstepcontroller.signature.SigFieldPosition;
import com.evberel.workstepcontroller.signature.SignatureConfig;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Signing of a signature field (SignatureRectangle) of the shown workstep.
 *
 * captureSignature starts CaptureSignature (request code 1) for the selected field, after the
 * checks the field's parameters ask for: a transaction-code (TAN) field sends the code instead and
 * is signed from the TransactionCodeDialog; a remote-signature field and a field with immediate
 * signing or bio verification first check the server connection and sync the workstep, and
 * Action2CallAfterSyncHandler then calls captureSignature(true).
 * DocumentImage.onActivityResult hands the captured signature to
 * handleOnActivityResultCaptureSignature, which builds the Signature and sends it with
 * SignWorkstepDocument_v2, or stores it offline for the next sync (offlineSign), like the other
 * handlers do with their changes.
 */
public class SignHandler
{
	/**
	 * The current activity tells results apart only by this number, so it must differ from its
	 * other request codes.
	 */
	public static final int REQUEST_CODE_CAPTURE_SIGNATURE = 1;

	// the field handed to CaptureSignature, and whether the capture runs with bio verification
	private static SignatureRectangle sRectInCapture;
	/**
	 * Set together with sRectInCapture in startCaptureSignature. The result handler trusts it only
	 * when the returned field is that same object, then resets both, so the flag can't carry over
	 * to another field's capture.
	 */
	private static boolean sBioVerificationInCapture;

	// signatures of the standalone app, written into the flattened copy of the document
	private static final ArrayList<PictureRectangle> sStandaloneSignatures = new ArrayList<PictureRectangle>();

	/**
	 * Sign menu item: the next tap on a page places a new (adhoc) signature field there, which is
	 * signed by tapping it.
	 */
	public static void prepareCaptureSignature()
	{
		// A loaded workstep and a shown page (index 0 or more) are required. Otherwise the flag
		// stays off and a tap places nothing.
		if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (AppMembers.sDocumentView != null)
				&& (AppMembers.sDocumentView.getCurrentItem() >= 0))
		{
			AppMembers.sDocumentView.mCreateNewAktRect = true;
		}
	}

	public static void captureSignature()
	{
		// Entry point for the menu and the task list. It runs all the pre-capture checks,
		// including any sync or connection check they call for.
		captureSignature(false);
	}

	/**
	 * Signs the selected signature field. afterSync is true when the call comes after the sync
	 * that an immediate, bio verification or remote signature needs; the capture (or the remote
	 * signature screens) then start at once.
	 */
	public static void captureSignature(boolean afterSync)
	{
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		if (workstepDocument == null || AppMembers.sDocumentView == null)
		{
			return;
		}

		SignatureRectangle rect = AppMembers.sDocumentView.mAktRect;
		// getEmptyRect is the view's placeholder for no selection. A field without an id can't be
		// matched to a Sig, nor found again by findRect after the capture, so both count as no
		// field.
		if (rect == null || rect == AppMembers.sDocumentView.getEmptyRect() || rect.mId == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NOSIGNRECTS);
			return;
		}
		// offlineSign sets mIsCompleted, so a field already signed offline is refused here as
		// well.
		if (rect.mIsCompleted)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFALREADYSIGNED);
			return;
		}
		// A disabled field is ignored without a message. taskClicked likewise only starts signing
		// for enabled tasks.
		if (!rect.mIsEnabled)
		{
			return;
		}

		Sig sig = findSig(workstepDocument, rect.mId);
		// Parameters come from the workstep's Sig when it exists and has a bundle. An adhoc field,
		// which has no Sig, falls back to its own bundle. With no bundle at all, transactionMode
		// stays null and the field takes the plain capture path.
		Bundle params = (sig != null && sig.mParamsBundle != null) ? sig.mParamsBundle : rect.mParamsBundle;
		TransactionModeType transactionMode = params != null ? SignatureParams.getTransactionModeType(params) : null;
		// The sync and connection checks further down apply only to the client app while online.
		// The remote-signature and TAN branches before them don't look at this flag.
		boolean clientOnline = AppContext.isClientApp() && !AppMembers.sIsOffline;

		// remote (qualified) signature: the signature is made on the remote signature screens
		if (transactionMode == TransactionModeType.RemoteSignature)
		{
			// This is the second pass, after the sync. The Sig was handed to
			// RemoteSignatureHandler on the first pass, so only the signing screens start now.
			if (afterSync)
			{
				RemoteSignatureHandler.sharedInstance().startTransactionCodeSigning();
				return;
			}
			// An adhoc field has no Sig, so one is built from the rect to carry its id, page and
			// parameters.
			RemoteSignatureHandler.sharedInstance().initWithSignature(rect, sig != null ? sig : sigFromRect(rect));
			// The answer arrives in handleDummyRemoteSignatureSignResult. That method syncs with
			// SignRemoteSignatureAfterSync set, which leads back here with afterSync true.
			startConnectionCheck(DummyWebServiceConnectionAction.RemoteSignature);
			return;
		}

		// transaction code (TAN) signature: the dialog (94) opens, the code is sent, the dialog asks
		// for it and calls handleTransactionCodeSignButtonClick
		if (transactionMode == TransactionModeType.TransactionCodeSenderPlugin
				|| SignatureParams.getSigType(rect.mParamsBundle, rect.mAllowedSigTypes) == SigType.transactioncode)
		{
			// This branch ignores afterSync and never syncs first. The signing itself happens
			// online, in handleTransactionCodeSignButtonClick.
			AppContext.mCurrentActivity.showDialog(94);
			TransactionCodeHandler.sendTransactionCode_v2(rect, false);
			return;
		}

		// Bio verification is a Sig flag, so an adhoc field without a Sig never gets it.
		boolean bioVerification = sig != null && sig.mIsBioVerificationEnabled;

		// With afterSync true both checks are skipped. Without that, the call that follows the
		// sync would sync again and set the same post-sync action, looping.
		if (!afterSync && clientOnline)
		{
			// Bio verification syncs straight away, without the connection check that immediate
			// signing uses. The post-sync action SignBioVerificationSignatureField brings the call
			// back here with afterSync true.
			if (bioVerification)
			{
				// the workstep must be in sync with the server before a verified signature
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignBioVerificationSignatureField);
				WorkstepDocumentHandler.syncWorkstepDocument(workstepDocument, true, true);
				return;
			}
			if (isImmediateSignEnabled())
			{
				startConnectionCheck(DummyWebServiceConnectionAction.ImmediateSign);
				return;
			}
		}

		// Offline, verification is dropped and a plain capture starts. Example: a bio Sig in the
		// client app while offline makes clientOnline false, so no sync happens, and true && !true
		// passes false. The value passed here is what the result handler later reads through
		// sBioVerificationInCapture.
		startCaptureSignature(workstepDocument, rect, bioVerification && !AppMembers.sIsOffline);
	}

	private static boolean isImmediateSignEnabled()
	{
		// Only the client app honours the preference. The standalone app always skips immediate
		// signing, whatever is stored.
		return AppContext.isClientApp() && AppContext.mPreferences.getBoolean(
				AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
				AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
	}

	/**
	 * Asks the server for its information only to learn whether it can be reached; the answer
	 * comes back to handleImmediateSignResult or handleDummyRemoteSignatureSignResult.
	 */
	private static void startConnectionCheck(DummyWebServiceConnectionAction action)
	{
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		// Precondition: a workstep is shown. Both callers in captureSignature have checked this
		// before getting here.
		WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername,
				workstepDocument.mServerPassword, workstepDocument, false);
		WebService webService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties,
				AppMembers.sCustomQueryParams);
		ConfigChangeAwareDummyWebServiceConnectionTask task = new ConfigChangeAwareDummyWebServiceConnectionTask(
				DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService, action);
		// GetServerInformation_v1 serves only as a probe. Its content is not used;
		// isServerReachable checks only the answer's type.
		task.mLastWebServiceCall = WebServiceCall.GetServerInformation_v1;
		task.execute();
	}

	private static boolean isServerReachable(AbstractWebServiceResult result)
	{
		// Anything but a GetServerInformationResult, null included, counts as unreachable.
		return result instanceof GetServerInformationResult;
	}

	/**
	 * Connection check before an immediate signature: reachable -> sync, then capture.
	 */
	public static void handleImmediateSignResult(AbstractWebServiceResult result)
	{
		// A workstep closed while the probe ran is treated like an unreachable server.
		if (!isServerReachable(result) || WorkstepDocumentHandler.mWorkstepDocument == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE);
			return;
		}
		// The post-sync action is set before the sync starts, so it is in place when the sync
		// finishes. The flags passed to syncWorkstepDocument are the same as for bio verification.
		Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignSignatureFieldForImmediateSign);
		WorkstepDocumentHandler.syncWorkstepDocument(WorkstepDocumentHandler.mWorkstepDocument, true, true);
	}

	/**
	 * Connection check before a remote signature: reachable -> sync, then the remote signature
	 * screens.
	 */
	public static void handleDummyRemoteSignatureSignResult(AbstractWebServiceResult result)
	{
		if (!isServerReachable(result) || WorkstepDocumentHandler.mWorkstepDocument == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE);
			return;
		}
		Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignRemoteSignatureAfterSync);
		WorkstepDocumentHandler.syncWorkstepDocument(WorkstepDocumentHandler.mWorkstepDocument, true, true);
	}

	/**
	 * Starts CaptureSignature for the field with the extras it and its base class read.
	 */
	private static void startCaptureSignature(WorkstepDocument workstepDocument, SignatureRectangle rect, boolean bioVerification)
	{
		// Guards against opening a second CaptureSignature while one is open, for example after a
		// double tap. The result handler resets the flag as its first step.
		if (AppMembers.sIntentIsRunning)
		{
			return;
		}

		Intent intent = new Intent(AppContext.mCurrentActivity, CaptureSignature.class);
		intent.putExtra(CaptureSignature.BUNDLE_DPI, workstepDocument.getCurrentDPI());
		intent.putExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, bioVerification);
		intent.putExtra(CaptureSignature.BUNDLE_AKT_RECT_ID, rect.mId);
		intent.putExtra(CaptureSignature.BUNDLE_AKT_WORKSTEP_ID, workstepDocument.getWorkstepId());

		RectF docRect = rect.getDocRect();
		intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCLEFT, docRect.left);
		intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCTOP, docRect.top);
		intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCRIGHT, docRect.right);
		intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGNRECTDOCBOTTOM, docRect.bottom);
		if (rect.mParamsBundle != null)
		{
			intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_SIGPOSITIONING, SignatureParams.getSigPositioning(rect.mParamsBundle));
			String fieldDescriptor = SignatureParams.getSigFieldDescriptorText(rect.mParamsBundle);
			if (fieldDescriptor != null)
			{
				intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_FIELDDESCRIPTOR, fieldDescriptor);
			}
		}
		// Only a page image cached to disk is passed, as a file path. Otherwise no background
		// extra is set.
		BitmapReference pageReference = getBitmapReference(workstepDocument, rect);
		if (pageReference != null && pageReference.isCached2Disk())
		{
			intent.putExtra(AbstractNamirialSigningActivity.BUNDLE_BACKGROUND_IMAGE_PATH, pageReference.getPath2File());
		}

		// Remembered until the result comes back. The result handler compares the returned field
		// with this object before it trusts the bio flag.
		sRectInCapture = rect;
		sBioVerificationInCapture = bioVerification;

		// The document view stops taking taps while the capture runs.
		AppMembers.sDocumentView.setClickable(false);
		AppMembers.sIntentIsRunning = true;
		AppContext.mCurrentActivity.startActivityForResult(intent, REQUEST_CODE_CAPTURE_SIGNATURE);
	}

	/**
	 * A sign task of the task list or of the auto stepping: shows the field's page, selects the
	 * field and, when enterSignature is set, starts signing it. Returns (docRef, page).
	 */
	public static SIGNificantDataPair<Integer, Integer> taskClicked(Task task, boolean enterSignature)
	{
		// Task pages are 1-based and setPageBitmap takes a 0-based index. For example, a task on
		// page 3 shows page index 2 of its document reference.
		int pageNumber = task.getCorrespondingPage();
		AppContext.getDocumentImage().setPageBitmap(pageNumber - 1, task.getDocRefNumber(), ZoomMode.FullPage);
		// The editor modes are ORed into one mask. All of them are closed first, so selecting the
		// field and any capture don't run on top of form filling, annotation or the thumbnail
		// view.
		WorkstepDocumentHandler.closeSomeEditors(EditMode.CreateNewSignRect.getNumber()
				| EditMode.Formfilling.getNumber()
				| EditMode.FreehandAnnotation.getNumber()
				| EditMode.Textannotation.getNumber()
				| EditMode.ThumbnailShow.getNumber(), true);
		AppMembers.sDocumentView.switchToRectWithId(task.mID);

		// A disabled task only selects its field. An enabled one goes through all the
		// captureSignature checks, not straight to the capture.
		if (enterSignature && task.mIsEnabled)
		{
			captureSignature();
		}
		// Key is the document reference, value the 1-based page number.
		return new SIGNificantDataPair<Integer, Integer>(task.getDocRefNumber(), pageNumber);
	}

	/**
	 * Whether the signature gets the "signed with" text: not for licensed or paid use, nor while
	 * free signatures are left.
	 */
	public static ShowSignedWithResult getShowSignedWithResult(boolean freeSigningAvailable)
	{
		// The licence check comes first; without the powered-by text the free signatures are not
		// looked at. Example: powered-by text shown and freeSigningAvailable false gives
		// DoBecauseNoMoreFreeWorkstepSignsAvailable.
		if (!LicenseCombinationHandler.sharedInstance().showPoweredByText())
		{
			return ShowSignedWithResult.Dont;
		}
		if (freeSigningAvailable)
		{
			return ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable;
		}
		return ShowSignedWithResult.DoBecauseNoMoreFreeWorkstepSignsAvailable;
	}

	/**
	 * The result of CaptureSignature (posted by DocumentImage.onActivityResult, request code 1).
	 */
	public static void handleOnActivityResultCaptureSignature(Intent data, int resultCode, WorkstepDocument workstepDocument)
	{
		// Reset before any early return, so a cancelled or failed capture doesn't leave later
		// captures blocked by the guard in startCaptureSignature.
		AppMembers.sIntentIsRunning = false;
		if (data == null || workstepDocument == null || AppMembers.sDocumentView == null)
		{
			return;
		}
		Bundle extras = data.getExtras();
		if (extras == null)
		{
			return;
		}

		String rectId = extras.getString(CaptureSignature.INTENT_BUNDLE_AktRectId);
		// The field is found by the id the capture returned, not taken from the current selection,
		// so a change of selection during the capture doesn't matter.
		SignatureRectangle rect = findRect(workstepDocument, rectId);
		if (rect == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR);
			return;
		}

		SignatureDataContainer signatureData;
		String containerPath = extras.getString(CaptureSignature.INTENT_BUNDLE_SignatureDataContainerPath);
		// The data comes either through a file path or as a parcelable extra. The file is deleted
		// right after loading, whether or not loading gave data.
		if (containerPath != null)
		{
			signatureData = SignatureDataContainer.loadFromFile(containerPath);
			new File(containerPath).delete();
		}
		else
		{
			signatureData = extras.getParcelable(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer);
		}
		// No container, or one without signature data, means nothing usable was captured, and the
		// field stays open.
		if (signatureData == null || signatureData.getSignatureData() == null)
		{
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_SIGNING_ERROR);
			return;
		}

		int[] colors = extras.getIntArray(CaptureSignature.INTENT_BUNDLE_SignatureColors);
		float[] matrixValues = extras.getFloatArray(CaptureSignature.INTENT_BUNDLE_Screen2DocMatrix);
		RectF boundingBox = new RectF(
				extras.getFloat(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxLeft),
				extras.getFloat(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxTop),
				extras.getFloat(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxRight),
				extras.getFloat(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxBottom));

		// the signature's place on the page, in page pixels
		RectF signatureDocRect = new RectF(boundingBox);
		// The capture reports its bounding box in screen coordinates, plus nine values of a 3x3
		// matrix from screen to page pixels. mapRect writes the mapped box into signatureDocRect.
		// Without a nine-value matrix the screen box is used as it is.
		if (matrixValues != null && matrixValues.length == 9)
		{
			Matrix screen2Doc = new Matrix();
			screen2Doc.setValues(matrixValues);
			screen2Doc.mapRect(signatureDocRect, boundingBox);
		}
		// A mapped box with no width or no height falls back to the whole field rectangle.
		// Example: a box of (10,10,10,40) has zero width, so the field's rect is used.
		if (signatureDocRect.isEmpty())
		{
			signatureDocRect.set(rect.getDocRect());
		}

		// The preview is drawn from the screen-coordinate box. Only its placement on the page uses
		// signatureDocRect, through createSignature.
		Bitmap signatureImage = Draw.generatePreviewBitmapFromSignature(signatureData, boundingBox, colors, false);

		Signature signature = createSignature(workstepDocument, rect, signatureDocRect, signatureImage);
		signature.mSignatureData = signatureData;
		// Every captured signature is biometric here. The TAN and remote handlers set
		// transactioncode themselves.
		signature.mSigType = SigType.biometricsignature;
		signature.setUseDemoCertificate(LicenseCombinationHandler.sharedInstance().useDemoCertificate());

		// The field keeps the captured data itself, apart from the request.
		rect.setSignatureData(signatureData);

		// The bio flag counts only for the very field the capture was started for. Both statics
		// are cleared, so the next capture starts from false.
		boolean bioVerification = sBioVerificationInCapture && rect == sRectInCapture;
		sRectInCapture = null;
		sBioVerificationInCapture = false;

		WorkstepWebserviceRequestData requestData = createRequestData(signature, rect);
		requestData.mUseBioVerification = bioVerification;

		// Standalone: the picture is kept for the flattened export and the signature is stored as
		// an offline one. Nothing is sent.
		if (AppContext.isStandaloneApp())
		{
			keepStandaloneSignature(rect, signatureDocRect, signatureImage);
			offlineSign(requestData, workstepDocument);
		}
		else if (bioVerification || (!AppMembers.sIsOffline && workstepDocument.isNotSyncable()))
		{
			// Bio verification always signs online. While online, a workstep that isNotSyncable
			// reports as not syncable is also signed directly instead of being stored for a sync.
			onlineSign(requestData, workstepDocument);
		}
		else
		{
			// All other cases store the view's text annotations first and then the signature, both
			// offline from the same request data.
			TextAnnotateHandler.offlineTextAnnotate(requestData, workstepDocument);
			offlineSign(requestData, workstepDocument);
		}
	}

	/**
	 * OK of the TransactionCodeDialog: signs the selected field with the code the user entered.
	 */
	public static void handleTransactionCodeSignButtonClick(SendTransactionCodeInformation sendCodeInformation, String token,
			WorkstepDocument workstepDocument)
	{
		if (workstepDocument == null || AppMembers.sDocumentView == null)
		{
			return;
		}
		// Unlike the capture result, the field comes from the current selection, so it must still
		// be the one the code was sent for.
		SignatureRectangle rect = AppMembers.sDocumentView.mAktRect;
		if (rect == null || rect == AppMembers.sDocumentView.getEmptyRect())
		{
			return;
		}

		// There is no image, and the position is the field's whole rectangle, because a TAN
		// signature has no drawn ink.
		Signature signature = createSignature(workstepDocument, rect, new RectF(rect.getDocRect()), null);
		signature.mSigType = SigType.transactioncode;
		signature.mSignatureData = new SignatureDataContainer(true);
		signature.mTransactionCodeSignatureValues = new TransactionCodeSignatureValues();
		// If there is no send result, transactionId is null; the token is set regardless.
		signature.mTransactionCodeSignatureValues.transactionId = sendCodeInformation != null ? sendCodeInformation.getTransactionId() : null;
		signature.mTransactionCodeSignatureValues.transactionToken = token;

		onlineSign(createRequestData(signature, rect), workstepDocument);
	}

	/**
	 * Sign button of the remote signature screen: signs the field with the remote signature image,
	 * the one-time password and the device password.
	 */
	public static void handleTransactionCodeRemoteSignatureSignButtonClick(Bitmap signatureImage, String devicePassword, String otp,
			Date serverTime, String transactionId, WorkstepDocument workstepDocument)
	{
		if (workstepDocument == null)
		{
			return;
		}
		// The field comes from RemoteSignatureHandler, set by initWithSignature in
		// captureSignature, not from the view's selection.
		SignatureRectangle rect = RemoteSignatureHandler.sharedInstance().mSignatureRectangle;
		if (rect == null)
		{
			return;
		}

		Signature signature = createSignature(workstepDocument, rect, new RectF(rect.getDocRect()), signatureImage);
		// When the server's time is given, it replaces the local time that createSignature set.
		// createRequestData copies this time into the request, so it has to be set before that
		// call.
		if (serverTime != null)
		{
			signature.mSignatureConfig.mLocalTimeInUtc = serverTime;
		}
		signature.mSigType = SigType.transactioncode;
		signature.mSignatureData = new SignatureDataContainer(true);
		signature.mTransactionCodeSignatureValues = new TransactionCodeSignatureValues();
		signature.mTransactionCodeSignatureValues.transactionId = transactionId;
		signature.mAdditionalInformationConfigValues = new AdditionalInformationConfigValues();
		signature.mAdditionalInformationConfigValues.mNamirialDevicePassword = devicePassword;
		signature.mAdditionalInformationConfigValues.mNamirialOtp = otp;

		onlineSign(createRequestData(signature, rect), workstepDocument);
	}

	private static Signature createSignature(WorkstepDocument workstepDocument, SignatureRectangle rect, RectF signatureDocRect,
			Bitmap signatureImage)
	{
		// Uses the DPI of the field's own page image, or the document's current DPI when that page
		// has none.
		float dpi = getPageDPI(workstepDocument, rect);

		Signature signature = new Signature();
		signature.mSignatureID = rect.mId;
		signature.mSignatureIsAdhoc = rect.isSignatureAdhoc();
		signature.mSignatureImage = signatureImage;

		SigFieldPosition position = new SigFieldPosition();
		// drawSignatureIntoPage converts these points back to pixels with Points2Pixel and the
		// page image's DPI. The signature lands on the captured pixels only when both sides use
		// the same DPI.
		position.x = Calculate.Pixel2Points(signatureDocRect.left, dpi);
		position.y = Calculate.Pixel2Points(signatureDocRect.top, dpi);
		position.width = Calculate.Pixel2Points(signatureDocRect.width(), dpi);
		position.height = Calculate.Pixel2Points(signatureDocRect.height(), dpi);
		position.PageNr = rect.getPage();
		position.mDocRefNumber = rect.getDocRefNumber();
		// Coordinates are measured from the page's upper-left corner, the same origin as the pixel
		// rectangle.
		position.ReferenceCorner = "Upper_Left";
		signature.mPositionOfSigField = position;

		SignatureConfig config = new SignatureConfig();
		// The local time is taken when the signature is created; the remote handler may replace it
		// with the server's time.
		config.mLocalTimeInUtc = new Date();
		// Coordinates are added only while a LocationHandler listener exists; otherwise the config
		// has none.
		if (LocationHandler.sLocationListener != null)
		{
			config.mLocationLatitude = LocationHandler.sLocationListener.getLatitude();
			config.mLocationLongitude = LocationHandler.sLocationListener.getLongitude();
		}
		signature.mSignatureConfig = config;
		return signature;
	}

	private static WorkstepWebserviceRequestData createRequestData(Signature signature, SignatureRectangle rect)
	{
		WorkstepWebserviceRequestData requestData = new WorkstepWebserviceRequestData();
		// Every request built here is a SignWorkstepDocument_v2 call for the field's document
		// reference. It carries the view's current text annotations, or null when no view exists.
		requestData.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
		requestData.mSignatureConfig = signature;
		requestData.mDocRefNumber = rect.getDocRefNumber();
		requestData.mLocalTimeInUtc = signature.mSignatureConfig.mLocalTimeInUtc;
		requestData.mTextAnnotations = AppMembers.sDocumentView != null ? AppMembers.sDocumentView.mTextAnnotations : null;
		return requestData;
	}

	/**
	 * Sends the signature with SignWorkstepDocument_v2; the answer goes to the
	 * ConfigChangeAwareAsyncTaskHandler.
	 */
	private static void onlineSign(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument)
	{
		// Any running web service task is removed before the new one takes the shared
		// DocumentImage slot, so the slot holds only this sign task.
		DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

		SIGNificantLog.d("SignWorkstepDocument_v2, start des backgroundtasks!");
		// offlineSign sets this field to SignedWorkstepDocument_v1. It is cleared here before the
		// online task starts.
		AppMembers.sOfflineResult = null;

		DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

		// The auth headers are set for this workstep's server first. The shared
		// AppMembers.sWebService is then given those headers and the URL, so these three calls
		// keep this order.
		WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername,
				workstepDocument.mServerPassword, workstepDocument, false);
		AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
		DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

		// The same transaction information string goes into the request data and onto the task.
		TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
		requestData.mTransactionInformationXMLString = transactionInformation.toXMLString();
		DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(requestData.mTransactionInformationXMLString);

		DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
		DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.context_opt_sign);

		// The task takes a list; an online signature sends just one request in it.
		ArrayList<WorkstepWebserviceRequestData> requestDataList = new ArrayList<WorkstepWebserviceRequestData>();
		requestDataList.add(requestData);
		DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = requestDataList;

		DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.SignWorkstepDocument_v2);
	}

	/**
	 * Stores the signature offline: it is drawn into the page image, the field is completed and
	 * the request is kept with the workstep for the next sync.
	 */
	public static void offlineSign(WorkstepWebserviceRequestData requestData, WorkstepDocument workstepDocument)
	{
		// A request without a signature, or a call without a workstep, is ignored silently.
		if (requestData == null || requestData.mSignatureConfig == null || workstepDocument == null)
		{
			return;
		}
		Signature signature = requestData.mSignatureConfig;
		// rect may be null when no field with the signature's id is found. The steps below then
		// skip drawing and marking the field, but the request is still stored.
		SignatureRectangle rect = findRect(workstepDocument, signature.mSignatureID);

		// When a page is shown, the view's current state is saved into the workstep first. The
		// view's document index is split into document reference and page for that call.
		if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurrentItem() >= 0)
		{
			SIGNificantDataPair<Integer, Integer> docRefAndPage =
					workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument, docRefAndPage.getValue(), docRefAndPage.getKey());
		}

		workstepDocument.generateNewOfflineFilename();

		// A signature without an image, such as the ones the TAN handlers build with null, is only
		// recorded and not drawn.
		if (rect != null && signature.mSignatureImage != null && signature.mPositionOfSigField != null)
		{
			drawSignatureIntoPage(workstepDocument, rect, signature);
		}

		// Both the view's field and the workstep's Sig are marked completed, so captureSignature
		// refuses this field from now on.
		if (rect != null)
		{
			rect.mIsCompleted = true;
			rect.mSelected = false;
		}
		Sig sig = findSig(workstepDocument, signature.mSignatureID);
		if (sig != null)
		{
			sig.mIsCompleted = true;
		}

		requestData.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
		// The standalone app skips the transaction information; the client app builds it for this
		// workstep.
		if (!AppContext.isStandaloneApp())
		{
			requestData.generateTransactionInformation(workstepDocument);
		}
		// The request is attached to the workstep and the workstep is written to file, where the
		// next sync finds it.
		workstepDocument.setWorkstepWebserviceRequestData(requestData);
		WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);

		if (AppMembers.sDocumentView != null)
		{
			AppMembers.sDocumentView.unsetAktRect();
		}

		// The offline signature goes through the same result handler a server answer would, with
		// SignedWorkstepDocument_v1 as the result.
		AppMembers.sOfflineResult = WebServiceResult.SignedWorkstepDocument_v1;
		DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);

		if (!AppContext.isStandaloneApp() && workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)
		{
			// The SDK listener hears of the finished task only in the client app, and only when
			// the workstep has a task with the signature's id.
			Task signedTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(signature.mSignatureID);
			if (signedTask != null)
			{
				SdkEventListenerWrapper.sharedInstance().didFinishTask(signedTask);
			}
		}
	}

	private static void drawSignatureIntoPage(WorkstepDocument workstepDocument, SignatureRectangle rect, Signature signature)
	{
		// Without a page image reference there is nothing to draw into, but the caller still
		// records the signature.
		BitmapReference pageReference = getBitmapReference(workstepDocument, rect);
		if (pageReference == null)
		{
			return;
		}

		Bitmap page = null;
		// The bitmap on screen is used when the field's page is the one shown; otherwise the
		// cached page file is decoded. Either way it goes through convertToMutable before the
		// Canvas draws into it.
		if (AppMembers.sDocumentView.getCurView() != null && AppMembers.sDocumentView.getCurView().getBitmap() != null
				&& AppMembers.sDocumentView.getCurrentItem() == getDocumentIndex(workstepDocument, rect))
		{
			page = Bitmaps.convertToMutable(AppMembers.sDocumentView.getCurView().getBitmap(), Bitmaps.sBitmapOpts.inPreferredConfig);
		}
		else if (pageReference.getPath2File() != null)
		{
			Bitmap decoded = BitmapFactory.decodeFile(pageReference.getPath2File());
			if (decoded != null)
			{
				page = Bitmaps.convertToMutable(decoded, Bitmaps.sBitmapOpts.inPreferredConfig);
			}
		}
		if (page == null)
		{
			SIGNificantLog.w("offlineSign: no page bitmap to draw the signature into");
			return;
		}

		// The stored points are converted back to pixels with this page image's DPI. With the DPI
		// that createSignature used, the signature lands where it was captured.
		float dpi = pageReference.getDPI();
		SigFieldPosition position = signature.mPositionOfSigField;
		float left = Calculate.Points2Pixel(position.x, dpi);
		float top = Calculate.Points2Pixel(position.y, dpi);
		RectF target = new RectF(left, top, left + Calculate.Points2Pixel(position.width, dpi),
				top + Calculate.Points2Pixel(position.height, dpi));

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// A null source rectangle draws the whole signature image, scaled into the target.
		// Filtering smooths the scaling.
		new Canvas(page).drawBitmap(signature.mSignatureImage, null, target, paint);

		// The signed page is written as PNG at the workstep's save path. The reference then points
		// at that file and is marked cached, so later decodes and the capture background show the
		// signature.
		File file = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + "." + GfxFormats.png.toString());
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			page.compress(Bitmap.CompressFormat.PNG, 100, fos);
			// These are set only after the file was opened. If opening throws, the reference keeps
			// its old path and cache flag.
			pageReference.setCached2Disk(true);
			pageReference.setPath2File(file.getAbsolutePath());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(fos);
		}
	}

	/**
	 * Standalone app: keeps the signature as a picture, to be written into the flattened copy of
	 * the PDF (standaloneSignAfterFlattened).
	 */
	private static void keepStandaloneSignature(SignatureRectangle rect, RectF signatureDocRect, Bitmap signatureImage)
	{
		// A signature without an image is not kept for the flattened copy.
		if (signatureImage == null)
		{
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Stored as PNG bytes; PNG is lossless and ignores the quality value.
		signatureImage.compress(Bitmap.CompressFormat.PNG, 100, png);

		// Copies of the field's screen rects and of the page-pixel signature rect, so later
		// changes to the field's rects don't move the kept picture.
		PictureRectangle picture = new PictureRectangle(new RectF(rect.getScreenRect()), new RectF(rect.getOldScreenRect()), new RectF(signatureDocRect));
		picture.mId = rect.mId;
		picture.mPictureImageBytes = png.toByteArray();
		picture.mPage = rect.getPage();
		picture.mDocRefNumber = rect.getDocRefNumber();
		picture.mIsCompleted = true;
		picture.mLocalTimeInUtc = new Date();
		// The list is static and holds pictures across worksteps. standaloneSignAfterFlattened
		// writes only those whose id matches a field of the shown workstep.
		sStandaloneSignatures.add(picture);
	}

	/**
	 * Standalone app: writes the signatures made on the document into its flattened copy.
	 */
	public static void standaloneSignAfterFlattened(File flattenedFile) throws Exception
	{
		// Does nothing without a file, a shown workstep or kept signatures.
		WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
		if (flattenedFile == null || workstepDocument == null || sStandaloneSignatures.isEmpty())
		{
			return;
		}
		ArrayList<AnnotationConfiguration> signatures = new ArrayList<AnnotationConfiguration>();
		for (PictureRectangle picture : sStandaloneSignatures)
		{
			// Only pictures whose id matches a field of the current workstep are written. If none
			// match, the file is left untouched.
			if (findRect(workstepDocument, picture.mId) != null)
			{
				signatures.add(new PictureAnnotationConfiguration(picture));
			}
		}
		if (signatures.isEmpty())
		{
			return;
		}
		// The flattened file is opened with the document's password, annotated and saved over
		// itself. Close runs even when adding or saving throws, and the exception goes to the
		// caller.
		PdfDocument pdfDocument = new PdfDocument(flattenedFile.getAbsolutePath(), workstepDocument.getDocument().mDocumentPassword);
		try
		{
			pdfDocument.AddAnnotations(signatures, workstepDocument);
			pdfDocument.SaveToFile(flattenedFile);
		}
		finally
		{
			pdfDocument.Close();
		}
	}

	private static Sig findSig(WorkstepDocument workstepDocument, String id)
	{
		// A null id, or missing workstep or signatures info, gives no Sig. Otherwise the first Sig
		// with a matching id is returned.
		if (id == null || workstepDocument.mWorkstepInfo == null || workstepDocument.mWorkstepInfo.mSignaturesInfo == null
				|| workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures == null)
		{
			return null;
		}
		for (Sig sig : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)
		{
			if (id.equals(sig.mId))
			{
				return sig;
			}
		}
		return null;
	}

	/**
	 * An adhoc field has no Sig in the workstep information; its parameters are the field's own.
	 */
	private static Sig sigFromRect(SignatureRectangle rect)
	{
		Sig sig = new Sig();
		sig.mId = rect.mId;
		sig.mPage = rect.getPage();
		sig.mIsEnabled = rect.mIsEnabled;
		sig.mIsCompleted = rect.mIsCompleted;
		// A null bundle becomes an empty one, so the Sig always has parameters to read.
		sig.mParamsBundle = rect.mParamsBundle != null ? rect.mParamsBundle : new Bundle();
		sig.mAllowedSigTypes = rect.mAllowedSigTypes;
		return sig;
	}

	private static SignatureRectangle findRect(WorkstepDocument workstepDocument, String id)
	{
		if (id == null)
		{
			return null;
		}
		// The view's field list is preferred. The workstep's list is used only when there is no
		// view or the view's list is null. The first field with the id is returned.
		ArrayList<SignatureRectangle> rects = AppMembers.sDocumentView != null ? AppMembers.sDocumentView.mRects : null;
		if (rects == null)
		{
			rects = workstepDocument.mRects;
		}
		if (rects != null)
		{
			for (SignatureRectangle rect : rects)
			{
				if (id.equals(rect.mId))
				{
					return rect;
				}
			}
		}
		return null;
	}

	private static int getDocumentIndex(WorkstepDocument workstepDocument, SignatureRectangle rect)
	{
		// Field pages are 1-based, and the lookup wants a 0-based page index within the document
		// reference. For example, page 1 of reference 2 asks for index 0 of reference 2.
		return workstepDocument.getDocumentIndexForPageIndexInDocReference(rect.getPage() - 1, rect.getDocRefNumber());
	}

	private static BitmapReference getBitmapReference(WorkstepDocument workstepDocument, SignatureRectangle rect)
	{
		int index = getDocumentIndex(workstepDocument, rect);
		// Returns null instead of throwing when the index is negative or past the end of the
		// bitmap list.
		if (workstepDocument.mBitmapRefVector == null || index < 0 || index >= workstepDocument.mBitmapRefVector.size())
		{
			return null;
		}
		return workstepDocument.mBitmapRefVector.get(index);
	}

	private static float getPageDPI(WorkstepDocument workstepDocument, SignatureRectangle rect)
	{
		BitmapReference reference = getBitmapReference(workstepDocument, rect);
		// A reference with a DPI of 0 or less counts as having none, so the document's current DPI
		// is used.
		if (reference != null && reference.getDPI() > 0)
		{
			return reference.getDPI();
		}
		return workstepDocument.getCurrentDPI();
	}
}
