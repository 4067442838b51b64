package com.evberel.handler;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** this class manages the workstep documents like:
- saving worksteps to the file system
- selecting a workstep to load/edit
- removing worksteps from memory and file system. */
public class WorkstepDocumentHandler
{ // removes a document (parameter), which should be locally only
  public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument workstepDocument2Remove, final boolean removeWorkstepFromSyncManager)
  {
    // A document without workstep info or bitmaps, or with an empty bitmap vector, is swapped for
    // the listed one with the same id, so that remove() and the identity check against
    // mWorkstepDocument act on the listed object.
    lastFlowCounter = (flowCounter + 43) % 128;
    // first search current active workstep document in workstep list
    if((workstepDocument2Remove.mWorkstepInfo == null) || (workstepDocument2Remove.mBitmapRefVector == null))
      workstepDocument2Remove = findWorkstepDocumentById(workstepDocument2Remove.getWorkstepId());
    else
    {
      flowCounter = (lastFlowCounter + 79) % 128;
      if(workstepDocument2Remove.mBitmapRefVector.isEmpty())
        workstepDocument2Remove = findWorkstepDocumentById(workstepDocument2Remove.getWorkstepId());
    }

    if(workstepDocument2Remove != null)
    { // first clear image cache
      DocumentImage.deleteBitmapRefVector(workstepDocument2Remove.mBitmapRefVector);
  
      // then delete corresponding file and directory,
      // remove the workstep document from workstepDocumentList, as well as maybe
      // state of workstep in sync manager
      AbsoluteFile.deleteRecursive(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument2Remove.getWorkstepId()));
  
      // Bitmaps and files are already gone at this point. With no list, the link map is not saved
      // and the drawer is not updated.
      if(mWorkstepDocumentList == null)
        return;
      mWorkstepDocumentList.remove(workstepDocument2Remove);
      if(removeWorkstepFromSyncManager)
        SyncStateManager.sharedInstance().removeItemByWorkstepId(workstepDocument2Remove.getWorkstepId());
  
      // and save the updated recent workstep links to file
      saveRecentWorkstepDocumentLinkMap2File();
  
      // The link map saved just above is deleted again here, together with recentWorkstepsDir and
      // the in-memory list.
      if(mWorkstepDocumentList.size() <= 0)
      { // just remove RecentWorkstepDocumentLinkMapFile, if no worksteps exist anymore
        lastFlowCounter = (flowCounter + 7) % 128;
        removeRecentWorkstepDocumentLinkMapFile(true);
      }
      else if(workstepDocument2Remove == mWorkstepDocument)
      { // removed document was the current one: set up workstep mode again
        // Cleared first, so the removed document is no longer current when setupWorkstepMode runs.
        mWorkstepDocument = null;
        setupWorkstepMode();
      }
      else
        SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);
  
      // now finally delete local folder of this workstep
      FolderHandler.deleteFolderAfterFinish(workstepDocument2Remove.mFolder);

      // finally update navigation drawer
      NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
      
      // hide thumbnail list view, if existing
      if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
        ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
    }
  }

  // updates workstep document from changes made in document view and saves it to file
  public static void updateWorkstepDocumentFromViewAndSave(WorkstepDocument theWorkstepDocument, int pageIndex, int docRefNumber)
  {
    if(theWorkstepDocument == null)
      return;

    // The index is clamped to the last bitmap, e.g. 3 bitmaps and index 5 give 2. An empty vector
    // gives -1, which skips the page update and the matrix copy below.
    int theDocumentIndex = theWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pageIndex, docRefNumber);
    if(theWorkstepDocument.mBitmapRefVector != null)
    {
      lastFlowCounter = (flowCounter + 55) % 128;
      if(theDocumentIndex >= theWorkstepDocument.mBitmapRefVector.size())
      { // clamp to the last page of the bitmap vector
        theDocumentIndex = theWorkstepDocument.mBitmapRefVector.size() - 1;
        flowCounter = (lastFlowCounter + 119) % 128;
      }
    }
    // A negative index keeps the stored page and reference number. They only fall back to page 0
    // and reference number 1 when none was ever set.
    if(theDocumentIndex >= 0)
    { // only update, if document view contains valid workstep document
      lastFlowCounter = (flowCounter + 107) % 128;
      theWorkstepDocument.mPageIndex = pageIndex;
      theWorkstepDocument.mDocRefNumber = docRefNumber;
    }
    else if(theWorkstepDocument.mPageIndex < 0)
    { // in case of not set page index set page index to 0 and DRN to 1
      theWorkstepDocument.mPageIndex = 0;
      theWorkstepDocument.mDocRefNumber = 1;
      flowCounter = (lastFlowCounter + 41) % 128;
    }

    // The preference is a string parsed by Float.valueOf. A non-numeric value throws
    // NumberFormatException.
    if(theWorkstepDocument.getDefaultDocumentDPI() < 0)
    {  //use current resolution preference, if not set
      lastFlowCounter = (flowCounter + 81) % 128;
      theWorkstepDocument.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
    }
    //update pdf form field positions
    theWorkstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
    // The view matrix is copied only for a disk-cached page whose current view is transformed. An
    // identity matrix leaves the stored one as it is.
    if((theDocumentIndex >= 0) && (theWorkstepDocument.mBitmapRefVector != null))
    {
      lastFlowCounter = (flowCounter + 23) % 128;
      if(theWorkstepDocument.mBitmapRefVector.get(theDocumentIndex).isCached2Disk()
          && (AppMembers.sDocumentView.getCurView() != null) && (!AppMembers.sDocumentView.getCurView().matrix.isIdentity()))
        theWorkstepDocument.mMatrix.set(AppMembers.sDocumentView.getCurMatrix());
    }

    if(AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
      flowCounter = (lastFlowCounter + 85) % 128;
    // Any orientation other than landscape, including undefined, counts as portrait.
    theWorkstepDocument.mIsPortraitView = (AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    saveWorkstepDocument2File(theWorkstepDocument, false);
    lastFlowCounter = (flowCounter + 5) % 128;
  }

  /**
   * Removes nothing itself. It only opens dialog 54 with the document under
   * "processingWorkstepDocument", and does nothing if the document or the list is null.
   */
  public static void tryRemoveWorkstep(WorkstepDocument theWorkstepDocument)
  {
    flowCounter = (lastFlowCounter + 45) % 128;
    if((theWorkstepDocument != null) && (mWorkstepDocumentList != null))
    {
      Bundle bundle = new Bundle();
      bundle.putParcelable("processingWorkstepDocument", theWorkstepDocument);
      AppContext.mCurrentActivity.showDialog(54, bundle);
      return;
    }
    flowCounter = (lastFlowCounter + 111) % 128;
  }

  /**
   * Name of the file in the app's private files directory.
   */
  private static final String recentWorkstepDocLinkMapFilename = "recentWorkstepDocLinks";
  public static void saveRecentWorkstepDocumentLinkMap2File()
  { // write possible recent worksteps located in ArrayList mWorkstepDocumentList and faulty loaded worksteps, located in HashMap mFaultyLoadedWorksteps
    // to file, to be able to reopen worksteps at new app start / onResume
    FileOutputStream fos = null;
    ObjectOutputStream outputStream = null;

    try
    {
      lastFlowCounter = (flowCounter + 51) % 128;
      // With both collections null, nothing is written and any earlier file stays on disk.
      if((mWorkstepDocumentList != null) || (mFaultyLoadedWorksteps != null))
      {
        // Capacity is the sum of both sizes. Entries keep insertion order: listed worksteps first,
        // then faulty ones. A faulty id that is already listed overwrites the path but keeps its
        // position.
        LinkedHashMap<String, String> recentWorkstepIDLinkMap = new LinkedHashMap<String, String>((mWorkstepDocumentList == null ? 0 : mWorkstepDocumentList.size()) + (mFaultyLoadedWorksteps == null ? 0 : mFaultyLoadedWorksteps.size()));
        if(mWorkstepDocumentList != null)
        {
          for(WorkstepDocument aWorkstepDocument : mWorkstepDocumentList)
          {
            lastFlowCounter = (flowCounter + 57) % 128;
            recentWorkstepIDLinkMap.put(aWorkstepDocument.getWorkstepId(), aWorkstepDocument.getPath4Saving2Disk());
            flowCounter = (lastFlowCounter + 25) % 128;
          }
        }

        if(mFaultyLoadedWorksteps != null)
        {
          lastFlowCounter = (flowCounter + 121) % 128;
          for(String faultyLoadedWorkstepID : mFaultyLoadedWorksteps.keySet())
          {
            recentWorkstepIDLinkMap.put(faultyLoadedWorkstepID, mFaultyLoadedWorksteps.get(faultyLoadedWorkstepID));
            SIGNificantLog.i("Faulty loaded workstep \"" + faultyLoadedWorkstepID + "\" saved for next app start/onResume");
            flowCounter = (lastFlowCounter + 55) % 128;
          }
        }
        // MODE_PRIVATE replaces an existing file of this name.
        fos = AppContext.mContext.openFileOutput(recentWorkstepDocLinkMapFilename, Activity.MODE_PRIVATE);
        outputStream = new ObjectOutputStream(fos);
        outputStream.writeObject(recentWorkstepIDLinkMap);
      }
    }
    catch(Exception e)
    {
      // Failures are only printed. Callers get no signal that saving failed.
      e.printStackTrace();
    }
    finally
    {
      GeneralUtils.closeQuietly(fos);
      GeneralUtils.closeQuietly(outputStream);
    }
  }

  public static void removeRecentWorkstepDocumentLinkMapFile(boolean andRemoveWorkstepDocumentsFromMemory)
  {
    // first clear image cache of all workstep documents first, if existing
    if(mWorkstepDocumentList != null)
    {
      flowCounter = (lastFlowCounter + 99) % 128;
      for(WorkstepDocument aWorkstepDocument : mWorkstepDocumentList)
      {
        lastFlowCounter = (flowCounter + 79) % 128;
        DocumentImage.deleteBitmapRefVector(aWorkstepDocument.mBitmapRefVector);
      }
    }

    // Runs whether or not the documents are also dropped from memory.
    AbsoluteFile.deleteRecursive(AppContext.mContext.getDir("recentWorkstepsDir", Activity.MODE_PRIVATE)); // to remove all old worksteps located in /recentWorkstepsDir from file system
    AppContext.mContext.deleteFile(recentWorkstepDocLinkMapFilename); // to remove the recent workstep links file from file system
    // With false, the in-memory list survives while its files are gone.
    if(andRemoveWorkstepDocumentsFromMemory)
    {
      WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
      setupWorkstepMode();
    }

    // switch navigation drawer to workstep list
    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
  }

  public static void removeWorkstepDocumentsFromMemory()
  {
    flowCounter = (lastFlowCounter + 107) % 128;
    // A null list clears both the list and the current document. The index is not looked at.
    setWorkstepDocumentList(null, -1);
  }

  /**
   * Workstep ids mapped to paths. They are written into the link map the same way as the listed
   * documents' saving paths.
   */
  public static HashMap<String, String> mFaultyLoadedWorksteps;
  /**
   * Null when there are no worksteps. setWorkstepDocumentList never stores an empty list.
   */
  public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
  /**
   * The current document. It may be null even when the list is set.
   */
  public static WorkstepDocument mWorkstepDocument;

  public static void setWorkstepDocumentList(ArrayList<WorkstepDocument> theWorkstepDocumentList, final int mainWorkstepDocListIndex)
  {
    lastFlowCounter = (flowCounter + 123) % 128;
    if(theWorkstepDocumentList == null)
    {
      mWorkstepDocumentList = null;
      mWorkstepDocument = null;
      return;
    }

    // An empty list is stored as null, so callers test mWorkstepDocumentList for null, not for
    // emptiness.
    if(theWorkstepDocumentList.isEmpty())
    {
      mWorkstepDocumentList = null;
      mWorkstepDocument = null;
    }
    else
    {
      lastFlowCounter = (flowCounter + 43) % 128;
      mWorkstepDocumentList = theWorkstepDocumentList;
      mWorkstepDocument = null;
      // An out-of-range index or a null entry leaves a list set with no current document.
      if((mainWorkstepDocListIndex >= 0) && (mainWorkstepDocListIndex < theWorkstepDocumentList.size()))
      {
        flowCounter = (lastFlowCounter + 31) % 128;
        if(theWorkstepDocumentList.get(mainWorkstepDocListIndex) != null)
          mWorkstepDocument = mWorkstepDocumentList.get(mainWorkstepDocListIndex);
      }
    }
  }

  /**
   * myDirIndex must be below the list size. Only the lower bound is checked here.
   */
  public static void selectWorkstepDocument(int myDirIndex)
  {
    if(myDirIndex < 0)
      return;
    flowCounter = (lastFlowCounter + 123) % 128;
    if((mWorkstepDocumentList != null) && (!mWorkstepDocumentList.isEmpty()) && (mWorkstepDocumentList.get(myDirIndex) != null))
    {
      // Editors are closed before the current document changes.
      closeAllEditors(EditMode.none, true);

      mWorkstepDocument = mWorkstepDocumentList.get(myDirIndex);

      // clear current pending action2call!!!
      Action2CallAfterSyncHandler.clear();

      // set credentials of webservice connection
      WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);

      // recreate web service connection with the selected workstep's server url
      AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

      loadWorkstepDocumentToScreen(false, false, true);
      flowCounter = (lastFlowCounter + 59) % 128;
    }
  }

  public static WorkstepDocument findWorkstepDocumentByIdOnServer(String theWorkstepIdOnServer)
  {
    flowCounter = (lastFlowCounter + 111) % 128;
    // A standalone app always gets null. Documents without a server id are skipped.
    if(!AppContext.isStandaloneApp() && (mWorkstepDocumentList != null))
    {
      flowCounter = (lastFlowCounter + 99) % 128;
      for(WorkstepDocument aWorkstepDocument : mWorkstepDocumentList)
      {
        lastFlowCounter = (flowCounter + 51) % 128;
        if((aWorkstepDocument.getWorkstepIdOnServer() != null) && (aWorkstepDocument.getWorkstepIdOnServer().equals(theWorkstepIdOnServer)))
          return aWorkstepDocument;
      }
    }
    return null;
  }

  /**
   * Leaves the view's form groups unchanged when the document or its workstep info is null.
   */
  public static void setWorkstepDocumentPdfFormsGroups2TouchImageView(WorkstepDocument theWorkstepDocument)
  {
    if(theWorkstepDocument != null)
    {
      flowCounter = (lastFlowCounter + 75) % 128;
      if(theWorkstepDocument.getWorkstepInfo() != null)
      {
        AppMembers.sDocumentView.setPdfFormsGroups(theWorkstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
      }
    }
    flowCounter = (lastFlowCounter + 49) % 128;
  }

  private static int flowCounter = 1;
  private static int lastFlowCounter;
}
