package com.evberel.handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.UrlUtils;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.dialog.GenericSimpleDialog;
import java.util.ArrayList;

public class WorkstepDocumentHandler {
    // State values that steer the branch selection below.
    private static int controlFlowState = 1;
    static final String FOLDER_KEY = "folder";
    public static WorkstepDocument mWorkstepDocument = null;
    private static int controlFlowCounter;

    public static void loadWorkstepDocumentFromUri(final Intent pLaunchedFromIntent, Uri pLaunchedFromUri,
                                                   boolean pOnlyLeadingWorkstep, boolean pAfterUploadClosing) {
        int step = controlFlowCounter + 93;
        controlFlowState = step % 128;
        if (pLaunchedFromUri == null) {
            SIGNificantLog.e("Significant",
                    "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
            return;
        }

        String lScheme = pLaunchedFromUri.getScheme();
        if (lScheme != null) {
            step = controlFlowCounter + 9;
            controlFlowState = step % 128;
            if (pLaunchedFromUri.toString().contains("licenseactivation")) {
                if (AppContext.isClientApp()) {
                    String userAccount = pLaunchedFromUri
                            .getQueryParameter("ActivationEmail");
                    LicenseHandler.getLicenseDetailsForUser_v1(
                            UrlUtils.createUrlPreFromQueryParameters(pLaunchedFromUri),
                            userAccount);
                } else {
                    SIGNificantLog.e("This type of license is not available for this app type", null);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WRONG_LICENSE_TYPE);
                }
                return;
            } else if (!lScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)) {
                int[] encodedScheme = {-2127485043, -1027255326};
                int encodedSchemeLength = 3 - ExpandableListView.getPackedPositionChild(0L);
                Object[] decodedScheme = new Object[1];
                decodeString(encodedScheme, encodedSchemeLength, decodedScheme);
                if (!lScheme.equalsIgnoreCase(((String) decodedScheme[0]).intern())) {
                    step = controlFlowState + 117;
                    controlFlowCounter = step % 128;
                    int[] encodedOtherScheme = {-2127485043, -1027255326, -1432816411, -1001943420};
                    float scrollFriction = ViewConfiguration.getScrollFriction();
                    int encodedOtherSchemeLength = 6 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
                    Object[] decodedOtherScheme = new Object[1];
                    decodeString(encodedOtherScheme, encodedOtherSchemeLength, decodedOtherScheme);
                    if (!lScheme.equalsIgnoreCase(((String) decodedOtherScheme[0]).intern())) {
                        SIGNificantLog.d("Significant",
                                "Significant loadWorkstepDocumentFromUri, kein significant scheme: ".concat(lScheme));
                        // No, it is not.. then try to interpret it as a simple file: uri.

                        ArrayList<Uri> lAddedFileUriList = new ArrayList<Uri>();
                        lAddedFileUriList.add(pLaunchedFromUri);

                        WorkstepDocumentHandler.loadWorkstepFromNonSignificantUri(
                                pLaunchedFromIntent, lAddedFileUriList,
                                pOnlyLeadingWorkstep, pAfterUploadClosing);
                        return;
                    }
                }
            }

            // SIGNificant app gestartet mit server url
            SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, url: " + "host: "
                    + pLaunchedFromUri.getHost() + ", "
                    + "Authority: " + pLaunchedFromUri.getAuthority() + ", " + "Fragment: "
                    + pLaunchedFromUri.getFragment() + ", " + "LastPathSegment: "
                    + pLaunchedFromUri.getLastPathSegment() + ", " + "Path: "
                    + pLaunchedFromUri.getPath() + ", " + "getPathSegments: "
                    + pLaunchedFromUri.getPathSegments() + ", "
                    + "query: " + pLaunchedFromUri.getQuery());

            // erzeuge workstep url:
            String lServer = pLaunchedFromUri.getHost();
            Bundle lLaunchIntentParams = UrlUtils
                    .splitUri(pLaunchedFromUri);

            String serverProtocol;
            String serverName;

            if (!TextUtils.isEmpty(serverName = lLaunchIntentParams
                    .getString("server"))) { // setze angegebenen server name (ersetze intent filter wert)
                lServer = serverName;
            }
            if (!TextUtils.isEmpty(serverProtocol = lLaunchIntentParams
                    .getString("protocol"))) { // setze angegebenes protokoll (ersetze intent filter wert)
                step = controlFlowState + 47;
                controlFlowCounter = step % 128;
                lScheme = serverProtocol;
            }
            int lPort = lLaunchIntentParams.getInt("portnumber");

            String lPath = lLaunchIntentParams.getString("path");

