/*
 * Lets the user pick a document reference number from the current workstep's envelope list, then
 * runs one of two follow-ups. If the dialog was built with a web service request, the choice
 * becomes that request's doc ref number and an add-attachment or append-document call goes to
 * AttachAndAppendHandler. If it was built with a DocumentContentNeeded4 value and a filename, the
 * choice sets the number to view and the document content is requested. Both modes are kept in
 * fragment arguments and instance state, so a recreated dialog gets them back in onCreateDialog.
 * Cancelling, or a failed action, also cancels running or paused autostepping.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.EnvelopeAdapter;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

public class DocRefChooserDialog extends DialogFragment
{

  // this field is not null when an action from the envelope list should be performed
  private WorkstepWebserviceRequestData requestData;

  /**
   * Set only by the viewing factory or by restored state; when it is non-null and no request is
   * set, a click requests document content.
   */
  private DocumentContentNeeded4 documentContentNeeded = null;

  /**
   * Passed along with documentContentNeeded to the content request; it is saved and restored only
   * together with that value.
   */
  private String sendFilename;

  /**
   * Assigned only at the end of onCreateDialog, which is where getDialog reads it from.
   */
  private Dialog dialog;

  /**
   * Viewing mode: the enum is stored by ordinal under its class name and the filename under
   * "SendFilename", the same keys onSaveInstanceState writes. The fields are also set directly, so
   * a dialog shown right away needs nothing restored.
   */
  public static DocRefChooserDialog newInstance(DocumentContentNeeded4 documentContentNeeded,
                                                String sendFilename)
  {
    DocRefChooserDialog f = new DocRefChooserDialog();

    Bundle args = new Bundle();
    args.putString("SendFilename", sendFilename);
    args.putInt(DocumentContentNeeded4.class.getName(), documentContentNeeded.ordinal());
    f.setArguments(args);
    f.documentContentNeeded = documentContentNeeded;
    f.sendFilename = sendFilename;

    return f;
  }

  /**
   * Action mode: the request is stored as a Parcelable under its class name and kept in the field;
   * documentContentNeeded stays null, so clicks take the attach/append branch.
   */
  public static DocRefChooserDialog newInstance(WorkstepWebserviceRequestData requestActionFromEnvelopeList)
  {
    DocRefChooserDialog f = new DocRefChooserDialog();

    Bundle args = new Bundle();
    args.putParcelable(WorkstepWebserviceRequestData.class.getName(), requestActionFromEnvelopeList);
    f.setArguments(args);
    f.requestData = requestActionFromEnvelopeList;

    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {

    // The list is built from the envelope information. Without it the chooser is dismissed and
    // the platform gets a plain dialog, as it cannot handle a null one.
    if (WorkstepDocumentHandler.mWorkstepDocument == null || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo == null //
        || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation == null)
    {
      dismiss();
      return super.onCreateDialog(savedInstanceState);
    }

    // check if the instance state, get the information back from the instance state
    if (savedInstanceState != null)
    {
      if (savedInstanceState.containsKey(WorkstepWebserviceRequestData.class.getName()))
        requestData = savedInstanceState.getParcelable(WorkstepWebserviceRequestData.class.getName());

      if (savedInstanceState.containsKey(DocumentContentNeeded4.class.getName()))
      {
        // The ordinal is mapped back through values(), so the enum's declaration order must match
        // between save and restore; for example, a stored 2 yields the third constant.
        documentContentNeeded = DocumentContentNeeded4.values()[savedInstanceState.getInt(DocumentContentNeeded4.class.getName())];
        // The filename is read back only alongside the enum, mirroring how onSaveInstanceState
        // writes them.
        sendFilename = savedInstanceState.getString("SendFilename");
      }
    }

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppContext.mCurrentActivity);
    // The title follows the web service call: the attachment title for v3/v4 add-attachment, the
    // append title for v3 append, and the default title for any other call and for viewing mode.
    if (requestData != null)
    {
      if (requestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4
          || requestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)
      {
        alertDialogBuilder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_attachment_dialog_title));
      }
      else if (requestData.mWebServiceCall == WebServiceCall.AppendDocumentToWorkstepDocument_v3)
      {
        alertDialogBuilder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_append_dialog_title));
      }
      else // the default title
        alertDialogBuilder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_default_dialog_title));
    }
    else
      alertDialogBuilder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_default_dialog_title));

    ListView dialogContent = new ListView(AppContext.mCurrentActivity);
    final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialogContent.setLayoutParams(lp);

    // The click listener turns list positions of this adapter into 1-based doc ref numbers.
    EnvelopeAdapter adapter = new EnvelopeAdapter(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation);
    dialogContent.setAdapter(adapter);
    dialogContent.setOnItemClickListener(itemClickListener);

    alertDialogBuilder.setView(dialogContent);

    // setting the neutral (cancel) button => handles the quit action
    alertDialogBuilder.setNeutralButton(AppContext.mResources.getString(R.string.cancelText),
                                        new DialogInterface.OnClickListener()
                                        {

                                          @Override
                                          public void onClick(DialogInterface dialog, int which)
                                          {
                                            // nothing to do => close the
                                            // dialog and avoid any other actions
                                            dialog.dismiss();

                                            // Cancelling the choice also cancels automatic
                                            // stepping when it is running or paused.
                                            if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
                                              AutoSteppingHandler.autoStepCanceled();
                                          }
                                        });

    dialog = alertDialogBuilder.create();
    return dialog;
  }

  /**
   * Returns the dialog stored by onCreateDialog rather than the fragment's own reference.
   */
  @Override
  public Dialog getDialog()
  {
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState == null)
      savedInstanceState = new Bundle();

    // Saved even when null; on restore the key is present, null is read back and viewing mode
    // stays in effect.
    savedInstanceState.putParcelable(WorkstepWebserviceRequestData.class.getName(), requestData);

    // The enum and the filename are stored together, and only in viewing mode.
    if (documentContentNeeded != null)
    {
      savedInstanceState.putInt(DocumentContentNeeded4.class.getName(), documentContentNeeded.ordinal());
      savedInstanceState.putString("SendFilename", sendFilename);
    }
  }

  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // The chooser is dismissed before the follow-up action starts.
      DocRefChooserDialog.this.dismiss();

      if (DocRefChooserDialog.this.requestData != null)
      {
        // List positions start at 0 and doc ref numbers at 1: tapping the first row (position 0)
        // sets 1, and the third row sets 3.
        DocRefChooserDialog.this.requestData.mDocRefNumber = position + 1;
        try
        {
          // If the call is neither add-attachment nor append, nothing happens beyond setting the
          // number.
          if (DocRefChooserDialog.this.requestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4
              || DocRefChooserDialog.this.requestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3)
          {
            AttachAndAppendHandler.handleAddAttachment(DocRefChooserDialog.this.requestData, WorkstepDocumentHandler.mWorkstepDocument);
          }
          else if (DocRefChooserDialog.this.requestData.mWebServiceCall == WebServiceCall.AppendDocumentToWorkstepDocument_v3)
          {
            AttachAndAppendHandler.handleAppendDocument(DocRefChooserDialog.this.requestData, WorkstepDocumentHandler.mWorkstepDocument);
          }
        }
        catch (Exception e)
        {
          // On any failure the trace is printed and autostepping is cancelled if it is running or
          // paused.
          e.printStackTrace();

          if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
            AutoSteppingHandler.autoStepCanceled();
        }
      }
      else if (DocRefChooserDialog.this.documentContentNeeded != null) // this is the default function of the document section
      {
        // we must only want to view a document, so the document ref number should be set to
        // the users choice
        WorkstepDocumentHandler.mDocRefNumberToViewIn = position + 1;

        // The number to view is set before the request is sent, using the stored enum and
        // filename.
        WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocRefChooserDialog.this.documentContentNeeded, DocRefChooserDialog.this.sendFilename);
      }
    }
  };

  @Override
  public void show(FragmentManager manager, String tag)
  {
    // Pending transactions run first so that a fragment added by an earlier show call is found by
    // tag; this stops a second dialog with the same tag from being shown.
    manager.executePendingTransactions();

    if (manager.findFragmentByTag(tag) == null)
      super.show(manager, tag);
  }

}
