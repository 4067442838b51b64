package com.evberel.handler;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{
    private static int sFlowCounter = 1;

    private static int sFlowRemainder;

    /**
     * Shared by all callers; null is treated the same as an empty list.
     */
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;

    final static String FOLDER_KEY = "folder";

    /**
     * Starts the download of the next incomplete workstep document of the WorkstepList.<br />
     * Returns true if a download was started.
     */
    public static boolean startWorkstepDownloadInBackground()
    {
        boolean retVal = false;

        // No background download for a standalone app
        boolean bStandAloneApp = AppContext.isStandaloneApp();
        // A standalone app never downloads in the background and always gets false.
        if(bStandAloneApp == true)
            return retVal;

        boolean bIsConnectedToNetwork = true;
        // The network is checked only when the resource flag enables it; otherwise a connection is
        // assumed.
        if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection) == true)
            bIsConnectedToNetwork = Network.isNetworkAvailable();

        if(bIsConnectedToNetwork == false)
        {
            SIGNificantLog.d("No connection to the internet is given! startWorkstepDownloadInBackground will not executed.");
            return retVal;
        }

        if(WorkstepDocumentHandler.mWorkstepDocumentList != null)
        {
            // At most one document starts a download per call. A document with all images loaded
            // is skipped, and one whose info request returns false also lets the loop go on to the
            // next document.
            for (Iterator<WorkstepDocument> iter = WorkstepDocumentHandler.mWorkstepDocumentList.iterator(); iter.hasNext();)
            {
                WorkstepDocument mWorkstepDocument = iter.next();

                // First: download all the meta-data. Only after the administration and adjustment of the different Document Ids the images will be downloaded.
                if(mWorkstepDocument.mWorkstepInfo == null)
                {
                    SIGNificantLog.d("startImagesDownloadInBackground: WorkstepInfo null for Workstep " + mWorkstepDocument.getWorkstepId());
                    retVal = getWorkstepInformation_v1(mWorkstepDocument);
                    if(retVal == true)
                        break;
                }
                else if(mWorkstepDocument.hasAllDocIdsLoaded() == false)
                {
                    SIGNificantLog.d("startImagesDownloadInBackground: Calling GetWorkstepDocumentImages for Workstep " + mWorkstepDocument.getWorkstepId());
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepIdOnServer(), SyncState.downloading);

                    // The resolution preference is stored as a string. A non-numeric value makes
                    // Float.valueOf throw NumberFormatException here.
                    float fScalingFactor = Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))).floatValue();

                    mWorkstepDocument.initializeViewParameters(fScalingFactor, 0);
                    retVal = getWorkstepDocumentImages_v1(mWorkstepDocument);
                    break;
                }
                else if(mWorkstepDocument.allPageImagesDownloaded() == false)
                {
                    SIGNificantLog.d("startImagesDownloadInBackground: Calling retrieveAllPagePNGs for Workstep " + mWorkstepDocument.getWorkstepId());
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepIdOnServer(), SyncState.downloading);

                    int iRetCode = retrieveAllPagePNGs(mWorkstepDocument);
                    // A return code at or above the number of page bitmap slots counts as no
                    // download started, so false is returned, yet the loop still stops here.
                    if (iRetCode >= mWorkstepDocument.mBitmapRefVector.size())
                        retVal = false;
                    else
                        retVal = true;
                    break;
                }
                else
                {
                    SIGNificantLog.d("Workstep " + mWorkstepDocument.getWorkstepId() +" ist vollst\u00e4ndig, versuche n\u00e4chsten WS.");
                }
            }
        }

        return retVal;
    }

    public static void updateInvalidWorkstepDocuments()
    {
        if((WorkstepDocumentHandler.mWorkstepDocumentList != null) && (WorkstepDocumentHandler.mWorkstepDocumentList.size() != 0))
        {
            // Walking backwards keeps the indices still to visit valid if an entry is removed from
            // the list during the loop.
            for (int i = WorkstepDocumentHandler.mWorkstepDocumentList.size() - 1; i >= 0; i--)
            {
                WorkstepDocument mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocumentList.get(i);
                if(mWorkstepDocument.mWorkstepInfo == null)
                {
                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(mWorkstepDocument, false);
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.error);
                }
                else if(mWorkstepDocument.allPageImagesDownloaded() == false)
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(mWorkstepDocument.getWorkstepId(), SyncState.error);
            }
            // The drawer switches to the sync state list whenever the list is non-empty, even if
            // no document was marked as an error.
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
        }

        return;
    }

    /**
     * updated the workstep document with all available information of the workstep result.
     */
    public static void updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocument inWorkstepDocument,
    															   WebServiceResult outWebServiceResult,
                                                                   WorkstepControllerResult outWorkstepInfoWscr,
                                                                   WorkstepControllerResult outGetClientLicenseInformationWscr,
                                                                   boolean suppressLogFileSending)
    		throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
    {    	
        // Without an ok payload the document is left untouched and no file is written.
        if(outWorkstepInfoWscr.mOkInfo == null)
            return;

        Element workStepInfoElem = outWorkstepInfoWscr.mOkInfo.getChild("WorkStepInformation");
        // Parsing comes before saving, so an exception thrown here leaves no
        // WorkStepInformation.xml on disk.
        WorkStepInformation workStepInfo = WorkStepInformation.FromXmlElement(workStepInfoElem);

        ClientLicenseInformation mLicenseInfo = null;
        if(outGetClientLicenseInformationWscr != null && 
           outGetClientLicenseInformationWscr.mBaseResult != null &&
           outGetClientLicenseInformationWscr.mBaseResult == BaseResult.ok)
        {
        	// License information is optional. Any failure while reading it, including a null
        	// mOkInfo, leaves mLicenseInfo null and the update goes on without it.
        	try
        	{
	        	Element licenseInfoElem = outGetClientLicenseInformationWscr.mOkInfo.getChild("LicenseInformation");
	            mLicenseInfo = ClientLicenseInformation.FromXmlElement(licenseInfoElem);
        	}
        	catch(Exception ex)
        	{
        		SIGNificantLog.d("updateWorkstepDocumentFromWorkstepControllerResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + ex.getLocalizedMessage());
        	}
        }
        
        // save workstep information xml file
        File tmpFile = new File(inWorkstepDocument.getWorkstepId());
        // The storage folder is derived from the workstep id, so each workstep gets its own
        // WorkStepInformation.xml.
        File workStepInfoFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(tmpFile.getPath());
        String workstepInfoStorageFolder = workStepInfoFilePath.toString();
        String workstepInfoXmlFilename = "WorkStepInformation.xml";

        Element workStepInformationEl = outWorkstepInfoWscr.mOkInfo.getChild("WorkStepInformation");
        // The XML is written before the document is updated, so the file stays on disk even if the
        // update below throws.
        XmlHandling.ElementToXmlFileWithAbsoultePathAndFileName(workStepInformationEl, workstepInfoStorageFolder, workstepInfoXmlFilename);

        // update the workstep document from the parsed information
        updateWorkstepDocumentFromWorkstepInformation(inWorkstepDocument, outWebServiceResult,
								                  workStepInfo,
								                  mLicenseInfo, suppressLogFileSending);
        return;
    }
}
