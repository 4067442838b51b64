/*
 * Shows a simple message dialog whose title, message and single neutral button label come from the
 * fragment arguments set by newInstance, so a recreated fragment rebuilds the same text. The
 * button only dismisses the dialog.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class EnrollRejectedDialog extends AllowingStateLossDialogFragment
{
  private static final String EXTRA_TITLE = "extra_title";
  private static final String EXTRA_MESSAGE = "extra_message";
  private static final String EXTRA_BUTTON = "extra_button";

  public static EnrollRejectedDialog newInstance(final String title, final String message, final String button)
  {
    EnrollRejectedDialog dialog = new EnrollRejectedDialog();
    Bundle data = new Bundle(2);
    data.putString(EXTRA_TITLE, title);
    data.putString(EXTRA_MESSAGE, message);
    data.putString(EXTRA_BUTTON, button);
    dialog.setArguments(data);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // The arguments are read on every creation, so they must be present; that holds only when the
    // dialog was made through newInstance.
    final String title = getArguments().getString(EXTRA_TITLE);
    final String message = getArguments().getString(EXTRA_MESSAGE);
    final String button = getArguments().getString(EXTRA_BUTTON);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title)
           .setMessage(message)
           .setNeutralButton(button, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dismiss();
      }
    });
    return builder.create();
  }

}
