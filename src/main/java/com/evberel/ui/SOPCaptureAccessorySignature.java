package com.evberel.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.handler.FileHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.BaseNotification;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;
import com.evberel.signonphone.local.SOPAccessoryCommunication;

import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;

public class SOPCaptureAccessorySignature
        extends AbstractSOPCaptureSignature<SOPAccessoryCommunication>
        implements IAccessorySetupListener, SOPAccessoryCommunication.AccessoryCommunicationDataReadListener {

    private final static  String  TAG = "SOPCaptureAccessorySignature";

    private AccessoryServiceConnection accessoryConnection;

    private SignatureTaskAccessoryData currentSignatureTask;

    private Timer signatureFinishedTimer;
    private Timer noUserInteractionTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without USB accessory support the activity finishes with an error and returns before any
        // service binding.
        boolean accessorySigningAvailable = AccessoryService.supportsUSBAccessoryAndIsItEnabled(this);
        SIGNificantLog.i(TAG, "Supporting accessory signing: " + accessorySigningAvailable);
        if (!accessorySigningAvailable) {
            finishWithError("ERR_ACCESSORY_0001");
            return;
        }

        // after a view is created, we want to establish the connection to the accessory service
        this.accessoryConnection = new AccessoryServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                super.onServiceConnected(name, service);
                // Once bound, the notification reports waiting for a signature task; on disconnect
                // it reports waiting for a connection.
                showForegroundNotification(R.string.accessory_foregroundservice_notification_sigtask_waiting);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                super.onServiceDisconnected(name);
                showForegroundNotification(R.string.accessory_foregroundservice_notification_connection_waiting);
            }
        };
        accessoryConnection.addAccessorySetupListener(this);
        // BIND_AUTO_CREATE starts AccessoryService if it is not running yet.
        bindService(new Intent(this, AccessoryService.class), accessoryConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.mConnectedToClient) {
            if (this.mCommunication != null && this.mServerIdentifier != null) {
                // The read listener is added before connecting. onDisconnectSignatureClicked
                // removes it again.
                this.mCommunication.addAccessoryCommunicationDataReadListener(this);
                this.mCommunication.connect(this.mServerIdentifier);
                this.mConnectedToClient = this.mCommunication.isConnected();
            }
        }
        // Re-derived on every resume, even when the block above was skipped, so a connection that
        // dropped while paused clears the flag.
        this.mConnectedToClient = (this.mCommunication != null && this.mCommunication.isConnected());

        // no sign mode on resume, thus we stop the sigview
        stopSigView();

        showWaitingNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // as we can get into this state, while this activity is paused, we need to cancel this state if this
        // is the case - thus let's do this...
        if (this.mCurrentlyInSignMode) {
            SIGNificantLog.i(TAG, "SOPCaptureAccessorySignature activity was paused, while currently applying any signature! Thus we need to cancel it now...");
            // onCancelSignatureClicked also sends Cancel to a connected client, so the client does
            // not keep waiting for this signature.
            onCancelSignatureClicked();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a finishing activity unbinds. A destroy without finishing leaves the binding and
        // the listener registered.
        if (this.isFinishing()) {
            if (this.accessoryConnection != null) {
                // this activity is going to stop - thus we show the foreground notification
                // for waiting on a connection before unbinding
                showForegroundNotification(R.string.accessory_foregroundservice_notification_connection_waiting);
                unbindService(this.accessoryConnection);
                this.accessoryConnection.removeAccessorySetupListener(this);
                // Nulling the connection keeps any later onDestroy from unbinding twice, and makes
                // later foreground notification calls no-ops.
                this.accessoryConnection = null;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // as we can get into this state, while this activity is stopped, we need to cancel this state if this
        // is the case - thus let's do this...
        if (this.mCurrentlyInSignMode) {
            SIGNificantLog.i(TAG, "SOPCaptureAccessorySignature activity was paused, while currently applying any signature! Thus we need to cancel it now...");
            onCancelSignatureClicked();
        }

        // we are finishing the signature process if we hit the back button
        SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult("onBackPressed");
        onDisconnectSignatureClicked();
    }

    private void showWaitingNotification() {
        boolean showProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
        String signatureTxt = getString(R.string.signonphone_TextViewWaitingForSigningTask);
        String txt;
        if (this.mConnectedToClient) {
            txt = getString(R.string.signonphone_TextViewConnectedToClient, this.mServerIdentifier.getDisplayName())
                    .concat("\n")
                    .concat(signatureTxt);
        } else {
            txt = signatureTxt;
        }

        showNotificationText(showProgressBar, txt);
    }

    @Override
    protected void onCancelSignatureClicked() {
        // The cancel button stays unclickable while state is reset and Cancel is forwarded.
        this.mCancelButton.setClickable(false);
        this.resetSignatureState();
        if (this.mConnectedToClient) {
            if (this.mCommunication != null) {
                this.mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Cancel"));
            }
        }
        this.mCancelButton.setClickable(true);
    }

    private void resetSignatureState() {
        // The task is cleared before setSignatureAvailable(false) below, so that call does not
        // restart the no user interaction timer for a task that is being dropped.
        this.currentSignatureTask = null;

        this.mCurrentlyInSignMode = false;
        this.setSignatureAvailable(false);
        this.stopSigView();
        this.showWaitingNotification();
    }

    @Override
    protected void onRetrySignatureClicked() {
        // setSignatureAvailable(false) inside clearSignature restarts the no user interaction
        // timer while the task stays set, so a retry gets a fresh idle timeout.
        this.clearSignature();
        if (this.mConnectedToClient) {
            if (this.mCommunication != null) {
                this.mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Retry"));
            }
        }
    }

    private void clearSignature() {
        if (this.mSigView != null) {
            this.mSigView.clear();
        }
        this.setSignatureAvailable(false);
    }

    @Override
    protected void onSkipSignatureClicked() {
        // Local state is reset before the client learns that Skip was chosen.
        this.resetSignatureState();
        if (this.mConnectedToClient) {
            if (this.mCommunication != null) {
                this.mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Skip"));
            }
        }
    }

    @Override
    protected void onDisconnectSignatureClicked() {
        // in case we are connected to the accessory, we stop listening to its data before finishing
        if (this.mConnectedToClient) {
            if (this.mCommunication != null) {
                // we disable our communication to not react to the events fired by the data tunnel, while we are trying to finish the activity
                this.mCommunication.removeAccessoryCommunicationDataReadListener(this);
            }
        }
        this.finishActivity();
    }

    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu popupMenu) {
        if (this.mConnectedToClient && this.mCurrentlyInSignMode) {
            // create the menu if we do have a valid current task
            if (this.currentSignatureTask != null && this.currentSignatureTask.mClickableAreas != null) {
                // Menu item ids start at 1, not 0, so no item id equals Menu.NONE (0); the area at
                // list index i-1 gets id i, e.g. the third area gets id 3.
                for (int i = 1; i <= this.currentSignatureTask.mClickableAreas.size(); i++) {
                    final AccessoryClickableArea clickableArea = this.currentSignatureTask.mClickableAreas.get(i - 1);
                    // every item which is not handled within the actual top bar, will be positioned inside
                    // the overflow menu...
                    if (clickableArea != null && clickableArea.isNotHandledInTopbar()) {
                        // The order equals the id, so menu items keep the task's list order.
                        final MenuItem item = popupMenu.getMenu().add(Menu.NONE, i, i, clickableArea.mName);

                        boolean enabled = true;
                        // an item which needs signature data is only enabled if signature data is recorded
                        if (clickableArea.mNeedsSignatureData) {
                            // An area that needs signature data stays disabled until the view
                            // holds packets.
                            enabled = (this.mSigView != null && this.mSigView.hasSignaturePackets());
                        }

                        item.setEnabled(enabled);
                    }
                }
            }
        }
    }

    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item) {
        boolean processed = false;

        if (this.mConnectedToClient && this.mCommunication != null) {
            if (this.mCurrentlyInSignMode) {
                // forward the clicked area if we do have a valid current task
                if (this.currentSignatureTask != null && this.currentSignatureTask.mClickableAreas != null) {
                    // Turns the 1-based menu item id back into a list index, e.g. id 3 reads area
                    // 2; any id outside the current task's list is ignored and false is returned.
                    final int position = item.getItemId() - 1;
                    if ((position >= 0) && (position < this.currentSignatureTask.mClickableAreas.size())) {
                        final AccessoryClickableArea signatureTaskArea = this.currentSignatureTask.mClickableAreas.get(position);
                        if (signatureTaskArea != null) {
                            this.mCommunication.forwardClickableAreaClicked(signatureTaskArea);
                            processed = true;
                        }
                    }
                }
            }
        }
        return processed;
    }

    @Override
    protected void toggleHeaderButtons(boolean hideWhileSigning) {
        super.toggleHeaderButtons(hideWhileSigning);

        // our skip button will be hidden or shown dependent on if the accessory wants to create it, or not
        if (this.mSkipButton != null) {
            boolean shouldEnabled = false;
            if (this.mConnectedToClient &&
                    this.mCurrentlyInSignMode &&
                    this.currentSignatureTask != null &&
                    this.currentSignatureTask.mClickableAreas != null) {

                for (final AccessoryClickableArea area : this.currentSignatureTask.mClickableAreas) {
                    // The first area named "Skip", in any case, decides the button. It is enabled
                    // if the area needs no signature data or packets are already recorded.
                    if (area != null && !TextUtils.isEmpty(area.mName) && area.mName.equalsIgnoreCase("Skip")) {
                        shouldEnabled = !area.mNeedsSignatureData || (this.mSigView != null && this.mSigView.hasSignaturePackets());
                        break;
                    }
                }
            }
            this.mSkipButton.setEnabled(shouldEnabled);
            // A disabled Skip button is also removed from the layout.
            this.mSkipButton.setVisibility(shouldEnabled ? View.VISIBLE : View.GONE);
        }

        // our overflow button will be hidden or shown dependent on if the accessory wants to create it, or not
        if (this.mOverflowButton != null) {
            boolean hasItemsInOverflowMenu = false;
            if (this.mConnectedToClient &&
                    this.mCurrentlyInSignMode &&
                    this.currentSignatureTask != null &&
                    this.currentSignatureTask.mClickableAreas != null) {

                for (final AccessoryClickableArea area : this.currentSignatureTask.mClickableAreas) {
                    // The overflow button shows only if at least one area is not handled in the
                    // top bar, matching the items that onCreateOverflowButtonPopupMenu adds.
                    if (area != null && area.isNotHandledInTopbar()) {
                        hasItemsInOverflowMenu = true;
                        break;
                    }
                }

            }
            this.mOverflowButton.setEnabled(hasItemsInOverflowMenu);
            this.mOverflowButton.setVisibility(hasItemsInOverflowMenu ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean processCompletedSignature(boolean fireInvokeSignatureChanged) {
        // Accept is forwarded only when finalizing succeeded and a client is connected.
        boolean ret = this.finalizeSignature(fireInvokeSignatureChanged);

        // we do signal those clicks only if we are successful to do so...
        if (ret) {
            // the signature procedure was not cancelled.... thus let's send an accepted to our client...
            if (this.mConnectedToClient) {
                if (this.mCommunication != null) {
                    this.mCommunication.forwardClickableAreaClicked(new AccessoryClickableArea("Accept"));
                }
            }
        }

        return ret;
    }

    private boolean finalizeSignature(boolean fireInvokeSignatureChanged) {
        boolean ret = super.processCompletedSignature(fireInvokeSignatureChanged);

        if (ret) {
            if (this.mSigView != null) {
                // The view is stopped and the progress text shown only when at least one packet
                // was recorded.
                if (this.mSigView.getSignaturePackets() != null && this.mSigView.getSignaturePackets().size() > 0) {
                    this.stopSigView();
                    if (this.mDisconnectButton != null) {
                        // The disconnect button is disabled while the view is stopped and the
                        // progress text is set, then enabled again at the end of this call.
                        this.mDisconnectButton.setClickable(false);
                        this.setViewEnabled(this.mDisconnectButton, false);
                    }

                    final boolean showProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
                    final String progressBarTxt = getString(R.string.signonphone_text_view_progress_signing_document);
                    this.showNotificationText(showProgressBar, progressBarTxt);

                    if (mDisconnectButton != null) {
                        this.mDisconnectButton.setClickable(true);
                        this.setViewEnabled(this.mDisconnectButton, true);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void setSignatureAvailable(boolean signatureAvailable) {
        super.setSignatureAvailable(signatureAvailable);

        // With a signature, only the idle timer is stopped. Without one, the finished timer is
        // stopped and, if a task is active, the idle timer is restarted.
        if (signatureAvailable) {
            // if there are currently any timers active - let's cancel them...
            this.cancelNoUserInteractionTimer();
        } else {
            // if there are currently any timers active - let's cancel them...
            this.cancelSignatureFinishedTimer();

            // now we wanna start the timer to monitor the user interaction
            // timer if there is currently any signature task applied...
            if (this.currentSignatureTask != null) {
                this.startNoUserInteractionTimer(this.currentSignatureTask.mNoUserInteractionTimeout);
            }
        }
    }

    @Override
    protected void stopSigView() {
        // Sign mode and task are cleared before the view is stopped, so a later
        // setSignatureAvailable(false) starts no idle timer until a new task arrives.
        this.mCurrentlyInSignMode = false;
        this.currentSignatureTask = null;

        super.stopSigView();
        this.showForegroundNotification(R.string.accessory_foregroundservice_notification_sigtask_waiting);
        // Both timers are stopped so that neither a cancel nor a completion fires after sign mode
        // has ended.
        this.cancelNoUserInteractionTimer();
        this.cancelSignatureFinishedTimer();
    }

    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        // Colour and stroke thickness come from the accessory's task (mStrokeColor,
        // mStrokeThickness), so the user may not change them.
        return false;
    }

    private void finishActivity() {
        this.finishWithResult(null, null);
    }

    private void finishWithError(final String errorCode) {
        this.finishWithResult(errorCode, "Error");
    }

    private void finishWithResult(final String errorCode, final String errorMessage) {
        final Intent intent = new Intent();
        // Error extras are only added when non-empty. finishActivity passes nulls and so sends
        // none, while finishWithError always sends the message "Error".
        if (!TextUtils.isEmpty(errorCode)) {
            intent.putExtra("intent_error_code", errorCode);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            intent.putExtra("intent_error_message", errorMessage);
        }
        // Tells the caller whether a client connection was live at finish time.
        intent.putExtra("intent_bundle_do_disconnect", mConnectedToClient);

        // The result is always RESULT_CANCELED, for a plain disconnect as well as for an error.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void notifySignaturePacketAdded(final Packet packet) {
        // we are restarting the signature finished timer now if there is currently any task applied...
        // this will be only executed if there is some active client connection
        this.cancelNoUserInteractionTimer();
        if (this.currentSignatureTask != null && this.mConnectedToClient) {
            this.startSignatureFinishedTimer(this.currentSignatureTask.mSignatureFinishedTimeout);
        }

        // Packets reach the client only while in sign mode with a live connection.
        if (this.mCommunication != null && this.mConnectedToClient && this.mCurrentlyInSignMode) {
            this.mCommunication.forwardSignaturePacket(packet);
        }
    }

    @Override
    public void onAccessoryPermissionGranted(final UsbAccessory accessory, boolean permissionGranted) {
    }

    @Override
    public void onAccessoryDetached(final UsbAccessory accessory) {
        finishWithError("ERR_ACCESSORY_0002");
    }

    @Override
    public void onAccessoryAttached(UsbAccessory accessory, boolean isConnected) {
        // ignore this event
    }

    @Override
    public <TAccessoryData extends AbstractAccessoryData> void onAccessoryCommunicationDataRead(final int id, final TAccessoryData accessoryData) {
        // Handled on the UI thread because the branches below change views, timers and sign-mode
        // fields.
        runOnUiThread(() -> {
            if (SOPCaptureAccessorySignature.this.mCommunication != null) {
                // Data read while no client connection is flagged is dropped.
                if (mConnectedToClient) {
                    if (accessoryData instanceof DeviceInformationAccessoryData) {
                        // Sends null device information when there is no signature view.
                        SOPCaptureAccessorySignature.this.mCommunication.forwardDeviceInformation(id, mSigView != null ? mSigView.getDeviceInformation() : null);
                    } else if (accessoryData instanceof SignatureTaskAccessoryData) {
                        SOPCaptureAccessorySignature.this.applySignatureTask(id, (SignatureTaskAccessoryData) accessoryData);
                    } else if (accessoryData instanceof ClickableAreaClickedAccessoryData) {
                        final AccessoryClickableArea clickableArea = ((ClickableAreaClickedAccessoryData) accessoryData).mClickableArea;
                        if (clickableArea != null && !TextUtils.isEmpty(clickableArea.mName)) {
                            // the clickable area is only applied if it needs no signature data or
                            // if we do have signature data recorded
                            if (!clickableArea.mNeedsSignatureData || (mSigView != null && mSigView.hasSignaturePackets())) {
                                // Names are matched case-sensitively here, while the Skip lookup
                                // in toggleHeaderButtons ignores case. Names not listed below are
                                // ignored.
                                switch (clickableArea.mName) {
                                    // accepting finalizes the current signature
                                    case "Accept":
                                    case "SignatureAccepted":
                                        // Calls finalizeSignature, not processCompletedSignature,
                                        // so an accept that came from the client is not sent back
                                        // to it as another Accept.
                                        SOPCaptureAccessorySignature.this.finalizeSignature(true);
                                        break;

                                    case "Cancel":
                                        // A Cancel from the client only resets local state; no
                                        // Cancel is forwarded back, unlike
                                        // onCancelSignatureClicked.
                                        SOPCaptureAccessorySignature.this.resetSignatureState();
                                        break;

                                    case "Retry":
                                        SOPCaptureAccessorySignature.this.clearSignature();
                                        break;
                                }
                            }
                        }
                    } else if (accessoryData instanceof ExchangeEncryptionPublicKeyAccessoryData) {
                        // we are answering to the key exchange procedure of the client
                        final ExchangeEncryptionPublicKeyAccessoryData exchangeEncryptionPublicKeyAccessoryData = (ExchangeEncryptionPublicKeyAccessoryData) accessoryData;
                        // Answers the client's key exchange with the curve X and Y coordinates it
                        // sent.
                        SOPCaptureAccessorySignature.this.mCommunication.exchangePublicKeys(id, exchangeEncryptionPublicKeyAccessoryData.getEncryptionPublicKeyEllipticCurveX(), exchangeEncryptionPublicKeyAccessoryData.getEncryptionPublicKeyEllipticCurveY());
                    }
                }
            }
        });
    }

    private void applySignatureTask(final int id, final SignatureTaskAccessoryData signatureTask) {
        // A null task, or a missing signature view, leaves the current state unchanged.
        if (signatureTask != null && this.mSigView != null) {
            // The task and sign mode are set before toggleHeaderButtons and setSignatureAvailable
            // run below. Those calls read them to build the Skip and overflow buttons and to start
            // the no user interaction timer with this task's timeout.
            this.currentSignatureTask = signatureTask;

            this.mCurrentlyInSignMode = true;
            this.showForegroundNotification(R.string.accessory_foregroundservice_notification_sigtask_applying);

            // name of this signature task, used for the background image and the sdk event
            final String name = "SoPAccessorySignature_" + id;
            // 1. Normalize background image (create temporary local file path)
            this.mSigView.setBackgroundImagePath(FileHandler.generateSignOnPhoneSigViewBackgroundImage(name, signatureTask.mSignatureBackgroundImage));

            // 2. set signature draw area
            if (signatureTask.mSignatureAreaInPixelsFromUpperLeft != null) {
                // The area is given in whole pixels measured from the upper-left corner.
                final int left = signatureTask.mSignatureAreaInPixelsFromUpperLeft.left();
                final int top = signatureTask.mSignatureAreaInPixelsFromUpperLeft.top();
                final int right = signatureTask.mSignatureAreaInPixelsFromUpperLeft.right();
                final int bottom = signatureTask.mSignatureAreaInPixelsFromUpperLeft.bottom();

                this.mSigView.setSignRectDoc(new RectF(left, top, right, bottom));
            }

            this.mSigView.setSigPositioning(signatureTask.mSignaturePositioning);

            // 3. set document area
            if (signatureTask.mDocumentAreaInPixelsFromUpperLeft != null) {
                final int left = signatureTask.mDocumentAreaInPixelsFromUpperLeft.left();
                final int top = signatureTask.mDocumentAreaInPixelsFromUpperLeft.top();
                final int right = signatureTask.mDocumentAreaInPixelsFromUpperLeft.right();
                final int bottom = signatureTask.mDocumentAreaInPixelsFromUpperLeft.bottom();

                this.mSigView.setSignBoundaryOverride(new RectF(left, top, right, bottom));
            }

            this.mSigView.setShowSignatureBackgroundAsFullScreen(false);
            this.mSigView.setSlideUpSignatureField(true);

            // store binding xml & biometric encryption certificate
            this.mBindingXML = IBinding.toString(signatureTask.mSignatureBinding);
            // The certificate is stored Base64-encoded.
            this.mBioEncryptCertificate = Base64.encode(signatureTask.mBiometricEncryptionCertificate);

            // handle texts
            this.mTexts = signatureTask.mTexts;
            // Falls back to an empty description when the task has no texts or no FieldDescription
            // entry.
            applyFieldDescriptorChanges(((this.mTexts != null) && this.mTexts.containsKey("FieldDescription")) ? this.mTexts.get("FieldDescription") : "");

            //Licensing
            this.mIsLicensed = signatureTask.mIsLicensed;

            // we are setting the color & stroke thickness of the signature
            this.mSigView.setSignatureColor(signatureTask.mStrokeColor);
            this.mSigView.setStrokeThickness(signatureTask.mStrokeThickness);

            // 4. Finally reset
            this.mSigView.reset();

            // 5. Show UI
            this.hideNotificationText();
            this.mSigView.setShowWatermark(!this.mIsLicensed);
            this.mSigView.setVisibility(View.VISIBLE);
            this.mSigView.setEnabled(true);
            if (this.mSignModeIndicator != null) {
                this.mSignModeIndicator.setVisibility(View.VISIBLE);
            }
            // Runs after the task is stored, so the Skip and overflow buttons reflect this task's
            // clickable areas.
            this.toggleHeaderButtons(false);
            // With a task now set, this starts the no user interaction timer from
            // mNoUserInteractionTimeout.
            this.setSignatureAvailable(false);

            // we wanna inform the sdk here, that a new signature task will be applied
            SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(name);
        }
    }

    /**
     * This method (re)starts the no user interaction timer. Any running timer is cancelled first,
     * a new one is only started for a timeout > 0.
     *
     * @param noUserInteractionTimeout The timeout in milliseconds after which the signature gets cancelled
     */
    private void startNoUserInteractionTimer(final long noUserInteractionTimeout) {
        // before processing and starting a timer, we are cancelling the timer, if there is currently any active
        // timer running...
        if (this.noUserInteractionTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the old one is dropped and a
            // new Timer is made for each start.
            this.noUserInteractionTimer.cancel();
            this.noUserInteractionTimer.purge();
            this.noUserInteractionTimer = null;
        }

        // A timeout of 0 or less leaves no timer running, which turns the idle cancel off.
        if (noUserInteractionTimeout > 0) {
            // Now we wanna start the no user interaction timer
            this.noUserInteractionTimer = new Timer();
            this.noUserInteractionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // as our timer will be executed in a different thread, we need to make
                    // sure the cancel method will be executed on ui thread
                    SOPCaptureAccessorySignature.this.runOnUiThread(SOPCaptureAccessorySignature.this::onCancelSignatureClicked);
                }
            }, noUserInteractionTimeout);
        }
    }

    /**
     * This method cancels the no user interaction timer (in case there is currently any active timer running)
     */
    private void cancelNoUserInteractionTimer() {
        if (this.noUserInteractionTimer != null) {
            this.noUserInteractionTimer.cancel();
            this.noUserInteractionTimer.purge();
            this.noUserInteractionTimer = null;
        }
    }

    /**
     * This method start a timer, if the signature finished timeout is bigger than 0 milliseconds.
     * After this timer is run out, the current signature will be finished.
     *
     * @param signatureFinishTimeout The timeout value in milliseconds
     */
    private void startSignatureFinishedTimer(final long signatureFinishTimeout) {
        // before processing and starting a timer, we are cancelling the timer, if there is currently any active
        // timer running...
        if (signatureFinishedTimer != null) {
            signatureFinishedTimer.cancel();
            signatureFinishedTimer.purge();
            signatureFinishedTimer = null;
        }

        // A timeout of 0 or less turns automatic completion off; the signature is then finished
        // only through Accept.
        if (signatureFinishTimeout > 0) {
            // Now we wanna start the signature finished timer...
            signatureFinishedTimer = new Timer();
            signatureFinishedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Goes through processCompletedSignature, so an Accept is sent to the client
                    // when finalizing succeeds.
                    SOPCaptureAccessorySignature.this.runOnUiThread(() -> processCompletedSignature(true));
                }
            }, signatureFinishTimeout);
        }
    }

    /**
     * This method cancels the signature finished timer (if any timer is currently active)
     */
    private void cancelSignatureFinishedTimer() {
        if (signatureFinishedTimer != null) {
            signatureFinishedTimer.cancel();
            signatureFinishedTimer.purge();
            signatureFinishedTimer = null;
        }
    }

    /**
     * Creates and displays the foreground notification to indicate whether this application is currently applying a
     * sigtask or just waiting for some.
     */
    private void showForegroundNotification(final int titleId) {
        // A title id of 0 is skipped.
        if (titleId != 0) {
            if (this.accessoryConnection != null) {
                final BaseNotification foregroundNotification = this.accessoryConnection.getAccessoryServiceForegroundNotification();
                if (foregroundNotification != null) {
                    foregroundNotification.setContentTitleId(titleId);
                    NotificationHandler.sharedInstance().showNotification(this, foregroundNotification, true);
                }
            }
        }
    }
}
