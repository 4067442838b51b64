package com.evberel.handler;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class WorkstepDocumentHandler {
    /**
     * Shared static state: the document currently worked on and all known documents. The list is
     * created lazily on first load.
     */
    public static WorkstepDocument mWorkstepDocument;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
    private static int flowCounter = 1;
    private static int lastFlowCounter;

    /**
     * Legt für noch nicht bekannte Workstep Ids lokale Workstep Dokumente an und startet den Download.
     *
     * @param workstepIdList  List with Workstep ids.
     * @param folderIdList    List with folders, one per workstep id.
     * @param server          Server host.
     * @param port            Server port, not used if 0 or less.
     * @param protocol        Server protocol.
     * @param path            Server path, may be null.
     * @param emptyPrevious   true = use the server credentials stored in the preferences.
     */
    public static void loadWorkstepsFromNewWorkstepList(ArrayList<String> workstepIdList, ArrayList<Folder> folderIdList, String server, int port, String protocol, String path, boolean emptyPrevious) {
        int previous;
        if (workstepIdList != null) {
            previous = lastFlowCounter + 43;
            flowCounter = previous % 128;
            if (previous % 2 == 0) {
                workstepIdList.isEmpty();
                throw null;
            }
            if (!workstepIdList.isEmpty()) {
                String portPart;
                if (port > 0) {
                    previous = flowCounter + 125;
                    lastFlowCounter = previous % 128;
                    portPart = ":" + port;
                } else {
                    portPart = "";
                }

                final String urlPre1 = protocol + "://" + server + portPart;
                String serverPath;
                if (path != null) {
                    serverPath = path;
                } else {
                    previous = flowCounter + 63;
                    lastFlowCounter = previous % 128;
                    serverPath = "";
                }
                final String urlPre2 = urlPre1 + CheckString.addSlash2Path(serverPath);
                // Every stored document's mURLpre has this form. The reuse check above compares
                // against it.
                final String urlPre = urlPre2 + "/WorkstepController.";
                if (mWorkstepDocumentList == null) {
                    SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mWorkstepDocumentList!");
                    mWorkstepDocumentList = new ArrayList<>();
                }

                mWorkstepDocument = null;
                boolean workstepDocumentGot = false;
                int position = 0;
                for (String workstepId : workstepIdList) {
                    for (WorkstepDocument workstepDocEntry : mWorkstepDocumentList) {
                        // An entry is reused only when both the id and the URL prefix match,
                        // ignoring case. The same id from another server gets its own new
                        // document.
                        if (!workstepDocEntry.getWorkstepId().equals(workstepId)
                                || !workstepDocEntry.mURLpre.equalsIgnoreCase(urlPre)) {
                            continue;
                        }
                        SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, eintrag mit id " + workstepId + " wurde schon in recent list gefunden, und wird ignoriert!");
                        mWorkstepDocument = workstepDocEntry;
                        // A reused document brings its own stored credentials. The shared web
                        // service is rebuilt for that document's URL prefix.
                        WebService.setAuthInRequestHeaderProperties(workstepDocEntry.mURLpre, workstepDocEntry.mServerUsername, workstepDocEntry.mServerPassword, workstepDocEntry, false);
                        AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                        workstepDocumentGot = true;
                        break;
                    }

                    if (!workstepDocumentGot) {
                        SIGNificantLog.i("Significant", "DocumentImage, loadWorkstepDocumentFromUri, create new local workstep document with id " + workstepId + " from server url " + urlPre2);
                        WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
                        mWorkstepDocument = workstepDocument;
                        workstepDocument.mPageIndex = 0;
                        workstepDocument.mDocRefNumber = 1;
                        workstepDocument.mURLpre = urlPre;
                        // folderIdList is indexed in parallel with workstepIdList, so it needs at
                        // least as many entries. position advances for reused ids too, which keeps
                        // the two lists aligned.
                        workstepDocument.mFolder = folderIdList.get(position);

                        boolean saveAllCredentials = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials));

                        SIGNificantLog.d("DocumentImage, loadWorkstepDocumentFromUri, save-checkbox: " + saveAllCredentials);

                        // Without "save all credentials" the document is bound to the current
                        // session id. null means no session restriction.
                        if (!saveAllCredentials) {
                            mWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
                        } else {
                            mWorkstepDocument.mUseCredentialsOnlyInSessionId = null;
                        }
                        String userName;
                        String password;
                        if (!emptyPrevious) {
                            previous = flowCounter + 125;
                            lastFlowCounter = previous % 128;
                            // credentials are taken from the "user:password" Authorization header
                            String authorization = AppMembers.sRequestHeaderProperties.get("Authorization");
                            if (authorization != null) {
                                previous = flowCounter + 51;
                                lastFlowCounter = previous % 128;
                                // Only the first two colon-separated parts are used. For example,
                                // "user:pa:ss" gives userName "user" and password "pa". A value
                                // without a colon gives null for both.
                                String[] credentials = authorization.split(":");
                                if (credentials.length > 1) {
                                    userName = credentials[0];
                                    password = credentials[1];
                                } else {
                                    userName = null;
                                    password = null;
                                }
                            } else {
                                userName = null;
                                password = null;
                            }
                            previous = flowCounter + 5;
                            lastFlowCounter = previous % 128;
                        } else {
                            // With emptyPrevious the credentials come from the preferences and
                            // default to "" when not stored.
                            userName = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
                            password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), "");
                        }
                        // Authentication is registered for urlPre2, the URL without the
                        // "/WorkstepController." suffix. The web service itself uses the full
                        // urlPre.
                        WebService.setAuthInRequestHeaderProperties(urlPre2, userName, password, mWorkstepDocument, emptyPrevious);
                        AppMembers.sWebService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                        mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
                        mWorkstepDocument.getDocument().useDefaultNames();
                        mWorkstepDocumentList.add(mWorkstepDocument);
                        FolderList folderList = FolderHandler.sFolderList;
                        if (folderList != null) {
                            folderList.addFolder(mWorkstepDocument.mFolder);
                        }

                        // before any downloads happened, ensure a correct order
                        Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());

                        String launchUrl1 = AppMembers.sUrlKeySignificantScheme + "://launch.app.example";
                        String launchUrl2 = launchUrl1 + "?WorkstepId=" + workstepId;
                        String launchUrl3 = launchUrl2 + "&server=" + server;
                        if (port > 0) {
                            launchUrl3 = launchUrl3 + "&port=" + port;
                        }
                        // The path parameter is added only when the path is not blank. The port
                        // parameter is added only when the port is above 0.
                        if (serverPath != null && serverPath.trim().length() > 0) {
                            launchUrl3 = launchUrl3 + "&path=" + serverPath;
                        }
                        String launchUrl5 = launchUrl3 + "&protocol=" + protocol;

                        // New documents are registered with their launch URI as downloading.
                        // Reused ones only get their state updated.
                        SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepLink, mWorkstepDocument, Uri.parse(launchUrl5), SyncState.downloading);
                        DocumentImage.updateGlobalSyncState();
                    } else {
                        SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.downloading);
                        DocumentImage.updateGlobalSyncState();
                        // Reset per id, so the next id is looked up fresh instead of inheriting
                        // this match.
                        workstepDocumentGot = false;
                    }
                    position++;
                }

                // mWorkstepDocument now holds the document of the last id in the list. A
                // background download starts only when there is none, or when that document has
                // workstep info and all page images.
                WorkstepDocument currentWorkstepDocument = mWorkstepDocument;
                if (currentWorkstepDocument != null) {
                    previous = lastFlowCounter + 13;
                    flowCounter = previous % 128;
                    if (previous % 2 == 0) {
                        throw null;
                    }
                    if (currentWorkstepDocument.mWorkstepInfo != null && currentWorkstepDocument.allPageImagesDownloaded()) {
                        startWorkstepDownloadInBackground();
                    }
                } else {
                    startWorkstepDownloadInBackground();
                }
                previous = flowCounter + 79;
                lastFlowCounter = previous % 128;
            }
        }
    }

    /**
     * Parses a bulk load XML string and loads folders, worksteps, templates and advertisement
     * screens from it. Returns false for empty input or a parse error. Otherwise it returns
     * whether usable content was found; outside the client app only advertisements count.
     */
    public static boolean getWorkstepsFromBulkLoadXMLFileString(String xmlString) {
        int previous;
        if (TextUtils.isEmpty(xmlString)) {
            previous = flowCounter + 27;
            lastFlowCounter = previous % 128;
            return false;
        }

        SAXBuilder builder = new SAXBuilder();
        // external entities are never loaded
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        try {
            Element rootElement = builder.build(new StringReader(xmlString)).getRootElement();
            // remember previous workstepDocument, to reload it later (if necessary)
            WorkstepDocument workstepDocumentBeforeLoading = mWorkstepDocument;
            boolean folderProcessingSucceeded;
            boolean workstepProcessingSucceeded;
            boolean templatesHasContent;
            int workstepsCount;
            // Non-client apps skip folders, worksteps and templates. With all these flags false,
            // only advertisement content can make the result true.
            if (!AppContext.isClientApp()) {
                workstepsCount = 0;
                folderProcessingSucceeded = false;
                workstepProcessingSucceeded = false;
                templatesHasContent = false;
            } else {
                previous = flowCounter + 125;
                lastFlowCounter = previous % 128;
                Pair<Integer, Integer> foldersAndWorkstepCount = FolderHandler.getFoldersFromBulkLoadXML(rootElement);
                int folderCount;
                if (foldersAndWorkstepCount == null) {
                    folderCount = 0;
                } else {
                    folderCount = foldersAndWorkstepCount.first;
                    previous = flowCounter + 9;
                    lastFlowCounter = previous % 128;
                }
                // Folder processing counts as successful when any folder was found. Failing that,
                // it succeeds when the folders held at least one workstep.
                if (folderCount > 0) {
                    folderProcessingSucceeded = true;
                } else if (foldersAndWorkstepCount != null) {
                    previous = lastFlowCounter + 71;
                    flowCounter = previous % 128;
                    if (previous % 2 == 0) {
                        foldersAndWorkstepCount.second.intValue();
                        throw null;
                    }
                    folderProcessingSucceeded = foldersAndWorkstepCount.second > 0;
                } else {
                    folderProcessingSucceeded = false;
                }

                int folderWorkstepsCount = foldersAndWorkstepCount != null ? foldersAndWorkstepCount.second : 0;
                int bulkLoadWorkstepsCount = countWorkstepsInBulkLoad(rootElement);
                // Counts from folders and from Bulkloading elements are added. For example, 2
                // folder worksteps plus 3 bulk worksteps give 5. Only a count above 0 restores the
                // previous document and starts downloads.
                workstepsCount = folderWorkstepsCount + bulkLoadWorkstepsCount;
                // Only Bulkloading worksteps set this flag. Worksteps found inside folders count
                // toward folderProcessingSucceeded instead.
                if (bulkLoadWorkstepsCount > 0) {
                    previous = flowCounter + 39;
                    lastFlowCounter = previous % 128;
                    workstepProcessingSucceeded = true;
                } else {
                    workstepProcessingSucceeded = false;
                }
                templatesHasContent = TemplateHandler.getTemplatesFromBulkLoadXML(rootElement);
            }

            boolean advertisementHasContent = KioskAdvertisementHandler.getAdvertisementScreensFromXML(rootElement);
            if (advertisementHasContent) {
                // A failure to start advertisement mode is reported in a dialog. The rest of the
                // bulk load still runs.
                try {
                    KioskAdvertisementHandler.startAdvertisementModeActivity();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                }
            }

            boolean bulkLoadingHasContent = folderProcessingSucceeded | workstepProcessingSucceeded | templatesHasContent;
            if (!(bulkLoadingHasContent | advertisementHasContent)) {
                // the bulkloading file has no usable content, so lets open a specific dialog
                Bundle showGenericDialogArgs = new Bundle();
                // True when no Bulkloading worksteps were found, even if folders or templates were
                // present.
                showGenericDialogArgs.putBoolean("BULKLOAD_ERROR_EMPTY", !workstepProcessingSucceeded);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR, showGenericDialogArgs);
            }
            if (workstepsCount > 0) {
                // Loading replaces mWorkstepDocument, so it is put back to the document shown
                // before the bulk load. It is cleared if there was none.
                if (workstepDocumentBeforeLoading == null) {
                    mWorkstepDocument = null;
                } else {
                    previous = flowCounter + 119;
                    lastFlowCounter = previous % 128;
                    if (previous % 2 == 0) {
                        mWorkstepDocument = workstepDocumentBeforeLoading;
                        loadWorkstepDocumentToScreen(true, false, true);
                    } else {
                        mWorkstepDocument = workstepDocumentBeforeLoading;
                        loadWorkstepDocumentToScreen(true, false, false);
                    }
                }
                startWorkstepDownloadInBackground();
            }
            if (!AppContext.isClientApp()) {
                return advertisementHasContent;
            }
            previous = flowCounter + 11;
            lastFlowCounter = previous % 128;
            return bulkLoadingHasContent;
        } catch (IOException | JDOMException e3) {
            e3.printStackTrace();
            return false;
        }
    }

    // returns worksteps counter in bulkloading file

    /**
     * Count all worksteps in a Bulkload and load them.
     *
     * @param rootElement root element of Bulkload.
     * @return count of all worksteps in bulkload file, 0 if the file is invalid.
     */
    private static int countWorkstepsInBulkLoad(Element rootElement) {
        int previous = flowCounter + 45;
        lastFlowCounter = previous % 128;
        if (previous % 2 != 0) {
            rootElement.getName().equals("SIGNificantControl");
            throw null;
        }
        // A wrong root name or a root without children yields 0, so nothing is loaded.
        if (!rootElement.getName().equals("SIGNificantControl")) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node " + rootElement.getName() + "!", null);
            return 0;
        }
        if (rootElement.getChildren().isEmpty()) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node " + rootElement.getName() + "!", null);
            return 0;
        }
        List<Element> bulkloadingElementList = rootElement.getChildren("Bulkloading", rootElement.getNamespace());
        if (bulkloadingElementList == null) {
            previous = lastFlowCounter + 91;
            flowCounter = previous % 128;
            if (previous % 2 != 0) {
                return 0;
            }
            return 1;
        }

        int toReturn = 0;
        // portInt lives outside the loop, so a Bulkloading element without a usable port attribute
        // reuses the port of the previous element. It stays 0, meaning no port in the URL, until
        // one parses.
        int portInt = 0;
        for (Element element : bulkloadingElementList) {
            String server = element.getAttributeValue("server");
            String protocol = element.getAttributeValue("protocol");
            String port = element.getAttributeValue("port"); // Get port
            if (port != null) {
                previous = flowCounter + 19;
                lastFlowCounter = previous % 128;
                if (!port.isEmpty()) {
                    try {
                        portInt = Integer.parseInt(port);
                        previous = flowCounter + 27;
                        lastFlowCounter = previous % 128;
                    } catch (Exception ex) {
                        // an invalid port keeps the previous value
                    }
                }
            }

            // Get path
            String path = element.getAttributeValue("path");
            SIGNificantLog.d("getWorkstepsFromBulkLoadXML, server: " + server + ", port: " + port + ", protocol: " + protocol + ", path: " + path);
            // A missing or blank server ends the whole count with 0. Worksteps of earlier
            // Bulkloading elements have already been passed to loadWorkstepsFromBulkLoadXml by
            // then.
            if (server == null) {
                return 0;
            }
            previous = flowCounter + 53;
            lastFlowCounter = previous % 128;
            if (previous % 2 != 0) {
                server.trim().length();
                throw null;
            }
            if (server.trim().length() == 0) {
                return 0;
            }
            if (protocol != null) {
                previous = lastFlowCounter + 45;
                flowCounter = previous % 128;
            }
            if (protocol == null || protocol.trim().length() == 0) {
                // default protocol
                int[] stringArray = {-2127485043, -1027255326};
                int stringKey = 4 - Color.blue(0);
                Object[] stringResult = new Object[1];
                decryptToString(stringArray, stringKey, stringResult);
                protocol = ((String) stringResult[0]).intern();
            }
            // Worksteps may be nested under a Worksteps element or placed directly as Workstep
            // children. Both lists are loaded. The nested list is null when there is no Worksteps
            // element.
            Element workstepElements = element.getChild("Worksteps", rootElement.getNamespace());
            List<Element> workstepsBulkloadList;
            if (workstepElements != null) {
                workstepsBulkloadList = workstepElements.getChildren("Workstep", rootElement.getNamespace());
            } else {
                workstepsBulkloadList = null;
            }
            List<Element> directwork = element.getChildren("Workstep", rootElement.getNamespace());
            if (workstepsBulkloadList != null && !workstepsBulkloadList.isEmpty() || directwork != null && !directwork.isEmpty()) {
                loadWorkstepsFromBulkLoadXml(workstepsBulkloadList, server, portInt, protocol, path);
                loadWorkstepsFromBulkLoadXml(directwork, server, portInt, protocol, path);
                if (workstepsBulkloadList != null) {
                    // The result counts every Workstep element found in both places. For example,
                    // 2 under Worksteps plus 1 direct gives 3.
                    toReturn += workstepsBulkloadList.size();
                }
                if (directwork != null) {
                    toReturn += directwork.size();
                }
            }
        }
        return toReturn;
    }

    static final String ID_KEY = "id";
    static final String FOLDER_KEY = "folder";
    static final String WORKSTEP_TAG = "Workstep";
}
