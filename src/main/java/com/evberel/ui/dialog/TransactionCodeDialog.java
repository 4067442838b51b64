/*
 * Drives the transaction-code signing step as a small state machine over
 * TransactionCodeDialogState. Each call to setCurState redraws the texts, progress bar, token
 * field and three buttons. The send-code web service result arrives through
 * setTransactionCodeResult, which stores it and picks either the error state or the token-input
 * state. The sign button then passes that result and the typed token to SignHandler. The neutral
 * button asks TransactionCodeHandler to send a code again, the negative button cancels any pending
 * code, and show applies a saved result and state once.
 */
package com.evberel.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import exceptions.WebServiceWrongResultException;

import java.util.Date;

public class TransactionCodeDialog
    extends AlertDialog
    implements DialogInterface.OnClickListener
{

	private EditText                    tokenInput;

	private LinearLayout                tokenLayout;

	private ProgressBar                 progressBar;

	private TextView                    informationText;

	private TextView                    transactionIdText;

	/**
	 * The constructor sets this directly before any buttons exist. Later changes go through
	 * setCurState so the view follows the state.
	 */
	private TransactionCodeDialogState  curState;

	// Store the result of the transaction web service call
	private SendTransactionCodeInformation sendCodeInformation;

	/**
	 * Set when a cancellation succeeds and reset when a fresh error-free result arrives. While it
	 * is true, isTransactionCodeStillValid returns false.
	 */
	private boolean                     transactionCodeCanceled;

	/**
	 * The order of the constants is part of the saved state: show restores a state by ordinal, and
	 * NONE being last makes it the fallback.
	 */
	public enum TransactionCodeDialogState
	{
		WaitingForWebServiceCall,
		WaitingForTokenInput,
		WaitingForAlreadySendtTokenInput,
		TransactionCodeCanceled,
		ErrorOccurred,
		NONE
	}

	@SuppressLint("InflateParams")
	public TransactionCodeDialog(Context context)
	{
		super(context);

		this.getWindow()
		    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		LayoutInflater inflater = (LayoutInflater) this.getContext()
		                                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogView = inflater.inflate(R.layout.dialog_transaction_code_layout, null);

		if (dialogView == null)
		{
			SIGNificantLog.d("TransactionCodeDialog, dialogView is null!");
			return;
		}

		this.setView(dialogView);

		this.setTitle(AppContext.mResources.getString(R.string.dialog_transaction_code_title));

		this.informationText = (TextView) dialogView.findViewById(R.id.dialog_transaction_code_information);
		this.transactionIdText = (TextView) dialogView.findViewById(R.id.dialog_transaction_code_transaction_id);
		this.progressBar = (ProgressBar) dialogView.findViewById(R.id.dialog_transaction_code_progress);
		this.tokenInput = (EditText) dialogView.findViewById(R.id.dialog_transaction_code_token_textview);
		// Keeps the sign button enabled only while the token field is non-empty. For example,
		// typing one digit enables it and deleting that digit disables it again.
		this.tokenInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// getButton returns null until the dialog has been created, so text changes made
				// earlier are ignored here.
				Button sendButton = TransactionCodeDialog.this.getButton(DialogInterface.BUTTON_POSITIVE);

				if (sendButton != null)
				{
					sendButton.setEnabled(s != null
					                      && s.length() > 0);
				}
			}
		});

		this.tokenLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_transaction_code_token_layout);

		this.setButton(DialogInterface.BUTTON_NEGATIVE,
		               AppContext.mResources.getString(R.string.cancelText),
		               this);
		// The neutral button serves as both retry and resend. updateDialogView relabels it, and
		// show gives it its own listener.
		this.setButton(DialogInterface.BUTTON_NEUTRAL,
		               AppContext.mResources.getString(R.string.retryText),
		               this);
		this.setButton(DialogInterface.BUTTON_POSITIVE,
		               AppContext.mResources.getString(R.string.context_opt_sign),
		               this);

		// No view update happens here, because the buttons do not exist until the dialog has been
		// shown.
		this.curState = TransactionCodeDialogState.NONE;
		this.transactionCodeCanceled = false;
	}

	public TransactionCodeDialogState getCurState()
	{
		return this.curState;
	}

	/**
	 * Every state change goes straight to updateDialogView, which calls getButton, so this expects
	 * the dialog to have been shown already.
	 */
	public void setCurState(TransactionCodeDialogState state)
	{
		this.curState = state;

		this.updateDialogView();
	}

	/**
	 * Sets texts in dialog view and make the correct buttons visible
	 */
	public void updateDialogView()
	{
		Resources resources = AppContext.mResources;

		// There are three layouts: a waiting spinner, token entry for both token states, and a
		// message with only retry and cancel for every other state.
		switch (this.curState)
		{
			case WaitingForWebServiceCall:
				// waiting for request to send transaction code to selected
				// recipient
				this.progressBar.setVisibility(View.VISIBLE);
				this.tokenLayout.setVisibility(View.INVISIBLE);
				this.transactionIdText.setVisibility(View.INVISIBLE);
				this.tokenInput.setVisibility(View.INVISIBLE);

				this.informationText.setText(resources.getString(R.string.dialog_transaction_code_get_information));
				this.tokenInput.setText("");
				this.transactionIdText.setText("");

				// Only cancel remains visible while the request runs.
				this.getButton(DialogInterface.BUTTON_NEUTRAL)
				    .setVisibility(View.INVISIBLE);
				this.getButton(DialogInterface.BUTTON_POSITIVE)
				    .setVisibility(View.INVISIBLE);
				break;

			case WaitingForTokenInput:
			case WaitingForAlreadySendtTokenInput:
			{
				// web service call was successful, the transaction code was
				// sendt to recipient
				// user has to enter the token from the sendt transaction code
				this.progressBar.setVisibility(View.INVISIBLE);
				this.tokenLayout.setVisibility(View.VISIBLE);
				this.transactionIdText.setVisibility(View.VISIBLE);
				this.tokenInput.setVisibility(View.VISIBLE);

				if (this.curState == TransactionCodeDialogState.WaitingForTokenInput)
				{
					// token has just been sendt
					this.informationText.setText(resources.getString(R.string.dialog_transaction_code_token_sendt));
				}
				else
				{
					// token has already been sendt
					this.informationText.setText(resources.getString(R.string.dialog_transaction_code_token_already_sendt));
				}

				// The transaction id is formatted into the resource string. Without a stored
				// result, the unknown-item text is used instead.
				String transactionId = null;
				if (this.sendCodeInformation != null)
				{
					transactionId = this.sendCodeInformation.getTransactionId();
				}
				else
				{
					// should never happen
					transactionId = resources.getString(R.string.unknown_item);
				}

				this.transactionIdText.setText(String.format(resources.getString(R.string.dialog_transaction_code_transaction_id),
				                                             transactionId));
				this.tokenInput.setText("");

				// In the token states the neutral button reads as resend rather than retry.
				Button neutralButton = this.getButton(DialogInterface.BUTTON_NEUTRAL);
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setText(resources.getString(R.string.dialog_transaction_code_resend_token));

				Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setVisibility(View.VISIBLE);

				break;
			}

			default:
			{
				this.progressBar.setVisibility(View.INVISIBLE);
				this.tokenLayout.setVisibility(View.INVISIBLE);
				this.transactionIdText.setVisibility(View.INVISIBLE);
				this.tokenInput.setVisibility(View.INVISIBLE);
				if (this.curState == TransactionCodeDialogState.ErrorOccurred)
				{
					// A generic error text is used when there is no result, no error info or no
					// message.
					if (this.sendCodeInformation == null
					    || this.sendCodeInformation.getErrorInfo() == null
					    || this.sendCodeInformation.getErrorInfo().mErrorMessage == null)
					{
						this.informationText.setText(resources.getString(R.string.dialog_transaction_code_get_information_error));
					}
					else
					{
						String errorMsg = this.sendCodeInformation.getErrorInfo().mErrorMessage;

						// The message is wrapped in an exception only to pass it to the SDK's web
						// service error receiver, together with the call type and the current
						// workstep id.
						WebServiceWrongResultException e = new WebServiceWrongResultException(errorMsg);

						// inform webservice error receiver about webservice
						// error
						if (SdkManager.sharedInstance()
						              .onWebServiceResultError(WebServiceResult.TransactionCode_Error,
						                                       WebServiceCall.SendTransactionCode_v2,
						                                       e,
						                                       WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()) == false)
						{
							// A false return means no receiver took the error, so the dialog shows
							// a message that ErrorHandler picks from the error id and text.
							this.informationText.setText(ErrorHandler.getSpecificErrorMessage(this.sendCodeInformation.getErrorInfo().mErrorID,
							                                                                  errorMsg));
						}
						else
						{
							// error was handeled by web service result error
							// receiver, thus cancel the transaction code

							SendTransactionCodeInformation info = this.sendCodeInformation;
							// When a receiver handled the error, the pending code is canceled,
							// autostepping is stopped and the dialog closes without showing the
							// error.
							TransactionCodeHandler.cancelTransactionCode_v1(info != null
							                                                ? info.getTransactionId()
							                                                : "");

							AutoSteppingHandler.sAutostepping = false;
							AutoSteppingHandler.sAutosteppingPaused = false;
							super.dismiss();
						}
					}

				}
				else if (this.curState == TransactionCodeDialogState.TransactionCodeCanceled)
				{
					this.informationText.setText(resources.getString(R.string.dialog_transaction_code_was_canceled));
				}
				else
				{
					// state NONE
					this.informationText.setText("");
				}

				// Clears the id and token so that a later token state starts with empty fields.
				this.transactionIdText.setText("");
				this.tokenInput.setText("");

				Button neutralButton = this.getButton(DialogInterface.BUTTON_NEUTRAL);
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setText(resources.getString(R.string.retryText));

				// Signing needs a valid code, so only retry and cancel remain here.
				this.getButton(DialogInterface.BUTTON_POSITIVE)
				    .setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				// Dismissing first does not clear the field, so the token is still read from it
				// afterwards.
				this.dismiss();
				String token = this.tokenInput.getText()
				                              .toString();

				// The stored result is passed as it is, so it is null when no error-free result
				// has arrived.
				SignHandler.handleTransactionCodeSignButtonClick(this.sendCodeInformation,
				                                                 token,
				                                                 WorkstepDocumentHandler.mWorkstepDocument);
				break;

			default:
				// The negative button lands here. A code is canceled only in the two token states,
				// with an empty id when no result is stored.
				if (this.curState == TransactionCodeDialogState.WaitingForTokenInput
				    | this.curState == TransactionCodeDialogState.WaitingForAlreadySendtTokenInput)
				{
					// cancel pending transaction code
					SendTransactionCodeInformation info = this.sendCodeInformation;
					TransactionCodeHandler.cancelTransactionCode_v1(info != null ? info.getTransactionId() : "");
				}
				// Autostepping and its pause flag are both cleared on every exit through this
				// branch.
				AutoSteppingHandler.sAutostepping = false;
				AutoSteppingHandler.sAutosteppingPaused = false;
				super.dismiss();
				break;
		}
	}

	public SendTransactionCodeInformation getTransactionCodeResult()
	{
		return this.sendCodeInformation;
	}

	/**
	 * A null or ErrorInfo result becomes a null sendCodeInformation. Any other result is kept as a
	 * SendTransactionCodeInformation.
	 */
	public void setTransactionCodeResult(AbstractWebServiceResult codeResult)
	{
		if (codeResult == null
		    || codeResult instanceof ErrorInfo == true)
		{
			this.sendCodeInformation = null;
		}
		else
		{
			this.sendCodeInformation = ((SendTransactionCodeInformation) codeResult);
		}

		// A result that carries its own error info also counts as an error. Only an error-free
		// result clears the canceled flag and opens token input.
		if (this.sendCodeInformation == null
		    || this.sendCodeInformation.getErrorInfo() != null)
		{
			// error occurred
			this.setCurState(TransactionCodeDialogState.ErrorOccurred);
		}
		else
		{
			this.transactionCodeCanceled = false;

			this.setCurState(TransactionCodeDialogState.WaitingForTokenInput);
		}

	}

	/**
	 * Returns true only for a stored, uncanceled result whose expiration is known and still ahead.
	 * For example, an expiration five minutes from now gives true, and one that passed a second
	 * ago gives false.
	 */
	public boolean isTransactionCodeStillValid()
	{
		if (this.sendCodeInformation == null
		    | this.transactionCodeCanceled == true)
		{
			return false;
		}

		if (this.sendCodeInformation.getExpirationDateTime() == null)
		{
			// unknown expiration date time
			return false;
		}

		Date currentDate = new Date();
		return (currentDate.before(this.sendCodeInformation.getExpirationDateTime()));
	}

	/**
	 * Mark the pending transaction code as canceled and make this information
	 * visible
	 */
	public void transactionCodeSuccessfullyCanceled()
	{
		this.transactionCodeCanceled = true;

		this.setCurState(TransactionCodeDialogState.TransactionCodeCanceled);
	}

	@Override
	public void show()
	{
		// super.show must run first because the buttons exist only after the dialog has been
		// created.
		super.show();

		// Setting the listener on the button itself replaces the dialog's own click handling.
		// Resend therefore keeps the dialog open and never reaches onClick.
		this.getButton(DialogInterface.BUTTON_NEUTRAL)
		    .setOnClickListener(new View.OnClickListener()
		    {
			    @Override
			    public void onClick(View v)
			    {
				    // use the current selected area as transaction code region
				    TransactionCodeHandler.sendTransactionCode_v2(AppMembers.sDocumentView.mAktRect,
				                                                  true);
			    }
		    });

		// Restoring runs only when a non-empty saved bundle is present.
		if (TransactionCodeHandler.sSavedInstanceState != null
		    && TransactionCodeHandler.sSavedInstanceState.isEmpty() == false)
		{
			Parcelable transactionCodeResultParcelable = TransactionCodeHandler.sSavedInstanceState.containsKey("transactionCodeResult")
			                                                                                       ? TransactionCodeHandler.sSavedInstanceState.getParcelable("transactionCodeResult")
			                                                                                       : null;

			SendTransactionCodeInformation result = null;
			if (transactionCodeResultParcelable != null)
			{
				result = (SendTransactionCodeInformation) transactionCodeResultParcelable;
			}

			// The result is applied first, which picks a state from it; the saved ordinal then
			// overrides that state.
			this.setTransactionCodeResult(result);

			TransactionCodeDialogState[] states = TransactionCodeDialogState.values();
			// Without a saved ordinal the default is states.length - 1, which is 5 for the six
			// constants and therefore NONE.
			int ordinal = TransactionCodeHandler.sSavedInstanceState.getInt("transactionDialogStateOrdinal",
			                                                                states.length - 1);

			this.setCurState(states[ordinal]);

			// Cleared so the saved values are applied once and not again on the next show.
			TransactionCodeHandler.sSavedInstanceState = null;
		}
	}
}
