/*
 * Decides which action bar menu items are shown and enabled, using the current workstep's
 * policies, the spectator lock state, user preferences, storage permissions, screen width and app
 * flavor. applyPolicyToMenu is the entry point and runs four passes in a fixed order: lock items,
 * general items (close, sync all, save and send), editing items, then help and settings. The
 * passes share the document and policy info captured by the constructor, the externally assigned
 * mDocumentLockState, and the document list replaced on each call. Every item is looked up by id
 * and skipped when the menu lacks it, so one policy instance can drive menus that contain
 * different subsets of items.
 */
package com.evberel.ui;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentLockState;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the workstep document it was built for; create a new instance when the open document
 * changes, because the constructor is the only place these fields are set.
 */
public class ActionBarPolicy {

    // minimum display width in pixels for the sync buttons to be shown
    private static final int MIN_SYNC_WIDTH_PIXELS = 540;

    /**
     * Stays null when built without a document; applyGeneralPolicies then falls back to a map
     * where every policy is false.
     */
    private WorkStepInformation workstepInfo = null;
    /**
     * Null means no open document: close, lock and unlock are hidden, and every editing item is
     * hidden through the missing policy.
     */
    private WorkstepDocument workstepDocument = null;
    /**
     * Assigned from outside and only read here; null counts as an unknown lock state, which hides
     * both lock items and never triggers the spectator restriction.
     */
    public DocumentLockState mDocumentLockState;
    /**
     * Replaced by each applyPolicyToMenu call and may become null; readers treat null like an
     * empty list.
     */
    private ArrayList<WorkstepDocument> documents;

    /**
     * A null document leaves both fields null and only initialises an empty document list.
     */
    public ActionBarPolicy(WorkstepDocument wsd) {
        if (wsd != null) {
            workstepInfo = wsd.getWorkstepInfo();
            workstepDocument = wsd;
        }
        documents = new ArrayList<WorkstepDocument>();
    }

    /**
     * applyDefaultValue acts as a master switch for most editing items; passing false hides them
     * regardless of policy. isDrawerFullyOpen is false only when spectator mode is on and the
     * document is LOCKED. For example, with spectator mode on and state LOCKED, close, settings,
     * help and about are all hidden, while applyLockState, which ignores this flag, still shows
     * the unlock item.
     */
    public void applyPolicyToMenu(Menu menu, boolean applyDefaultValue, ArrayList<WorkstepDocument> docs) {
        documents = docs;

        SharedPreferences prefs = AppContext.mPreferences.getPreferences();
        Resources res = AppContext.mResources;

        boolean isSpectatorModeEnabled = prefs.getBoolean(res.getString(R.string.pref_key_spectator_mode)
                , res.getBoolean(R.bool.pref_default_spectator_mode));

        // Runs before the other passes and reads only the lock state and preferences, so its
        // result does not depend on isDrawerFullyOpen.
        applyLockState(menu, applyDefaultValue);

        boolean isDrawerFullyOpen = true;
        if (mDocumentLockState != null && isSpectatorModeEnabled && mDocumentLockState == DocumentLockState.LOCKED) {
            isDrawerFullyOpen = false;
        }

        applyGeneralPolicies(menu, isDrawerFullyOpen);
        applyEditingItems(menu, applyDefaultValue, isDrawerFullyOpen);
        applyHelpAndSettingsItems(menu, isDrawerFullyOpen);
    }

