package com.evberel.sdk.standalone;

import android.content.Intent;

import com.evberel.sdk.EvberelBoolean;
import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * Document events of the standalone app (no server) for an app that embeds it (set with
 * StandaloneSdkManager.setDocumentEventListener). Finish, reject and undo come without the server
 * flags of DocumentEventListener. Each boolean answer tells whether the app handled the event.
 */
public interface StandaloneDocumentEventListener
{
    boolean onDocumentInitiallyLoadedToScreen(String workstepId);

    boolean onDocumentLoadedToScreen(String workstepId, boolean isRejected);

    boolean onFinishDocument(String workstepId);

    boolean onRejectDocument(String workstepId);

    boolean onSendDocument(Intent sendIntent);

    boolean onSaveDocument();

    boolean onCloseDocument();

    boolean onOpenDocumentWith(Intent openDocumentWithIntent);

    boolean onViewDocumentIn(Intent viewDocumentInIntent);

    boolean onWorkstepDocumentCreated(String workstepId);

    boolean onWorkstepDocumentSaved2Disk(String workstepId, File documentFile);

    EvberelBoolean onCaptureSignature(String workstepId, String documentId);

    boolean onCaptureSignatureResult(String workstepId, String signatureId, int resultCode);

    boolean onWorkstepUndone(String workstepId);

    void onWillStartTask(Task docTask);

    void didFinishTask(Task docTask);
}
