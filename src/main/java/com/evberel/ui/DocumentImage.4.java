package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener
{
	private static int flowCounterA = 1;
	private static int flowCounterB = 0;
	private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);
	private GestureDetectorCompat mGestureDetector;

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SIGNificantLog.d("Documentimage, onActivityResult!");
        // Set before the switch, so every branch runs with this instance registered and the flags
        // updated.
        AppContext.mCurrentActivity = this;
        AppContext.mCurrentDocumentImage = this;
        AppMembers.sIntentIsRunning = false;
        AppMembers.sOnActivityForResultCalled = true;
        DialogHandler.getInstance().setFragmentManager(this);

		switch (requestCode)
		{						
			case 1:
                // Only the canceled branch runs this. The other branches call autoStepNext
                // directly.
                Runnable onFinish = () -> AutoSteppingHandler.autoStepNext();
                if (AppMembers.sDocumentView != null) {
                    AppMembers.sDocumentView.setClickable(true);
                }
                if (resultCode == Activity.RESULT_OK) {
                    // handle correct signing
					String workstepId = data.getExtras().getString("com.evberel.signature.ibundle_aktWorkstepId");
					// Captured before the lookup below may replace the current document, so the
					// posted handler receives the document that was displayed when the result
					// arrived, which may be null or a different workstep.
					final WorkstepDocument wsd = WorkstepDocumentHandler.mWorkstepDocument;
					// match document to signed workstep id
					if (wsd == null || wsd.getWorkstepId() == null || !wsd.getWorkstepId().equals(workstepId))
					{
						SIGNificantLog.d("Currently displayed workstep is null or is not the signed one");
						// If no stored document matches the signed id, the current document stays
						// on screen unchanged.
						WorkstepDocument aktd = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
						if (aktd != null)
						{
							WorkstepDocumentHandler.mWorkstepDocument = aktd;
							WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
							SIGNificantLog.d("Correct workstep found and loaded to screen.");
						}
					}

					if (AppMembers.sDocumentView != null) {
						// Posted to the view's message queue, so it runs after this callback
						// returns. If there is no document view, the signature result is not
						// handled at all.
						AppMembers.sDocumentView.post(() -> SignHandler.handleOnActivityResultCaptureSignature(data, resultCode, wsd));
					}
                } else if (resultCode == Activity.RESULT_CANCELED) { // handle canceled
                    SIGNificantLog.d("onActivityResult, Activity.RESULT_CANCELED");
                    if (AppMembers.sDocumentView != null) {
                        AppMembers.sDocumentView.unsetAktRect();
                        AppMembers.sDocumentView.unsetPictureRect();
                    }
                    //send cancel to sdk callback
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
                        SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
                                AppMembers.sDocumentView.mAktRect.mId,
                                resultCode);
                    } else {
                        SIGNificantLog.d("onActivityResult, REQUESTCODECAPTURE, workstep document oder workstepid sind null!");
                    }
                    // Both flags are cleared before stepping, so the step below starts with
                    // autostepping off and not paused.
                    AutoSteppingHandler.sAutostepping = false;
                    AutoSteppingHandler.sAutosteppingPaused = false;
                    onFinish.run();
                } else if (resultCode == Activity.RESULT_FIRST_USER || resultCode == 2) {
                    WorkstepDocument currentDocument = WorkstepDocumentHandler.mWorkstepDocument;
                    SdkManager.sharedInstance().onDocumentLoadedToScreen(
                            currentDocument != null ? currentDocument.getWorkstepIdOnServer() : null, false);
                    AutoSteppingHandler.autoStepNext();
                }
				break;			

			case 11:
                if (AppMembers.sDocumentView != null) {
                    AppMembers.sDocumentView.setClickable(true);
                }
                if (resultCode == Activity.RESULT_OK) {
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
                        SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
                                AppMembers.sDocumentView.mAktRect.mId,
                                resultCode);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");
                    if (AppMembers.sDocumentView != null) {
                        AppMembers.sDocumentView.unsetAktRect();
                    }
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
                        SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(
                                WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(),
                                AppMembers.sDocumentView.mAktRect.mId,
                                resultCode);
                    } else {
                        SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: workstep document or workstepid is null!");
                    }
                    AutoSteppingHandler.sAutostepping = false;
                    AutoSteppingHandler.sAutosteppingPaused = false;
                    AutoSteppingHandler.autoStepNext();
                } else if (resultCode == 2) {
                    AutoSteppingHandler.autoStepNext();
                }
				break;

			// Every result code is forwarded unchanged. The branches exist only to mark the OK,
			// canceled and other cases.
			case 12:
				// handle correct
				if (resultCode == Activity.RESULT_OK) {
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				// handle error or canceled
				else if (resultCode == Activity.RESULT_CANCELED) {//=0
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				} else {//=unknown
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				break;

			// Handled the same way as request code 12.
			case 13:
				// handle correct
				if (resultCode == Activity.RESULT_OK) {
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				// handle error or canceled
				else if (resultCode == Activity.RESULT_CANCELED) {//=0
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				} else {//=unknown
					PictureAnnotationHandler.onActivityResult(requestCode, resultCode, data);
				}
				break;

			case 14:
				// handle correct
				if (resultCode == Activity.RESULT_OK) {
                    // create the device uuid once the needed permissions allow it
					if(PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(DocumentImage.this)) {
                        // Constructed for its side effect. The instance itself is not kept.
                        new DeviceUuidFactory(this);
					}
				}
				break;

			case 16:
				FileExplorerHelper.getInstance().onActivityResult(requestCode, resultCode, data);
				break;

			case 15:
				QrCodeHelper.getInstance().onActivityResult(requestCode, resultCode, data);
				break;

			case 3:
			case 5:
			case 6:
				AttachAndAppendHandler.onActivityResult(requestCode, resultCode, data);
				break;

			case 8:
			case 9:
				LockPatternHandler.onActivityResult(requestCode, resultCode, data);
				break;

			case 17:
                boolean isReadExternalStoragePermissionAlreadyRequested = false;
                UsedPermission cachedUsedPermission = null;
                if (PermissionsHandler.sharedInstance().mUsedPermissions != null) {
                    // The first entry of either storage type wins. Entries after it are never
                    // checked.
                    for (UsedPermission usedPermissionElem : PermissionsHandler.sharedInstance().mUsedPermissions) {
                        if (usedPermissionElem.isOfType(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            isReadExternalStoragePermissionAlreadyRequested = true;
                            cachedUsedPermission = usedPermissionElem;
                            break;
                        }
                        if (usedPermissionElem.isOfType(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                            isReadExternalStoragePermissionAlreadyRequested = true;
                            cachedUsedPermission = usedPermissionElem;
                            break;
                        }
                    }
                }
                // With no storage permission on record, nothing is forwarded to the permissions
                // handler.
                if(!isReadExternalStoragePermissionAlreadyRequested){
                    break;
                }

                // 1. Generate int array of already granted permissions
                int[] usedPermissionGrantResults = new int[cachedUsedPermission.mPermissionNames.length];
                int idx = 0;
                while(idx < usedPermissionGrantResults.length) {
                    usedPermissionGrantResults[idx] = PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(DocumentImage.this, cachedUsedPermission.mPermissionNames[idx]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    ++idx;
                }

                // 2. Mimic System behavior and call onRequestPermissionsResult
                PermissionsHandler.sharedInstance().onRequestPermissionsResult(cachedUsedPermission.mRequestCode, cachedUsedPermission.mPermissionNames, usedPermissionGrantResults,true);
				break;

            // Unknown request codes are only logged, and only for OK or canceled results.
            default:
                if(resultCode == Activity.RESULT_OK){
                    SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_OK, requestcode: " + String.valueOf(requestCode));
                }
                else if(resultCode == Activity.RESULT_CANCELED){//=0
                    SIGNificantLog.d("onActivityResult, unknown Activity.RESULT_CANCELED");
                }
                break;
		}
		// Called after all handling, so the base class forwards the result to fragments only once
		// this activity has processed it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LocationHandler.onPause();
		// Clears the flag set in onActivityResult, so it does not carry over past the next pause.
		AppMembers.sOnActivityForResultCalled = false;
		SIGNificantLog.d("nDocumentImage, onPause!");

		// save the current view state into the displayed workstep document
		if(AppMembers.sDocumentView != null
				&& WorkstepDocumentHandler.mWorkstepDocument != null)
		{
			// Saves using the document's own current page index and reference number. This is
			// skipped if either the view or the document is missing.
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
		}

		// Runs even when nothing was saved above.
		preserveActiveDocument();
	}
}