    /**
     * Items the policy allows are shown only while the drawer flag is true; items the policy
     * forbids are hidden regardless. The storage permission and save/send submenu blocks run after
     * the policy loop and override what it set.
     */
    private void applyGeneralPolicies(Menu menu, boolean isDrawerFullyOpen) {
        HashMap<GeneralPolicyTypes, Boolean> generalPolicies;
        // Without workstep info every general policy is false, so the loop below hides save,
        // template, send, open-with, document link and view-in.
        if (workstepInfo == null) {
            generalPolicies = createDefaultGeneralPolicies(false);
        } else {
            generalPolicies = workstepInfo.mPolicyInfo.mGeneralPolicies;
        }

        boolean isDocumentViewerOnlyMode = NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode();

        Set<GeneralPolicyTypes> set = generalPolicies.keySet();

        MenuItem item = menu.findItem(R.id.opt_close);
        if (item != null) {
            // Close needs an open document and is suppressed in document-viewer-only mode.
            if (workstepDocument != null) {
                item.setVisible(!isDocumentViewerOnlyMode && isDrawerFullyOpen);
                item.setEnabled(!isDocumentViewerOnlyMode && isDrawerFullyOpen);
            } else {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }

        item = menu.findItem(R.id.opt_send_feedback);
        if (item != null) {
            item.setVisible(isDrawerFullyOpen);
            item.setEnabled(isDrawerFullyOpen);
        }

        // Sync all is shown only when the preference is on, at least one listed document is
        // unsynced, the display is at least MIN_SYNC_WIDTH_PIXELS wide and this is the client app.
        // On a 480-pixel-wide screen it stays hidden even with unsynced documents.
        item = menu.findItem(R.id.opt_sync_all);
        if (item != null) {

            SharedPreferences prefs = AppContext.mPreferences.getPreferences();
            Resources res = AppContext.mResources;

            boolean showSyncButton = prefs.getBoolean(res.getString(R.string.pref_key_show_sync_button)
                    , res.getBoolean(R.bool.pref_default_show_sync_button));
            int width = AppContext.mResources.getDisplayMetrics().widthPixels;

            boolean hasMoreUnsyncedWorksteps = false;
            // Stops at the first unsynced document; a null or empty list counts as having nothing
            // to sync.
            if (documents != null) {
                Iterator<WorkstepDocument> it = documents.iterator();
                while (it.hasNext()) {
                    if (it.next().isUnSynced()) {
                        hasMoreUnsyncedWorksteps = true;
                        break;
                    }
                }
            }

            if (!showSyncButton || !hasMoreUnsyncedWorksteps || width < MIN_SYNC_WIDTH_PIXELS || !AppContext.isClientApp()) {
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                item.setVisible(isDrawerFullyOpen);
                item.setEnabled(isDrawerFullyOpen);
            }
        }

        // Four slots that each policy key fills with the items it controls; keys with no items
        // clear all slots so nothing from a previous iteration is applied again.
        MenuItem itemSave = null;
        MenuItem itemEmail = null;
        MenuItem itemOpenWithEmail = null;
        MenuItem itemViewIn = null;

        // The two policies touch disjoint item ids, so the unspecified iteration order of the
        // HashMap does not change the outcome.
        for (GeneralPolicyTypes gpt : set) {
            switch (gpt) {
                case AllowSaveDocument:
                    itemSave = menu.findItem(R.id.opt_save);
                    itemEmail = menu.findItem(R.id.opt_set_as_template);
                    itemOpenWithEmail = null;
                    itemViewIn = null;
                    break;
                case AllowEmailDocument:
                    itemSave = menu.findItem(R.id.opt_send);
                    itemEmail = menu.findItem(R.id.opt_open_with);
                    itemOpenWithEmail = menu.findItem(R.id.opt_send_documentlink);
                    itemViewIn = menu.findItem(R.id.opt_view_in);
                    break;
                default:
                    itemSave = null;
                    itemEmail = null;
                    itemOpenWithEmail = null;
                    itemViewIn = null;
            }
            if (itemSave != null) {
                // A policy value of true still hides the item when the drawer flag is false; false
                // hides it regardless.
                boolean value = generalPolicies.get(gpt);
                if (value) {
                    value = isDrawerFullyOpen;
                }
                itemSave.setVisible(value);
                itemSave.setEnabled(value);
            }
            if (itemEmail != null) {
                boolean value = generalPolicies.get(gpt);
                if (value) {
                    value = isDrawerFullyOpen;
                }
                // The set-as-template entry is never offered in the standalone app, whatever the
                // save policy says.
                if (itemEmail.getItemId() == R.id.opt_set_as_template && AppContext.isStandaloneApp()) {
                    itemEmail.setVisible(false);
                    itemEmail.setEnabled(false);
                } else {
                    itemEmail.setVisible(value);
                    itemEmail.setEnabled(value);
                }
            }
            if (itemOpenWithEmail != null) {
                boolean value = generalPolicies.get(gpt);
                if (value) {
                    value = isDrawerFullyOpen;
                }
                // The send-document-link entry is likewise never offered in the standalone app.
                if (itemOpenWithEmail.getItemId() == R.id.opt_send_documentlink && AppContext.isStandaloneApp()) {
                    itemOpenWithEmail.setVisible(false);
                    itemOpenWithEmail.setEnabled(false);
                } else {
                    itemOpenWithEmail.setVisible(value);
                    itemOpenWithEmail.setEnabled(value);
                }
            }
            if (itemViewIn != null) {
                boolean value = generalPolicies.get(gpt);
                if (value) {
                    value = isDrawerFullyOpen;
                }
                itemViewIn.setVisible(value);
                itemViewIn.setEnabled(value);
            }
        }

        // disable 'save' option if there is no storage permission given for now.
        item = menu.findItem(R.id.opt_save);
        // Only the enabled state changes below unless no storage permission is in use; visibility
        // keeps what the policy loop set.
        if (item != null) {
            if (!PermissionsHandler.sharedInstance().isAnyStoragePermissionActive()) {
                // no storage permission is in use, thus don't show the button
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                // Once permission is granted the item is enabled, even if the loop above had
                // disabled it through the policy.
                if (PermissionsHandler.sharedInstance().hasStoragePermission()) {
                    item.setEnabled(true);
                } else {
                    PermissionState wPS = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionState rPS = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);
                    // Disabled only when both write and read are permanently denied; any other
                    // combination still lets the app request permission.
                    if (wPS == PermissionState.DENIED_ALWAYS && rPS == PermissionState.DENIED_ALWAYS) {
                        // the user selected 'Never show permission request again' thus we can never request permission until he reverts it over the settings dialog
                        item.setEnabled(false);
                    } else {
                        // if at least one permission is in NOT_REQUESTED or DENIED state we can activate the menu item because we can request the permission from the user.
                        item.setEnabled(true);
                    }
                }
            }
        }

        MenuItem saveSendItem = menu.findItem(R.id.opt_submenu_save_send);
        if (saveSendItem != null) {
            // Only acts when the item actually owns a submenu.
            SubMenu subMenu = saveSendItem.getSubMenu();
            if (subMenu != null) {
                // The parent entry is shown when any child is visible at this point.
                saveSendItem.setVisible(subMenu.hasVisibleItems());

                boolean isSaveDocumentAllowed = true;
                // Reads the policy from the document held statically by WorkstepDocumentHandler,
                // not from this instance's document. Only an explicit false hides the items; a
                // missing entry leaves save allowed. Send, open-with and view-in are hidden here
                // even though the loop above governed them through the email policy.
                if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowSaveDocument) != null && !WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowSaveDocument)) {
                    isSaveDocumentAllowed = false;
                    MenuItem itemSend = subMenu.findItem(R.id.opt_send);
                    if (itemSend != null) {
                        itemSend.setEnabled(false);
                        itemSend.setVisible(false);
                    }
                    MenuItem itemOpenWith = subMenu.findItem(R.id.opt_open_with);
                    if (itemOpenWith != null) {
                        itemOpenWith.setEnabled(false);
                        itemOpenWith.setVisible(false);
                    }
                    MenuItem itemSubMenuViewIn = subMenu.findItem(R.id.opt_view_in);
                    if (itemSubMenuViewIn != null) {
                        itemSubMenuViewIn.setEnabled(false);
                        itemSubMenuViewIn.setVisible(false);
                    }
                }