            String lFolderName = lLaunchIntentParams.getString("FolderName");
            boolean removeAfterFinish = false;
            if (lFolderName == null) {
                step = controlFlowState + 69;
                controlFlowCounter = step % 128;
                if (step % 2 != 0) {
                    try {
                        int failure = 62 / 0;
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                lFolderName = "Inbox";
            }
            else {
                String removeAfterFinishFromUrl = pLaunchedFromUri.getQueryParameter("RemoveFolderAfterFinish");
                if (removeAfterFinishFromUrl != null && removeAfterFinishFromUrl.equals("True")) {
                    removeAfterFinish = true;
                }
            }
            Folder folder = new Folder(lFolderName, removeAfterFinish);
            FolderList folderList = FolderHandler.sFolderList;
            if (folderList != null) {
                folderList.addFolder(folder);
            }

            ArrayList<String> lWorkstepIdList = new ArrayList<String>(
                    pLaunchedFromUri.getQueryParameters("WorkstepId"));

            ArrayList<Folder> folderlist = new ArrayList<Folder>();
            for (int i = 0; i < lWorkstepIdList.size(); i++) {
                step = controlFlowState + 35;
                controlFlowCounter = step % 128;
                folderlist.add(folder);
            }

            // workstepidlist und templateInfolist miteinander joinen
            ArrayList<String> templateList = new ArrayList<String>(
                    pLaunchedFromUri.getQueryParameters("templateName"));

            if (lScheme != null && !lScheme.trim().isEmpty() && lServer != null) {
                step = controlFlowState + 53;
                controlFlowCounter = step % 128;
                if (!lServer.trim().isEmpty() && lWorkstepIdList.size() > 0) {
                    if (!templateList.isEmpty()) {
                        if (TemplateHandler.sTemplatesList == null) {
                            SIGNificantLog.d(
                                    "Significant loadWorkstepDocumentFromUri, erzeuge neue leere mTemplatesList!");
                            TemplateHandler.sTemplatesList = new Bundle();
                        }

                        ArrayList<TemplateDefinition> lAllTemplatesFromIntent = new ArrayList<TemplateDefinition>();
                        for (int i = 0; i < templateList.size()
                                && i < lWorkstepIdList.size(); i++) {
                            step = controlFlowState + 7;
                            controlFlowCounter = step % 128;
                            String lTemplateName = templateList.get(i);
                            if (step % 2 != 0) {
                                try {
                                    throw null;
                                } catch (Throwable t) {
                                    throw t;
                                }
                            }

                            if (lTemplateName != null
                                    && lTemplateName.length() != 0) {
                                SIGNificantLog.d(
                                        "Significant loadWorkstepDocumentFromUri, template "
                                                + lTemplateName + " wird geladen!");
                                TemplateDefinition lTemplateDef = new TemplateDefinition(
                                        lScheme, lServer, lPort, lPath,
                                        lWorkstepIdList.get(i), lTemplateName);
                                lAllTemplatesFromIntent.add(lTemplateDef);
                            }

                        }

                        if (lAllTemplatesFromIntent.size() > 0) {
                            // Die Anfrage ist gueltig, also beginne mit der
                            // Verarbeitung.
                            TemplateHandler
                                    .processTemplatesFromIntent(lAllTemplatesFromIntent);
                        }
                        return; // Nothing else to do.
                    }

                    WorkstepDocument lDummyWorkstepDocument = mWorkstepDocument;

                    // Lade die angeforderten Arbeitsschritte in einen
                    // leeren Dokumentcontainer.
                    WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(
                            lWorkstepIdList, folderlist, lServer, lPort,
                            lScheme, lPath, pOnlyLeadingWorkstep);

                    if (!AppContext.isCurrentActivityCaptureSignature()) {
                        step = controlFlowCounter + 45;
                        controlFlowState = step % 128;
                        if (lWorkstepIdList.size() == 1) {
                            step = controlFlowState + 99;
                            controlFlowCounter = step % 128;
                            if (step % 2 != 0) {
                                loadWorkstepDocumentToScreen(true, true, false);
                                return;
                            }
                            loadWorkstepDocumentToScreen(true, false, true);
                            return;
                        }
                    }

                    // Wir sorgen dafuer, dass die alten Kontrollstrukturen
                    // wiederhergestellt werden.
                    if (lDummyWorkstepDocument != null) {
                        // Wir stellen das merken an dieser Stelle nur sicher.
                        mWorkstepDocument = lDummyWorkstepDocument;
                        loadWorkstepDocumentToScreen(true,
                                false, true);
                    } else {
                        mWorkstepDocument = null;
                    }

                    startWorkstepDownloadInBackground();

                    return;
                }
            }
        } else {
            SIGNificantLog.e("Significant",
                    "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!",
                    null);
            return;
        }

        // Falls wir hier ankommen, ist irgendetwas schief gelaufen!
        AppContext.mCurrentActivity.showDialog(28);
    }

    public static void loadWorkstepFromNonSignificantUri(ArrayList<Uri> sDataUriList, boolean pAfterUploadClosing) {
        int step = controlFlowState + 45;
        controlFlowCounter = step % 128;
        if (step % 2 == 0) {
            loadWorkstepFromNonSignificantUri(null, sDataUriList, false, pAfterUploadClosing);
        } else {
            loadWorkstepFromNonSignificantUri(null, sDataUriList, true, pAfterUploadClosing);
        }
        step = controlFlowCounter + 113;
        controlFlowState = step % 128;
        if (step % 2 != 0) {
            return;
        }
        try {
            throw null;
        } catch (Throwable t) {
            throw t;
        }
    }
}
