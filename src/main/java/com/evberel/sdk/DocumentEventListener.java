package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * Listener an embedding app registers with the {@link SdkManager} for the events of the open
 * workstep document. A method that returns true tells the app that the listener handled the event.
 */
public interface DocumentEventListener
{
	boolean onDocumentInitiallyLoadedToScreen(String documentFilename);

	boolean onDocumentLoadedToScreen(String documentId, boolean preparedAfterwork);

	boolean onFinishDocument(String documentId, boolean returnToServer);

	boolean onRejectDocument(String documentId, boolean returnToServer);

	boolean onSendDocument(Intent sendIntent);

	boolean onSaveDocument();

	boolean onCloseDocument();

	boolean onOpenDocumentWith(Intent openDocumentWithIntent);

	boolean onViewDocumentIn(Intent viewDocumentInIntent);

	boolean onSyncCanceled(String workstepId);

	boolean onWorkstepDocumentSynced(String workstepId, String filePath);

	boolean onWorkstepDocumentCreated(String workstepId);

	boolean onWorkstepDocumentCompletelyDownloaded(String documentId);

	boolean onWorkstepDocumentSaved2Disk(String workstepId, File documentFile);

	boolean onTemplateCompletelyDownloaded(String templateName, String templateId);

	/** @return whether the app captures the signature itself ({@link EvberelBoolean#Default}: no decision) */
	EvberelBoolean onCaptureSignature(String signeeName, String workstepId);

	boolean onCaptureSignatureResult(String workstepId, String signatureId, int resultCode);

	boolean onSyncStateChange(Bundle bundle);

	boolean onWorkstepUndone(String workstepId, boolean openWorkstep);

	boolean onFreehandAnnotationResult(String workstepId, boolean isMarkerMode, boolean isSaved);

	/** @return extra device information sent with the signature, or null */
	String getAdditionalDeviceInformation();

	void onWillStartTask(Task docTask);

	void didFinishTask(Task docTask);

	void workstepAgreementAccepted(String workstepId);

	void workstepAgreementDeclined(String workstepId);
}
