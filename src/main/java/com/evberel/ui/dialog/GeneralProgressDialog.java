/*
 * Shows a non-cancelable spinner progress dialog with a message taken from the fragment arguments.
 * A ProgressDialog subclass captures the content view handed to setView while its layout is built.
 * After super.onCreate it finds the standard progress bar in that view and recolors its
 * indeterminate drawable with an app color. If any step fails, the spinner keeps its default
 * color.
 */
package com.evberel.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class GeneralProgressDialog extends AllowingStateLossDialogFragment
{

  private static final String EXTRA_MESSAGE = "extra_message";

  public static GeneralProgressDialog newInstance(String message)
  {
    GeneralProgressDialog progressDialog = new GeneralProgressDialog();
    Bundle data = new Bundle(1);
    data.putString(EXTRA_MESSAGE, message);
    progressDialog.setArguments(data);
    return progressDialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final String message = getArguments().getString(EXTRA_MESSAGE);

    ProgressDialog progressDialog = new ProgressDialog(getActivity())
    {
      // Filled in by the setView override; it is null until ProgressDialog supplies its content
      // view.
      View contentView;

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        try
        {
          int progressWidgetID = android.R.id.progress;
          ProgressBar progress = (ProgressBar) contentView.findViewById(progressWidgetID);
          // LightingColorFilter multiplies each RGB channel by the first value's RGB part and adds
          // the second. With a zero RGB multiplier every pixel becomes the resource color: for
          // example, a pixel of (200,100,50) turns into exactly the added color.
          LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000, ContextCompat.getColor(AppContext.mContext,
                                                                                                       R.color.progressbar_color_indeterminate));
          progress.getIndeterminateDrawable().setColorFilter(colorFilter);
        }
        catch (Exception e)
        {
          // no color modification
          e.printStackTrace();
        }
      }

      @Override
      public void setView(View view)
      {
        super.setView(view);
        contentView = view;
      }
    };

    progressDialog.setMessage(message);
    // Set on the fragment, so the back key and outside taps do not close the spinner; it has to be
    // dismissed in code.
    setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    return progressDialog;
  }
}
