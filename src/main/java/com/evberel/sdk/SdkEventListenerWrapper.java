/*
 * Receives the SDK's document, enroll, sign-on-phone and standalone callbacks through one shared
 * object and forwards each call to one manager singleton. Document events go to
 * StandaloneSdkManager when its mDocumentEventListener is set, and otherwise to SdkManager.
 * Signature-view events go to SignAnyWhereSdkManager when its mSignAnyWhereEventListener is set,
 * and otherwise to SignOnPhoneSdkManager. Enroll events always reach EnrollSdkManager, and task
 * events are split by AppContext.isStandaloneApp(). Each route is chosen again on every call, so
 * the listener registered at the moment an event fires decides which manager sees it.
 */
package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.sdk.enroll.EnrollEventListener;
import com.evberel.sdk.enroll.EnrollSdkManager;
import com.evberel.sdk.signanywhere.SignAnyWhereSdkManager;
import com.evberel.sdk.signonphone.SignOnPhoneEventListener;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.sdk.standalone.StandaloneDocumentEventListener;
import com.evberel.sdk.standalone.StandaloneSdkManager;
import com.evberel.workstepcontroller.Task;

import java.io.File;

public class SdkEventListenerWrapper implements DocumentEventListener, EnrollEventListener, SignOnPhoneEventListener, StandaloneDocumentEventListener
{
	/**
	 * Stays null until the first sharedInstance() call and is never reset afterwards.
	 */
	private static SdkEventListenerWrapper mSharedInstance = null;
	/**
	 * Creates the wrapper lazily on the first call; every later call returns that same object, so
	 * all registrations share one router.
	 */
	public static SdkEventListenerWrapper sharedInstance()
	{
		if(mSharedInstance == null)
			mSharedInstance = new SdkEventListenerWrapper();
		
		return mSharedInstance;
	}
	
	/**
	 * Private, so sharedInstance() is the only way to obtain a wrapper.
	 */
	private SdkEventListenerWrapper(){}
	