                // Template usage comes from a resource default, not from a user preference.
                boolean useTemplateUsage = AppContext.mResources.getBoolean(R.bool.pref_default_enable_template_usage);
                MenuItem exportAsTemplate = subMenu.findItem(R.id.opt_set_as_template);
                if (exportAsTemplate != null) {
                    // workflows of workflow documents that are already finished or rejected cannot be moved into a template
                    if (WorkstepDocumentHandler.mWorkstepDocument != null && (WorkstepDocumentHandler.mWorkstepDocument.isRejected() || WorkstepDocumentHandler.mWorkstepDocument.isFinished())) {
                        exportAsTemplate.setEnabled(false);
                    } else {
                        exportAsTemplate.setEnabled(useTemplateUsage && AppContext.isClientApp() && isSaveDocumentAllowed);
                    }
                    // Equivalent to visible only when templates are on, this is the client app and
                    // saving is allowed.
                    exportAsTemplate.setVisible(!useTemplateUsage || !AppContext.isClientApp() || !isSaveDocumentAllowed ? false : true);
                }
            }
        }

        MenuItem openHelpItem = menu.findItem(R.id.opt_open_help);
        // Only the standalone app hides help here; otherwise the item is left as it was.
        if (openHelpItem != null && AppContext.isStandaloneApp()) {
            openHelpItem.setVisible(false);
            openHelpItem.setEnabled(false);
        }
    }

    /**
     * Covers six policy keys, all set to the same value; AllowRotatingPages is not among them. The
     * only call here passes false.
     */
    private HashMap<GeneralPolicyTypes, Boolean> createDefaultGeneralPolicies(boolean set) {
        HashMap<GeneralPolicyTypes, Boolean> generalPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
        generalPolicies.put(GeneralPolicyTypes.AllowSaveDocument, set);
        generalPolicies.put(GeneralPolicyTypes.AllowEmailDocument, set);
        generalPolicies.put(GeneralPolicyTypes.AllowPrintDocument, set);
        generalPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, set);
        generalPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, set);
        generalPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, set);

        return generalPolicies;
    }

    /**
     * Per-document editing items depend on both the general policies and the current possible
     * actions. When either map or the document chain is missing, applyDefaultValue is forced to
     * false, which hides every item that is gated on it.
     */
    private void applyEditingItems(Menu menu, boolean applyDefaultValue, boolean isDrawerFullyOpen) {

        // When true, category header items are shown above groups that have visible entries.
        boolean groupTitlingOptions = AppContext.mResources.getBoolean(R.bool.pref_default_edit_document_submenu_use_titles);

        boolean isLockingPolicyAvailable = false;
        // Each later dereference of workstepDocument and its policy maps relies on this flag being
        // true.
        if (workstepDocument != null && workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
            isLockingPolicyAvailable = true;
        } else {
            applyDefaultValue = false;
        }

        boolean isDocumentViewerOnlyMode = NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode();

        // disable tasks option
            MenuItem itemTasks = menu.findItem(R.id.opt_tasks);
            MenuItem itemAttachment = menu.findItem(R.id.opt_attachments);

            if (workstepDocument != null && workstepDocument.isNavigationDrawerTaskTabFragmentAvailable()) {
                if (itemTasks != null) {
                    itemTasks.setVisible(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                    itemTasks.setEnabled(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                    if (itemAttachment != null) {
                        if (itemTasks.isVisible()) {
                            itemAttachment.setVisible(false);
                            itemAttachment.setEnabled(false);
                        } else {
                            if (AttachAndAppendHandler.hasAttachments()) {
                                itemAttachment.setVisible(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                                itemAttachment.setEnabled(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                            } else {
                                itemAttachment.setVisible(false);
                                itemAttachment.setEnabled(false);
                            }
                        }
                    }
                } else if (itemAttachment != null) {
                    if (AttachAndAppendHandler.hasAttachments()) {
                        itemAttachment.setVisible(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                        itemAttachment.setEnabled(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                    } else {
                        itemAttachment.setVisible(false);
                        itemAttachment.setEnabled(false);
                    }
                }
            } else if (itemTasks != null) {
                itemTasks.setVisible(false);
                itemTasks.setEnabled(false);
                if (itemAttachment != null) {
                    if (AttachAndAppendHandler.hasAttachments()) {
                        itemAttachment.setVisible(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                        itemAttachment.setEnabled(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                    } else {
                        itemAttachment.setVisible(false);
                        itemAttachment.setEnabled(false);
                    }
                }
            } else if (itemAttachment != null) {
                if (AttachAndAppendHandler.hasAttachments()) {
                    itemAttachment.setVisible(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                    itemAttachment.setEnabled(applyDefaultValue && !isDocumentViewerOnlyMode && isDrawerFullyOpen);
                } else {
                    itemAttachment.setVisible(false);
                    itemAttachment.setEnabled(false);
                }
            }

        MenuItem item = menu.findItem(R.id.opt_sync);
        if (item != null) {

            SharedPreferences prefs = AppContext.mPreferences.getPreferences();
            Resources res = AppContext.mResources;

            boolean showSyncButton = prefs.getBoolean(res.getString(R.string.pref_key_show_sync_button)
                    , res.getBoolean(R.bool.pref_default_show_sync_button));
            int width = AppContext.mResources.getDisplayMetrics().widthPixels;

            // isLockingPolicyAvailable is checked before isSyncable, so workstepDocument is never
            // dereferenced while it is null.
            if (!showSyncButton || !isLockingPolicyAvailable || !workstepDocument.isSyncable() || width < MIN_SYNC_WIDTH_PIXELS || !AppContext.isClientApp()) {
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                item.setVisible(applyDefaultValue && isDrawerFullyOpen);
                item.setEnabled(applyDefaultValue && isDrawerFullyOpen);
            }
        }

        MenuItem undoItem = menu.findItem(R.id.opt_undo);

        boolean isUndoActionPolicyAvailable = false;
        // Reads the undo entry only when the policy maps exist; the value is unboxed from the
        // current possible actions map.
        if (isLockingPolicyAvailable) {

            HashMap<CurrentPossibleActionTypes, Boolean> cpa = workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions;
            if (cpa.get(CurrentPossibleActionTypes.UndoLastAction)) {
                isUndoActionPolicyAvailable = true;
            }
        }

        if (undoItem != null) {

            if (isLockingPolicyAvailable && !isUndoActionPolicyAvailable) { // if undo isn't allowed then the button should be invisible
                undoItem.setVisible(false);
                undoItem.setEnabled(false);
            } else {
                // With a known policy that allows undo, only the drawer flag matters, not
                // applyDefaultValue.
                if (isLockingPolicyAvailable) {
                    undoItem.setVisible(isDrawerFullyOpen);
                    undoItem.setEnabled(isDrawerFullyOpen);
                } else {
                    // Reached only without a policy, where applyDefaultValue has already been
                    // forced false, so undo ends up hidden.
                    undoItem.setVisible(applyDefaultValue && isDrawerFullyOpen);
                    undoItem.setEnabled(applyDefaultValue && isDrawerFullyOpen);
                }
            }
        }

        // These visibility flags feed the page category header further down.
        boolean addTextAnnotationVisible = false;
        item = menu.findItem(R.id.opt_annotation);
        if (item != null) {
            if (isLockingPolicyAvailable && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddTextAnnotations)) {
                addTextAnnotationVisible = applyDefaultValue && isDrawerFullyOpen;
                item.setVisible(addTextAnnotationVisible);
                item.setEnabled(addTextAnnotationVisible);
            } else {
                // Always evaluates to false; the applyDefaultValue term does not change the
                // result.
                item.setVisible(applyDefaultValue && false); // if policy not available, then set invisible, till we know, that the policy is available
                item.setEnabled(applyDefaultValue && false);
            }
        }

        boolean addSignInAnnotationVisible = false;
        item = menu.findItem(R.id.opt_sign);
        if (item != null) {
            if (isLockingPolicyAvailable && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAndSignField)) {
                addSignInAnnotationVisible = applyDefaultValue && isDrawerFullyOpen;
                item.setVisible(addSignInAnnotationVisible);
                item.setEnabled(addSignInAnnotationVisible);
            } else {
                item.setVisible(applyDefaultValue && false); // if policy not available, then set invisible, till we know, that the policy is available
                item.setEnabled(applyDefaultValue && false);
            }
        }

        // add 'Add freehand annotation'
        boolean freeHandAnnotationVisible = false;
        item = menu.findItem(R.id.opt_freehand_annotation);
        if (item != null) {
            if (isLockingPolicyAvailable && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddFreeHandAnnotation)) {
                freeHandAnnotationVisible = applyDefaultValue && isDrawerFullyOpen;
                item.setVisible(freeHandAnnotationVisible);
                item.setEnabled(freeHandAnnotationVisible);
            } else {
                item.setVisible(applyDefaultValue && false); // if policy not available, then set invisible, till we know, that the policy is available
                item.setEnabled(applyDefaultValue && false);
            }
        }
        // The freehand mark entry mirrors the freehand annotation entry exactly.
        item = menu.findItem(R.id.opt_freehand_annotation_mark);
        if (item != null) {
            item.setVisible(freeHandAnnotationVisible);
            item.setEnabled(freeHandAnnotationVisible);
        }

        boolean addPictureAnnotationVisible = false;
        item = menu.findItem(R.id.opt_add_picture_annotation);
        if (item != null) {
            // A missing AddPictureAnnotation entry is treated as not allowed rather than unboxed.
            if (isLockingPolicyAvailable && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation) != null && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation)) {
                addPictureAnnotationVisible = applyDefaultValue && isDrawerFullyOpen;
                item.setVisible(addPictureAnnotationVisible);
                item.setEnabled(addPictureAnnotationVisible);
            } else {
                item.setVisible(applyDefaultValue && false); // if policy not available, then set invisible, till we know, that the policy is available
                item.setEnabled(applyDefaultValue && false);
            }
        }

        // Rotation precedence: a RotatePages current action decides when present; otherwise
        // finished or rejected documents hide the item; otherwise the AllowRotatingPages general
        // policy decides; a missing entry there also hides it. For example, RotatePages absent,
        // document still open, AllowRotatingPages true, applyDefaultValue true and drawer open
        // shows the item.
        item = menu.findItem(R.id.opt_rotate);
        if (item != null) {
            if (!isLockingPolicyAvailable) {
                item.setVisible(applyDefaultValue && false); // if policy not available, then set invisible, till we know, that the policy is available
                item.setEnabled(applyDefaultValue && false);
            } else {
                if (workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RotatePages) != null) {
                    if (!workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RotatePages)) {
                        item.setVisible(false);
                        item.setEnabled(false);
                    } else {
                        item.setVisible(applyDefaultValue && isDrawerFullyOpen);
                        item.setEnabled(applyDefaultValue && isDrawerFullyOpen);
                    }
                } else {
                    if (workstepDocument.isFinishedOrRejected()) {
                        item.setVisible(false);
                        item.setEnabled(false);
                    } else {
                        if (workstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRotatingPages) != null) {
                            if (!workstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRotatingPages)) {
                                item.setVisible(false);
                                item.setEnabled(false);
                            } else {
                                item.setVisible(applyDefaultValue && isDrawerFullyOpen);
                                item.setEnabled(applyDefaultValue && isDrawerFullyOpen);
                            }
                        } else {
                            item.setVisible(false);
                            item.setEnabled(false);
                        }
                    }
                }

            }
        }

        boolean attachAndAppendVisible = false;
        item = menu.findItem(R.id.opt_attachment);
        if (item != null) {
            // Either attaching a file or appending a document is enough to show the combined
            // entry.
            if (isLockingPolicyAvailable && (workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment)
                    || workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AppendDocument))) {
                attachAndAppendVisible = applyDefaultValue && isDrawerFullyOpen;
                item.setVisible(attachAndAppendVisible);
                item.setEnabled(attachAndAppendVisible);
            } else {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }

        MenuItem category = menu.findItem(R.id.opt_edit_document_category_page);
        if (category != null) {
            // The page header appears only with titling on and at least one page-level editing
            // item visible; for example, with only freehand visible the header is shown.
            category.setVisible(groupTitlingOptions && (addSignInAnnotationVisible || addTextAnnotationVisible || freeHandAnnotationVisible || addPictureAnnotationVisible));
        }
        category = menu.findItem(R.id.opt_edit_document_category_document);
        if (category != null) {
            // The document header depends only on the attach-and-append item.
            category.setVisible(groupTitlingOptions && (attachAndAppendVisible));
        }

        MenuItem itemAddText = menu.findItem(R.id.opt_document_editing);
        if (itemAddText != null) {
            SubMenu subMenu = itemAddText.getSubMenu();
            if (subMenu != null) {
                // Evaluated after all children above have been set, so an editing submenu with no
                // visible entries is hidden.
                itemAddText.setVisible(subMenu.hasVisibleItems());
            }
        }


        item = menu.findItem(R.id.opt_finish);
        if (item != null) {

            SharedPreferences prefs = AppContext.mPreferences.getPreferences();
            Resources res = AppContext.mResources;

            // first check, whether finish and reject ist allowed at all
            boolean finishAndRejectPossible = prefs.getBoolean(res.getString(R.string.pref_key_actionbar_finish_reject_buttons), res.getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));

            // second check the preference, whether the finish button is possible to show or not
            boolean finishButtonPossible = res.getBoolean(R.bool.pref_default_actionbar_finish);

            // third check the finish policies
            if (!finishAndRejectPossible || !finishButtonPossible || !isLockingPolicyAvailable || !workstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep) || !workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument)) {
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                item.setVisible(applyDefaultValue && isDrawerFullyOpen);
                item.setEnabled(applyDefaultValue && isDrawerFullyOpen);
            }
        }
        item = menu.findItem(R.id.opt_reject);
        if (item != null) {

            SharedPreferences prefs = AppContext.mPreferences.getPreferences();
            Resources res = AppContext.mResources;

            // first check, whether finish and reject ist allowed at all
            boolean finishAndRejectPossible = prefs.getBoolean(res.getString(R.string.pref_key_actionbar_finish_reject_buttons), res.getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));

            // second check the preference, whether the reject button is possible to show or not
            boolean rejectButtonPossible = res.getBoolean(R.bool.pref_default_actionbar_reject);

            // third check the policies
            if (!finishAndRejectPossible || !rejectButtonPossible || !isLockingPolicyAvailable || !workstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep) || !workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep)) {
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                item.setVisible(applyDefaultValue && isDrawerFullyOpen);
                item.setEnabled(applyDefaultValue && isDrawerFullyOpen);
            }
        }

        boolean recentlistExists = false;
        // The recent-documents list counts as present when this file exists in the app's private
        // files directory.
        File file = new File(AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
        if (file.exists()) {
            recentlistExists = true;
        }

        boolean hasDocumentsInRecentDocumentList = false;
        if (documents != null && !documents.isEmpty()) {
            hasDocumentsInRecentDocumentList = true;
        }

        MenuItem removeRecentlistItem = menu.findItem(R.id.opt_remove_recentlist);
        if (removeRecentlistItem != null) {
            // Hidden only when neither the file nor any listed document exists; otherwise it
            // follows viewer-only mode and the drawer flag.
            if (!hasDocumentsInRecentDocumentList && !recentlistExists) {
                removeRecentlistItem.setEnabled(false);
                removeRecentlistItem.setVisible(false);
            } else {
                removeRecentlistItem.setEnabled(!isDocumentViewerOnlyMode && isDrawerFullyOpen);
                removeRecentlistItem.setVisible(!isDocumentViewerOnlyMode && isDrawerFullyOpen);
            }
        }
    }

    /**
     * Lock and unlock are never both shown: at most the one matching the current state appears.
     * Both are hidden unless applyDefaultValue, spectator mode, a known lock state and an open
     * document are all present. For example, UNLOCKED shows only lock, and LOCKED shows only
     * unlock.
     */
    private void applyLockState(Menu menu, boolean applyDefaultValue) {
        SharedPreferences prefs = AppContext.mPreferences.getPreferences();
        Resources res = AppContext.mResources;

        boolean isSpectatorModeEnabled = prefs.getBoolean(res.getString(R.string.pref_key_spectator_mode)
                , res.getBoolean(R.bool.pref_default_spectator_mode));

        MenuItem itemLock = menu.findItem(R.id.opt_lock_document);
        MenuItem itemUnlock = menu.findItem(R.id.opt_unlock_document);

        boolean lockPossible = false;
        boolean unlockPossible = false;
        if (applyDefaultValue && isSpectatorModeEnabled && mDocumentLockState != null && workstepDocument != null) {
            lockPossible = (mDocumentLockState == DocumentLockState.UNLOCKED);
            unlockPossible = (mDocumentLockState == DocumentLockState.LOCKED);
        }

        if (itemLock != null) {
            itemLock.setEnabled(lockPossible);
            itemLock.setVisible(lockPossible);
        }
        if (itemUnlock != null) {
            itemUnlock.setEnabled(unlockPossible);
            itemUnlock.setVisible(unlockPossible);
        }
    }

    /**
     * Settings, help, about and purchase items all follow the drawer flag, so a locked spectator
     * view hides them.
     */
    private void applyHelpAndSettingsItems(Menu menu, boolean isDrawerFullyOpen) {
        MenuItem item = menu.findItem(R.id.opt_prefs);
        if (item != null) {
            item.setVisible(isDrawerFullyOpen);
            item.setEnabled(isDrawerFullyOpen);
        }

        item = menu.findItem(R.id.opt_submenu_help);
        if (item != null) {
            item.setVisible(isDrawerFullyOpen);
            item.setEnabled(isDrawerFullyOpen);
        }

        item = menu.findItem(R.id.opt_inapp_purchase);
        if (item != null) {
            // The purchase entry also needs purchases enabled and a loaded inventory; without
            // either it is hidden even with the drawer open.
            if (!InAppBillingHelper.sharedInstance().enableInAppPurchases() || !InAppBillingHelper.sharedInstance().isInventoryAvailable()) {
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                item.setVisible(isDrawerFullyOpen);
                item.setEnabled(isDrawerFullyOpen);
            }
        }

        item = menu.findItem(R.id.opt_license);
        if (item != null) {
            // the license entry is hidden in every app flavor
            if (AppContext.isStandaloneApp()) {
                item.setVisible(false);
                item.setEnabled(false);
            } else {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }

        item = menu.findItem(R.id.opt_about);
        if (item != null) {
            item.setVisible(isDrawerFullyOpen);
            item.setEnabled(isDrawerFullyOpen);
        }

        // Only the client app shows a sync state button; it is removed from layout (GONE) while
        // locked in spectator mode and restored otherwise.
        if (AppContext.isClientApp()) {
            if (!isDrawerFullyOpen) {
                SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.GONE);
            } else {
                SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.VISIBLE);
            }
        }
    }
}
