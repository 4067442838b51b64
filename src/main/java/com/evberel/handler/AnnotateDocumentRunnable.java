/*
 * Writes text annotations into a document file on a worker thread, then hands control back to the
 * UI thread to fetch the document content. When annotations exist, it stamps them onto
 * documentFile using the current workstep document's password and writes the result to targetFile.
 * The UI callback then closes dialog 55 and chooses a content call based on the needed-content
 * kind. On any exception it closes the same dialog, shows a generic error dialog and posts
 * undoWorkstep_v1 to the UI thread. All fields are set once in the constructor and only read in
 * run.
 */
package com.evberel.handler;

import android.os.Bundle;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.helper.AppContext;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.ArrayList;

class AnnotateDocumentRunnable implements Runnable {
    DocumentContentNeeded4 neededContent;
    File documentFile;
    File targetFile;
    /**
     * Raw list handed to the annotation call; an empty list skips annotating, but the UI step that
     * fetches the content still runs.
     */
    ArrayList annotations;
    String filePath;
    EvberelBoolean evberelFlag;
    
    AnnotateDocumentRunnable(final ArrayList textAnnotations,
            final File docFile,
            final File resultFile,
            final DocumentContentNeeded4 needed,
            final String filePathToHandOver,
            final EvberelBoolean xmlFlag) {
        annotations = textAnnotations;
        documentFile = docFile;
        targetFile = resultFile;
        neededContent = needed;
        filePath = filePathToHandOver;
        evberelFlag = xmlFlag;
    } // AnnotateDocumentRunnable constructor
    
    @Override
    public void run() {
        try {
            if(!annotations.isEmpty()) {
                // Read from the shared static workstep document at run time, not at construction;
                // if that document is null, the resulting exception lands in the catch below.
                final String password = WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword;
                // Annotate the document with the ArrayList
                StandaloneWorkstepHandler.textAnnotateDocument(documentFile, password, true, annotations,
                        targetFile);
            }
            
            // Continue with retrieving the document content on the UI thread
            AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dialog 55 is removed here on success and again in the catch on failure, so
                    // it is closed on both paths.
                    AppContext.mCurrentActivity.removeDialog(55);
                    
                    // SaveOnly is the only value that uses evberelFlag. Every other value takes the
                    // send variant with filePath alone.
                    if(neededContent == DocumentContentNeeded4.SaveOnly) {
                        WorkstepDocumentHandler.getDocumentContent_v1(filePath, evberelFlag);
                    }
                    else {
                        WorkstepDocumentHandler.getDocumentContent_v1_4Send(neededContent, filePath);
                    }
                }
            });
        }
        catch(Exception e) {
            // Only the annotation and the posting are covered here; an exception thrown later
            // inside the posted UI runnable is not caught by this block.
            e.printStackTrace();
            
            AppContext.mCurrentActivity.removeDialog(55);
            
            Bundle data = new Bundle();
            data.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
            data.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));
            
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, data);
            
            // Remove latest workstep step:
            AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread, so the undo runs after the error dialog has been
                    // requested from this thread.
                    WorkstepDocumentHandler.undoWorkstep_v1();
                }
            });
        }
    } // public void run()
}
