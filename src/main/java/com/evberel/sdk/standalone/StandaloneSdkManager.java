/*
 * Gives the standalone app one shared object that takes every document event and hands it on
 * unchanged to the one listener the embedding app registered. Because the manager implements the
 * same interface as that listener, callers can use it as the listener itself. Each event method
 * checks the field at the moment it is called, so the answer always comes from whichever listener
 * is set then.
 */
package com.evberel.sdk.standalone;

import android.content.Intent;

import com.evberel.sdk.EvberelBoolean;
import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * The standalone app's SDK entry: passes the document events (through SdkEventListenerWrapper) to
 * the listener the embedding app set. Without a listener nothing is handled (false, or
 * EvberelBoolean.Default: no decision).
 */
public class StandaloneSdkManager implements StandaloneDocumentEventListener
{
    /**
     * Created on the first call of sharedInstance and kept in this static field, so every later
     * caller gets the same manager and therefore the same listener.
     */
    private static StandaloneSdkManager sSharedInstance = null;

    /**
     * The only place events are sent; replacing it takes effect with the next event, and setting
     * it to null brings back the default answers.
     */
    public StandaloneDocumentEventListener mDocumentEventListener = null;

    public static StandaloneSdkManager sharedInstance()
    {
        // The instance is created lazily, so nothing is built until the first caller asks for it.
        if (sSharedInstance == null)
            sSharedInstance = new StandaloneSdkManager();
        return sSharedInstance;
    }

    /**
     * Private so that sharedInstance is the only way to obtain a manager.
     */
    private StandaloneSdkManager()
    {
    }

    /**
     * Only one listener is held, so a second call replaces the first listener rather than adding
     * to it.
     */
    public void setDocumentEventListener(StandaloneDocumentEventListener documentEventListener)
    {
        mDocumentEventListener = documentEventListener;
    }

    @Override
    public boolean onDocumentInitiallyLoadedToScreen(String workstepId)
    {
        // The listener's answer is returned as it is, so a true from the app means the app handled
        // the loading event.
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onDocumentInitiallyLoadedToScreen(workstepId);
        return false;
    }

    @Override
    public boolean onDocumentLoadedToScreen(String workstepId, boolean isRejected)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onDocumentLoadedToScreen(workstepId, isRejected);
        return false;
    }

    @Override
    public boolean onFinishDocument(String workstepId)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onFinishDocument(workstepId);
        return false;
    }

    @Override
    public boolean onRejectDocument(String workstepId)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onRejectDocument(workstepId);
        return false;
    }

    @Override
    public boolean onSendDocument(Intent sendIntent)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onSendDocument(sendIntent);
        return false;
    }

    @Override
    public boolean onSaveDocument()
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onSaveDocument();
        return false;
    }

    @Override
    public boolean onCloseDocument()
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onCloseDocument();
        return false;
    }

    @Override
    public boolean onOpenDocumentWith(Intent openDocumentWithIntent)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onOpenDocumentWith(openDocumentWithIntent);
        return false;
    }

    @Override
    public boolean onViewDocumentIn(Intent viewDocumentInIntent)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onViewDocumentIn(viewDocumentInIntent);
        return false;
    }

    @Override
    public boolean onWorkstepDocumentCreated(String workstepId)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onWorkstepDocumentCreated(workstepId);
        return false;
    }

    @Override
    public boolean onWorkstepDocumentSaved2Disk(String workstepId, File documentFile)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onWorkstepDocumentSaved2Disk(workstepId, documentFile);
        return false;
    }

    /**
     * Without a listener the answer is EvberelBoolean.Default rather than false, because this
     * event takes a three-valued answer and Default leaves the decision open.
     */
    @Override
    public EvberelBoolean onCaptureSignature(String workstepId, String documentId)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onCaptureSignature(workstepId, documentId);
        return EvberelBoolean.Default;
    }

    @Override
    public boolean onCaptureSignatureResult(String workstepId, String signatureId, int resultCode)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onCaptureSignatureResult(workstepId, signatureId, resultCode);
        return false;
    }

    @Override
    public boolean onWorkstepUndone(String workstepId)
    {
        if (mDocumentEventListener != null)
            return mDocumentEventListener.onWorkstepUndone(workstepId);
        return false;
    }

    /**
     * This callback has no answer, so without a listener the notice is simply dropped.
     */
    @Override
    public void onWillStartTask(Task docTask)
    {
        if (mDocumentEventListener != null)
            mDocumentEventListener.onWillStartTask(docTask);
    }

    @Override
    public void didFinishTask(Task docTask)
    {
        // Like onWillStartTask, this passes the same Task object through without a return value.
        if (mDocumentEventListener != null)
            mDocumentEventListener.didFinishTask(docTask);
    }
}
