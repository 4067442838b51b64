/*
 * Shows the app's license status and offers two ways to request a license: opening a browser at a
 * license request URL with the device challenge appended, or sending the server URL and
 * credentials typed into the fields to LicenseHandler. The constructor builds the whole view from
 * the current activity, prefills the server fields from preferences and sets the status once;
 * callers can run updateStatus again after the license changes. When the layout shrinks, as when
 * the soft keyboard appears, it scrolls after a short delay to keep the focused field in view.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.licensing.Challenge;
import com.evberel.signature_sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class LicenseDialog extends AlertDialog implements DialogInterface.OnClickListener, View.OnClickListener, View.OnLayoutChangeListener
{
  private TextView statusView;
  private ScrollView scrollView;

  private Button voucherButton;
  private Button serverButton;

  private EditText serverUrlField;
  private EditText serverUsernameField;
  private EditText serverPasswordField;

  @SuppressLint("InflateParams")
  public LicenseDialog()
  {
    super(AppContext.mCurrentActivity);
    // Keeps the soft keyboard hidden when the dialog opens, even though it contains text fields.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View dialogView = inflater.inflate(R.layout.dialog_license, null);
    if (dialogView == null)
    {
      SIGNificantLog.d("LicenseDialog, dialogView is null!");
      // Without an inflated view, the constructor returns before any content, title or cancel
      // button is set.
      return;
    }

    Resources res = AppContext.mResources;
    setView(dialogView);
    setTitle(res.getString(R.string.opt_license));

    dialogView.addOnLayoutChangeListener(this);

    scrollView = (ScrollView) dialogView.findViewById(R.id.sv_licensing);

    statusView = (TextView) dialogView.findViewById(R.id.tv_licensing_status);

    voucherButton = (Button) dialogView.findViewById(R.id.btn_licensing_request_using_voucher);
    voucherButton.setOnClickListener(this);

    serverButton = (Button) dialogView.findViewById(R.id.btn_licensing_request_using_server);
    serverButton.setOnClickListener(this);

    serverUrlField = (EditText) dialogView.findViewById(R.id.et_licensing_server_url);
    serverUsernameField = (EditText) dialogView.findViewById(R.id.et_licensing_server_username);
    serverPasswordField = (EditText) dialogView.findViewById(R.id.et_licensing_server_password);

    // prefill fields
    String username = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_username), null);
    String password = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_password), null);
    // The URL falls back to the default server URL resource; a missing username or password leaves
    // its field empty.
    String url = AppContext.mPreferences.getString(res.getString(R.string.pref_key_server_url), res.getString(R.string.pref_default_server4_url));

    serverUrlField.setText(url);
    serverUsernameField.setText(username);
    serverPasswordField.setText(password);

    updateStatus();

    setButton(AlertDialog.BUTTON_NEUTRAL, AppContext.mResources.getString(R.string.cancelText), this);
  }

  public void updateStatus()
  {
    if (LicenseHandler.isLicensed())
    {
      statusView.setText(AppContext.mResources.getString(R.string.licensing_status_licensed));
      statusView.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.licensing_status_licensed));
    }
    else
    {
      statusView.setText(AppContext.mResources.getString(R.string.licensing_status_not_licensed));
      statusView.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.licensing_status_not_licensed));
    }

    // since the license status is up-to-date, we also update the information,
    // which combination we can offer, e.g. "Documents+Signatures" or
    // "Signatures"

    LicenseCombinationHandler.sharedInstance().updateCombinationType();
  }

  @Override
  public void onClick(View view)
  {
    if (view.getId() == R.id.btn_licensing_request_using_voucher)
    {
      String challenge = Challenge.getChallengeAsString();
      // Without a challenge, no browser is opened.
      if (challenge == null)
        return;

      String url = AppContext.mResources.getString(R.string.pref_default_license_request_url);
      // The challenge is appended directly to the end of the base request URL.
      url += challenge;

      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      AppContext.mCurrentActivity.startActivity(browserIntent);
    }
    else if (view.getId() == R.id.btn_licensing_request_using_server)
    {
      String url = serverUrlField.getText().toString();
      String username = serverUsernameField.getText().toString();
      String password = serverPasswordField.getText().toString();

      // Sends the fields' current text, even if it is empty.
      LicenseHandler.getLicense_v1(url, username, password);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The neutral cancel button only closes the dialog.
    dismiss();
  }

  @Override
  public void show()
  {
    super.show();
    if (scrollView != null)
    {
      // Scrolls back to the top on every show, so the dialog opens at the status line.
      scrollView.scrollTo(0, 0);
    }
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
  {
    // All-zero bounds mean the view has no layout yet, so there is nothing to adjust.
    if (left == 0 && top == 0 && right == 0 && bottom == 0)
    {
      return;
    }

    int newHeight = bottom - top;
    int oldHeight = oldBottom - oldTop;

    // Only a shrink triggers scrolling: for example, a height going from 900 to 500 px scrolls,
    // while growing back to 900 when the keyboard closes does nothing.
    if (newHeight < oldHeight && scrollView != null)
    {
      View focusedView = LicenseDialog.this.getCurrentFocus();
      final int scrollY;

      if (focusedView != null)
      {
        // The target is the bottom edge of the focused view within its parent, or the changed
        // view's own bottom when nothing has focus.
        scrollY = focusedView.getBottom();
      }
      else
      {
        scrollY = v.getBottom();
      }

      // waiting until the keyboard is visible, because otherwise the dialog
      // will be scrolled unneccessarily far
      final Timer keyboardAnimationTimer = new Timer();
      // The Timer fires once after 250 ms on its own thread; it cancels itself to end that thread
      // and posts the scroll to the UI thread, since views may only be changed there.
      keyboardAnimationTimer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          keyboardAnimationTimer.cancel();
          AppContext.mCurrentActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              scrollView.scrollTo(0, scrollY);
            }
          });
        }
      }, 250);
    }
  }
}