	@Override	
	public boolean onDocumentInitiallyLoadedToScreen(String workstepId) 
	{
		// A non-null standalone listener makes the standalone manager take the event in place of
		// SdkManager; nothing is sent to both.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(workstepId);
		return SdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(workstepId);
	}
	@Override	
	public boolean onDocumentLoadedToScreen(String workstepId, boolean isRejected) 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onDocumentLoadedToScreen(workstepId, isRejected);
		return SdkManager.sharedInstance().onDocumentLoadedToScreen(workstepId, isRejected);
	}
	
	@Override
	public boolean onFinishDocument(String workstepId, boolean isRejected)
	{
		// The standalone manager takes only the workstep id, so isRejected reaches SdkManager
		// alone.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onFinishDocument(workstepId);
		return SdkManager.sharedInstance().onFinishDocument(workstepId, isRejected);
	}
	@Override
	public boolean onRejectDocument(String workstepId, boolean isRejected)
	{
		// As in onFinishDocument, isRejected is dropped on the standalone path.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onRejectDocument(workstepId);
		return SdkManager.sharedInstance().onRejectDocument(workstepId, isRejected);
	}
	
	@Override	
	public boolean onSendDocument(Intent data) 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onSendDocument(data);
		return SdkManager.sharedInstance().onSendDocument(data);
	}
	
	@Override	
	public boolean onSaveDocument() 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onSaveDocument();
		return SdkManager.sharedInstance().onSaveDocument();
	}

	@Override
	public boolean onCloseDocument() 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onCloseDocument();
		return SdkManager.sharedInstance().onCloseDocument();
	}

	@Override	
	public boolean onOpenDocumentWith(Intent data) 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onOpenDocumentWith(data);
		return SdkManager.sharedInstance().onOpenDocumentWith(data);
	}
	
	@Override	
	public boolean onViewDocumentIn(Intent data) 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onViewDocumentIn(data);
		return SdkManager.sharedInstance().onViewDocumentIn(data);
	}
	
	/**
	 * Sync cancellation always goes to SdkManager, even while a standalone listener is registered.
	 */
	@Override
	public boolean onSyncCanceled(String workstepId) 
	{
		return SdkManager.sharedInstance().onSyncCanceled(workstepId);
	}
	
	/**
	 * Synced, completely downloaded and template-downloaded events likewise skip the standalone
	 * check and reach SdkManager alone.
	 */
	@Override	
	public boolean onWorkstepDocumentSynced(String workstepId, String info) 
	{
		return SdkManager.sharedInstance().onWorkstepDocumentSynced(workstepId, info);
	}
	
	@Override	
	public boolean onWorkstepDocumentCreated(String workstepId) 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onWorkstepDocumentCreated(workstepId);
		return SdkManager.sharedInstance().onWorkstepDocumentCreated(workstepId);
	}
	
	@Override	
	public boolean onWorkstepDocumentCompletelyDownloaded(String workstepId) 
	{
		return SdkManager.sharedInstance().onWorkstepDocumentCompletelyDownloaded(workstepId);
	}
	
	@Override
	public boolean onWorkstepDocumentSaved2Disk(String workstepId, File document)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(workstepId, document);
		return SdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(workstepId, document);
	}
	
	@Override	
	public boolean onTemplateCompletelyDownloaded(String workstepId, String templateId) 
	{
		return SdkManager.sharedInstance().onTemplateCompletelyDownloaded(workstepId, templateId);
	}
	
	/**
	 * The EvberelBoolean from whichever manager handles the call is passed back to the caller
	 * unchanged.
	 */
	@Override	
	public EvberelBoolean onCaptureSignature(String workstepId, String documentId)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onCaptureSignature(workstepId, documentId);
		return SdkManager.sharedInstance().onCaptureSignature(workstepId, documentId);
	}
	
	@Override	
	public boolean onCaptureSignatureResult(String workstepId, String signatureId, int result) 
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onCaptureSignatureResult(workstepId, signatureId, result);
		return SdkManager.sharedInstance().onCaptureSignatureResult(workstepId, signatureId, result);
	}
	
	/**
	 * Sync state bundles always go to SdkManager.
	 */
	@Override	
	public boolean onSyncStateChange(Bundle state) 
	{
		return SdkManager.sharedInstance().onSyncStateChange(state);
	}
	
	/**
	 * The fallback to SignOnPhoneSdkManager happens whenever the SignAnyWhere listener is null,
	 * without checking whether a sign-on-phone listener is registered.
	 */
	@Override
	public boolean onSignatureViewFailedWithResult(String msg)
	{
		if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			return SignAnyWhereSdkManager.sharedInstance().onSignatureViewFailedWithResult(msg);
		return SignOnPhoneSdkManager.sharedInstance().onSignatureViewFailedWithResult(msg);
	}


	/**
	 * The void signature-view callbacks use the same choice as onSignatureViewFailedWithResult,
	 * written as if/else because no result is returned.
	 */
	@Override
	public void onSignatureViewWillClose()
	{
		if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			SignAnyWhereSdkManager.sharedInstance().onSignatureViewWillClose();
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureViewWillClose();
	}

	@Override
	public void onSignatureAccepted(String workstepId)
	{
		if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			SignAnyWhereSdkManager.sharedInstance().onSignatureAccepted(workstepId);
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureAccepted(workstepId);
	}

	@Override
	public void onSignatureTaskWillBeDisplayed(String workstepId)
	{
		if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			SignAnyWhereSdkManager.sharedInstance().onSignatureTaskWillBeDisplayed(workstepId);
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureTaskWillBeDisplayed(workstepId);
	}

	/**
	 * Client connection is forwarded only to SignOnPhoneSdkManager, even when a SignAnyWhere
	 * listener is registered.
	 */
	@Override
	public void onConnectedToClient()
	{
		SignOnPhoneSdkManager.sharedInstance().onConnectedToClient();
	}

	/**
	 * The boolean answer comes from the SignAnyWhere manager when its listener is set, otherwise
	 * from the sign-on-phone manager.
	 */
	@Override
	public boolean onDeviceNotAllowedToSign()
	{
		if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			return SignAnyWhereSdkManager.sharedInstance().onDeviceNotAllowedToSign();
		return SignOnPhoneSdkManager.sharedInstance().onDeviceNotAllowedToSign();
	}

	@Override
	public void onSignatureCancelled(String workstepId)
	{
		if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			SignAnyWhereSdkManager.sharedInstance().onSignatureCancelled(workstepId);
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureCancelled(workstepId);
	}

	/**
	 * Delegates to the two-argument overload with isToClose set to false, so both overloads share
	 * one routing path.
	 */
	@Override
	public boolean onWorkstepUndone(String workstepId)
	{
		return onWorkstepUndone(workstepId, false);
	}

	@Override
	public boolean onWorkstepUndone(String workstepId, boolean isToClose)
	{
		// The standalone manager receives only the workstep id; isToClose matters on the
		// SdkManager path alone.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onWorkstepUndone(workstepId);
		return SdkManager.sharedInstance().onWorkstepUndone(workstepId, isToClose);
	}
	
	/**
	 * Freehand annotation results skip the standalone check and always reach SdkManager.
	 */
	@Override
	public boolean onFreehandAnnotationResult(final String workstepId, boolean discard, boolean closeDocument)
	{
		return SdkManager.sharedInstance().onFreehandAnnotationResult(workstepId, discard, closeDocument);
	}
	
	/**
	 * The three enroll callbacks have no alternative route and always reach EnrollSdkManager.
	 */
	@Override
	public void onBiometricServerErrorOccurred(String errorMessage)
	{
		EnrollSdkManager.sharedInstance().onBiometricServerErrorOccurred(errorMessage);
	}
	
	@Override
	public void onEnrollDidFinish(boolean success)
	{
		EnrollSdkManager.sharedInstance().onEnrollDidFinish(success);
	}
	
	@Override
	public void onVerificationDidFinish(boolean success, int score)
	{
		EnrollSdkManager.sharedInstance().onVerificationDidFinish(success, score);
	}
	
	/**
	 * Checks the sign-on-phone listener before the SignAnyWhere one, the opposite order from the
	 * signature-view events, and falls back to SdkManager when neither is set. For example, with
	 * both listeners registered, the sign-on-phone manager supplies the string.
	 */
	@Override
	public String getAdditionalDeviceInformation() 
	{
		if (SignOnPhoneSdkManager.sharedInstance().mSignOnPhoneEventListener != null)
			return SignOnPhoneSdkManager.sharedInstance().getAdditionalDeviceInformation();
		else if (SignAnyWhereSdkManager.sharedInstance().mSignAnyWhereEventListener != null)
			return SignAnyWhereSdkManager.sharedInstance().getAdditionalDeviceInformation();
		else
			return SdkManager.sharedInstance().getAdditionalDeviceInformation();
	}

	/**
	 * Task events are routed by app type rather than by a registered listener, so a standalone app
	 * sends them to StandaloneSdkManager even when its document listener is null.
	 */
	@Override
	public void onWillStartTask(Task aTask)
	{	
		if (AppContext.isStandaloneApp())
			StandaloneSdkManager.sharedInstance().onWillStartTask(aTask);
		else
			SdkManager.sharedInstance().onWillStartTask(aTask);
	}

	/**
	 * Uses the same app-type test as onWillStartTask, so start and finish of a task reach the same
	 * manager.
	 */
	@Override
	public void didFinishTask(Task aTask)
	{
		if (AppContext.isStandaloneApp())
			StandaloneSdkManager.sharedInstance().didFinishTask(aTask);
		else
			SdkManager.sharedInstance().didFinishTask(aTask);
	}

	/**
	 * Agreement accepted and declined events always go to SdkManager.
	 */
	@Override
	public void workstepAgreementAccepted(String workstepId)
	{
		SdkManager.sharedInstance().workstepAgreementAccepted(workstepId);
	}

	@Override
	public void workstepAgreementDeclined(String workstepId)
	{
		SdkManager.sharedInstance().workstepAgreementDeclined(workstepId);
	}

	/**
	 * This single-argument overload forwards nothing and returns false; routing for finishing is
	 * done in the two-argument overload above.
	 */
	@Override
	public boolean onFinishDocument(String workstepId)
	{
		return false;
	}

	/**
	 * Like the one-argument onFinishDocument, this returns false and forwards nothing; the
	 * two-argument onRejectDocument holds the routing.
	 */
	@Override
	public boolean onRejectDocument(String workstepId)
	{
		return false;
	}
}
