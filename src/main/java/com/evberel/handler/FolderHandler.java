/*
 * Keeps the app's folder list and folder category list as shared static state and stores each one
 * as a serialized ArrayList in the app's private files. It also keeps each workstep document's
 * folder reference in step when folders are renamed, merged, recategorized, emptied or removed.
 * Most changes follow the same order: update the in-memory lists, re-save the affected documents
 * and the folder list, refresh the navigation drawer in workstep-list mode, and then show an
 * optional result dialog. Moving documents out of a folder or merging folders ends with
 * deleteFolderAfterFinish, which removes a flagged folder once none of its documents is still
 * open. The lists come from a saved instance state, retained data or disk, and onDestroy clears
 * them.
 */
package com.evberel.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ExpandableListView;

import com.evberel.enums.FileCreationResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

/**
 * All members are static except moveWorkstepToFolder, so that one call needs an instance while
 * every other call goes through the class.
 */
public class FolderHandler
{
    /**
     * Stays null until createFolderList, onSavedInstanceState or onLastDocumentViewData assigns
     * it. Most methods check it first and then do nothing, or return an empty list or zero, while
     * it is null.
     */
    public static FolderList sFolderList = null;

    /**
     * File name in the app's private storage; each save replaces the whole file through
     * MODE_PRIVATE.
     */
    private static final String folderListFileName = "folderList";
    /**
     * Separate private file for the category list, written and read the same way as the folder
     * list file.
     */
    private static final String folderCategoriesFileName = "folderCategories";

    /**
     * Null until createFolderCategoryList or one of the restore methods assigns it; category
     * methods return early while it is null.
     */
    public static FolderCategoryList sFolderCategories = null;

    /**
     * True only while deleteFolderAfterFinish is removing a folder, so any call back into it
     * during that time returns at once; onDestroy resets it as well.
     */
    private static boolean deletingFolder = false;

    /**
     * Element and attribute names of the bulk-load XML: a SIGNificantControl root holding
     * Bulkloading elements, whose Folder elements sit directly inside or inside a Folders wrapper,
     * each with Workstep children carrying an id attribute.
     */
    final static String rootTag = "SIGNificantControl";
    final static String bulkloadingTag = "Bulkloading";
    final static String foldersTag = "Folders";
    final static String folderTag = "Folder";
    final static String workstepTag = "Workstep";

    final static String nameAttribute = "name";
    final static String removeAfterFinishAttribute = "removeFolderAfterFinish";
    final static String idAttribute = "id";

    /**
     * Asks the folder list to rename the folder and branches on its FileCreationResult; only the
     * succeeded branch changes documents, saves the list or refreshes the drawer.
     */
    public static void renameFolder(Folder folder, String newName)
    {
        if (sFolderList == null
                || folder == null)
        {
            return;
        }

        // Read before the rename call, so the success dialog receives the name the folder had
        // before it was changed.
        String folderName = folder.getName();
        FileCreationResult creationResult = sFolderList.renameFolder(folder, newName);
        switch (creationResult)
        {
            case succeeded :
                // now change the folder name of all contained documents
                ArrayList<WorkstepDocument> documentList = WorkstepDocumentHandler.mWorkstepDocumentList;
                if (documentList != null)
                {
                    for (WorkstepDocument document : documentList)
                    {
                        // Documents are matched with equals, so each matching document's own
                        // folder reference gets the new name and the document is written back to
                        // its file right away.
                        if (document.mFolder != null && document.mFolder.equals(folder))
                        {
                            document.mFolder.setName(newName);
                            WorkstepDocumentHandler.saveWorkstepDocument2File(document, false);
                        }
                    }
                }
                // refresh view, save file
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
                // The list is saved after the document loop and the drawer refresh, so the file
                // holds the renamed folder.
                saveFolderList2File();
                // show dialog
                Bundle args = new Bundle();
                args.putParcelable("folder", folder);
                args.putString("folderName", folderName);
                // Shows activity dialog id 110 with the folder and its earlier name; the number is
                // used as it stands here.
                AppContext.mCurrentActivity.showDialog(110, args);
                break;
            // Name clash: the generic dialog receives the current name and the rejected new name,
            // and nothing is saved.
            case failed_because_already_exists :
                args = new Bundle();
                args.putString("HANDLED_OBJECT_NAME", folder.getName());
                args.putString("HANDLED_OBJECT_EXTRA_STRING", newName);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FOLDER_RENAME_FAILED, args);
                break;
            // Empty name: a generic dialog with title and message from resources. Other result
            // values have no case in this switch and show nothing.
            case failed_because_name_empty :
                args = new Bundle();
                args.putString("TITLETEXT",
                        AppContext.mResources.getString(R.string.title_folder_rename_failed));
                args.putString("MESSAGETEXT",
                        AppContext.mResources.getString(R.string.dialog_folder_added_failed_no_name));
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
                break;
        }
    }

    /**
     * Deletes every document of the folder from the document list and from file, then optionally
     * removes the folder itself. With removeFolderFromFolderList false it only empties the folder
     * and keeps it. The list is saved and the drawer refreshed in both cases, before any dialog.
     */
    public static void removeFolder(Folder folder,
                                    boolean removeFolderFromFolderList,
                                    boolean showOptionMenuItemClickedDialog)
    {
        if (sFolderList != null && folder != null)
        {
            // now get all documents inside this folder
            ArrayList<WorkstepDocument> workstepList = getWorkstepsInFolder(folder);
            for (WorkstepDocument workstepDocument : workstepList)
            {
                if (workstepDocument.mFolder.equals(folder))
                {
                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
                }
            }
            // now remove the folder itself
            if (removeFolderFromFolderList)
            {
                sFolderList.removeFolder(folder);
            }
            // save folder list to file
            saveFolderList2File();
            // refresh view
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            // show dialog
            if (showOptionMenuItemClickedDialog)
            {
                Bundle args = new Bundle();
                int workstepListSize = workstepList.size();
                // Dialog contents: an empty folder that is removed gives count 1 with the folder
                // name. A folder with 3 documents that is removed gives count 1, the folder name
                // and the extra string. The same 3 documents removed while the folder is kept give
                // count 3 and no name. A single document gives count 1 with its workstep name.
                if (workstepListSize == 0 && removeFolderFromFolderList)
                {
                    args.putInt("HANDLED_OBJECT_COUNT", 1);
                    args.putString("HANDLED_OBJECT_NAME", folder.getName());
                }
                else if (workstepListSize > 0)
                {
                    if (removeFolderFromFolderList)
                    {
                        args.putInt("HANDLED_OBJECT_COUNT", 1);
                        args.putString("HANDLED_OBJECT_NAME", folder.getName());
                        args.putString("HANDLED_OBJECT_EXTRA_STRING",
                                AppContext.mResources.getString(R.string.dialog_deleted_objects_extra));
                    }
                    else
                    {
                        args.putInt("HANDLED_OBJECT_COUNT", workstepListSize);
                        if (workstepListSize == 1)
                        {
                            args.putString("HANDLED_OBJECT_NAME", workstepList.get(0).mWorkstepName);
                        }
                    }
                }
                else
                {
                    // An empty folder that was kept means nothing was deleted, so no dialog is
                    // shown; the save and refresh above have already run.
                    return;
                }

                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DELETED_OBJECTS, args);
            }
        }
    }

    /**
     * Gives a folder a new category and copies it to the folder references of that folder's
     * documents.
     */
    public static void setFolderCategory(Folder folder,
                                         FolderCategory folderCategory)
    {
        // first check if request makes sense
        if (sFolderList == null ||
                folder == null ||
                sFolderCategories == null ||
                folderCategory == null ||
                folderCategory.equals(folder.getCategory()) ||
                !sFolderCategories.hasCategory(folderCategory) ||
                folder.equals(Folder.inboxFolder))
        {
            return;
        }
        // set category to folder
        folder.setCategory(folderCategory);
        // now set category to all workstepDocuments inside this folder
        ArrayList<WorkstepDocument> workstepList = getWorkstepsInFolder(folder);
        for (WorkstepDocument workstepDocument : workstepList)
        {
            workstepDocument.mFolder.setCategory(folderCategory);
        }
        // refresh view, save file
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
        saveFolderList2File();
    }

    /**
     * Relabels a category in place and pushes it onto the documents of every folder that uses it.
     */
    public static void renameFolderCategory(FolderCategory folderCategoryOld, String newName)
    {
        // first check if request makes sense
        if (sFolderCategories == null ||
                folderCategoryOld == null ||
                newName == null ||
                !sFolderCategories.hasCategory(folderCategoryOld) ||
                newName.equals(folderCategoryOld.getLabel()) ||
                TextUtils.isEmpty(newName))
        {
            return;
        }
        // else rename old category, update workstepDocuments inside the containing folders
        folderCategoryOld.setLabel(newName);
        if (sFolderList != null)
        {
            ArrayList<Folder> folderList = sFolderList.getContent();
            for (Folder folder : folderList)
            {
                // Folders are matched by equals against the renamed category, and each contained
                // document's folder reference is handed that category object.
                if (folderCategoryOld.equals(folder.getCategory()))
                {
                    ArrayList<WorkstepDocument> workstepList = getWorkstepsInFolder(folder);
                    for (WorkstepDocument workstepDocument : workstepList)
                    {
                        workstepDocument.mFolder.setCategory(folderCategoryOld);
                    }
                }
            }
        }
        // finally save file
        saveFolderCategoryList2File();
    }

    /**
     * Merges one folder into another by repointing its documents to the target. The source folder
     * is not removed here; that happens only through deleteFolderAfterFinish when the source is
     * flagged.
     */
    public static void integrateFolderInFolder(Folder folderToIntegrate,
                                               Folder targetFolder,
                                               boolean showFolderMovedToFolderDialog)
    {
        // first check if request makes sense
        if (folderToIntegrate == null ||
                targetFolder == null ||
                folderToIntegrate.equals(targetFolder) ||
                sFolderList == null)
        {
            return;
        }
        // Documents move only when the document list is non-empty and both folders are in the
        // folder list; otherwise nothing is saved and no dialog is shown.
        if (WorkstepDocumentHandler.mWorkstepDocumentList != null &&
                !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty() &&
                sFolderList.hasFolder(folderToIntegrate) &&
                sFolderList.hasFolder(targetFolder))
        {
            // change folder in all contained workstep documents
            ArrayList<WorkstepDocument> workstepDocumentArrayList =
                    WorkstepDocumentHandler.mWorkstepDocumentList;
            for (WorkstepDocument document : workstepDocumentArrayList)
            {
                if (document.mFolder != null && document.mFolder.equals(folderToIntegrate))
                {
                    // Each document gets the target instance itself, not a copy, and is then saved
                    // to its file.
                    document.mFolder = targetFolder;
                    // save work step document to file
                    WorkstepDocumentHandler.saveWorkstepDocument2File(document, false);
                }
            }

            // now save folder list
            saveFolderList2File();
            // update list
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            // now show the changed dialog
            if (showFolderMovedToFolderDialog)
            {
                Bundle args = new Bundle();
                args.putInt("HANDLED_OBJECT_COUNT", 1);
                args.putString("HANDLED_OBJECT_NAME", folderToIntegrate.getName());
                args.putString("HANDLED_OBJECT_EXTRA_STRING", targetFolder.getName());
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.MOVED_OBJECT_TO, args);
            }
        }

        // check now if the folder has to be deleted after finish
        deleteFolderAfterFinish(folderToIntegrate);
    }

    /**
     * Returns a new list of the documents whose folder equals the given one, in document-list
     * order. The list is empty when either shared list is null or the folder is not in the folder
     * list.
     */
    public static ArrayList<WorkstepDocument> getWorkstepsInFolder(Folder folder)
    {
        ArrayList<WorkstepDocument> result = new ArrayList<>();
        if (sFolderList != null && WorkstepDocumentHandler.mWorkstepDocumentList != null)
        {
            if (sFolderList.hasFolder(folder))
            {
                for (WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
                {
                    // Documents with no folder are put into the inbox folder during the scan, so
                    // they match when the inbox is queried. This changes the document list itself.
                    if (workstepDocument.mFolder == null)
                    {
                        workstepDocument.mFolder = Folder.inboxFolder;
                    }
                    if (workstepDocument.mFolder.equals(folder))
                    {
                        result.add(workstepDocument);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects all workstep ids inside a given {@link Folder}. Works by collecting
     * the {@link WorkstepDocument}s inside the given folder using {@link FolderHandler#getWorkstepsInFolder(Folder)},
     * and then gets all ids of the found documents.
     *
     * @param folder A given {@link Folder}
     * @return An ArrayList of workstep ids.
     */
    private static ArrayList<String> collectWorkstepIds(Folder folder)
    {
        // Ids come out in document-list order, one per document, so a document is never counted
        // twice.
        ArrayList<WorkstepDocument> workstepDocumentArrayList = getWorkstepsInFolder(folder);
        ArrayList<String> workstepIdList = new ArrayList<>();
        if (workstepDocumentArrayList == null || workstepDocumentArrayList.isEmpty())
        {
            return workstepIdList;
        }
        for (WorkstepDocument document : workstepDocumentArrayList)
        {
            workstepIdList.add(document.getWorkstepId());
        }
        return workstepIdList;
    }

    /**
     * Counts the documents whose folder equals the given one. Unlike getWorkstepsInFolder it skips
     * null documents and documents without a folder instead of putting them in the inbox.
     */
    public static int getNumberOfDocumentsInFolder(Folder folder)
    {
        int result = 0;
        if (sFolderList != null && WorkstepDocumentHandler.mWorkstepDocumentList != null)
        {
            if (sFolderList.hasFolder(folder))
            {
                for (WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
                {
                    if (workstepDocument != null && workstepDocument.mFolder != null &&
                            workstepDocument.mFolder.equals(folder))
                    {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks the folder up by name and counts with the overload above; returns 0 while the folder
     * list is null.
     */
    public static int getNumberOfDocumentsInFolder(String folderName)
    {
        if (sFolderList != null)
        {
            return getNumberOfDocumentsInFolder(sFolderList.getFolder(folderName));
        }
        return 0;
    }

    /**
     * Adds a new folder to the folder list and automatically saves the modified list to disk
     * @param folder              The new folder
     * @param showNewFolderDialog Flag to show / hide a dialog after adding the new folder
     */
    public static void addFolder(Folder folder, boolean showNewFolderDialog)
    {
        // Stays null when the folder list or the folder is null. The save and drawer refresh below
        // still run in that case, and saving returns early when there is no list.
        FileCreationResult creationResult = null;
        if (sFolderList != null && folder != null)
        {
            creationResult = sFolderList.addFolder(folder);
        }
        // save folder list
        saveFolderList2File();
        // refresh view
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);

        // show add folder dialog
        if (showNewFolderDialog)
        {
            switch (creationResult)
            {
                case succeeded:
                    Bundle args = new Bundle();
                    args.putParcelable("folder", folder);
                    // Shows activity dialog id 87 with the new folder; the number is used as it
                    // stands here.
                    AppContext.mCurrentActivity.showDialog(87, args);
                    break;
                case failed_because_already_exists:
                    args = new Bundle();
                    args.putString("HANDLED_OBJECT_NAME", folder.getName());
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FOLDER_ADDED_FAILED, args);
                    break;
                case failed_because_name_empty:
                    args = new Bundle();
                    args.putString("TITLETEXT",
                            AppContext.mResources.getString(R.string.title_folder_added_failed));
                    args.putString("MESSAGETEXT",
                            AppContext.mResources.getString(R.string.dialog_folder_added_failed_no_name));
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
                    break;
                // Any other result from addFolder shows the generic "added failed" dialog with the
                // no-space message.
                default:
                    args = new Bundle();
                    args.putString("TITLETEXT",
                            AppContext.mResources.getString(R.string.title_folder_added_failed));
                    args.putString("MESSAGETEXT",
                            AppContext.mResources.getString(R.string.dialog_folder_added_failed_no_space));
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
                    break;
            }
        }
    }

    /**
     * Moves one document to a folder, first adding the folder if the folder list does not yet know
     * it; that add saves the list and refreshes the drawer without a dialog.
     */
    private static void moveWorkstepDocumentToFolder(WorkstepDocument document, Folder folder, boolean updateView)
    {
        if (document == null || folder == null)
        {
            return;
        }

        if (sFolderList != null && !sFolderList.hasFolder(folder))
        {
            addFolder(folder, false);
        }
        // first check if something changed
        if (document.mFolder == null || document.mFolder.equals(folder))
        {
            return;
        }

        // The previous folder is kept so it can be checked for deletion after the document has
        // left it, once the document is saved and the dialog is shown.
        Folder oldFolder = document.mFolder;

        // set new Folder name
        document.mFolder = folder;

        // save work step document to file
        WorkstepDocumentHandler.saveWorkstepDocument2File(document, false);

        // now show the changed dialog
        if (updateView)
        {
            Bundle args = new Bundle();
            args.putInt("HANDLED_OBJECT_COUNT", 1);
            args.putString("HANDLED_OBJECT_NAME", document.mWorkstepName);
            args.putString("HANDLED_OBJECT_EXTRA_STRING", folder.getName());
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.MOVED_OBJECT_TO, args);
        }

        // check now if the folder has to be deleted after finish
        deleteFolderAfterFinish(oldFolder);

        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
    }

    /**
     * Looks the document up by workstep id; unknown ids are ignored.
     */
    private static void moveWorkstepByIdToFolder(String workstepId, Folder folder, boolean updateView)
    {
        WorkstepDocument document = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
        if (document != null)
        {
            moveWorkstepDocumentToFolder(document, folder, updateView);
        }
    }

    /**
     * The folder must already exist in the folder list under this name; otherwise nothing happens.
     * The Folder-based overloads add an unknown folder instead.
     */
    public void moveWorkstepToFolder(String workstepId, String folderName, boolean updateView)
    {
        if (sFolderList != null)
        {
            Folder folder = sFolderList.getFolder(folderName);
            if (folder != null)
            {
                moveWorkstepByIdToFolder(workstepId, folder, updateView);
            }
        }
    }

    /**
     * Batch version of moveWorkstepDocumentToFolder. It adds an unknown target folder, moves and
     * saves each document that changes folder, reports once, checks each previous folder for
     * deletion and refreshes the drawer once.
     */
    public static void moveWorkstepsToFolder(ArrayList<WorkstepDocument> documentArrayList, Folder folder, boolean updateView)
    {
        if (documentArrayList == null || folder == null)
        {
            return;
        }

        if (sFolderList != null && !sFolderList.hasFolder(folder))
        {
            addFolder(folder, false);
        }

        // Collects each document's previous folder before the move, so those folders can be
        // checked after all documents have left them.
        FolderList oldFolderList = new FolderList();
        for (WorkstepDocument document : documentArrayList)
        {
            // first check if something changed
            oldFolderList.addFolder(document.mFolder);
            if (document.mFolder == null || document.mFolder.equals(folder))
            {
                continue;
            }

            // else set new Folder name
            document.mFolder = folder;

            // save work step document to file
            WorkstepDocumentHandler.saveWorkstepDocument2File(document, false);
        }

        // now inform user
        if (updateView)
        {
            Bundle args = new Bundle();
            int documentListSize = documentArrayList.size();
            // The count is the size of the given list, whether or not each document actually
            // changed folder; the single name is added only when exactly one document was passed.
            args.putInt("HANDLED_OBJECT_COUNT", documentListSize);
            args.putString("HANDLED_OBJECT_EXTRA_STRING", folder.getName());
            if (documentListSize == 1)
            {
                args.putString("HANDLED_OBJECT_NAME", documentArrayList.get(0).mWorkstepName);
            }
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.MOVED_OBJECT_TO, args);
        }

        // check now if the folders has to be deleted after finish
        for (Folder oldFolder : oldFolderList.getContent())
        {
            deleteFolderAfterFinish(oldFolder);
        }

        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
    }

    /**
     * Builds the category list from its file; when the file is missing or unreadable, it starts an
     * empty list and writes it at once.
     */
    public static void createFolderCategoryList()
    {
        boolean createNewFile = false;
        ArrayList<FolderCategory> folderCategoryArrayList = loadFolderCategoryList();
        if (folderCategoryArrayList == null)
        {
            sFolderCategories = new FolderCategoryList();
            createNewFile = true;
        }
        else
        {
            sFolderCategories = new FolderCategoryList(folderCategoryArrayList);
        }

        if (createNewFile)
        {
            saveFolderCategoryList2File();
        }
    }

    /**
     * Builds the folder list from its file, or from the folders of the loaded documents when no
     * file could be read, and writes that rebuilt list.
     */
    public static void createFolderList()
    {
        boolean createNewFile = false;
        ArrayList<Folder> folderArrayList = loadFolderList();
        if (folderArrayList == null)
        {
            sFolderList = new FolderList();
            createNewFile = true;

            // now add the folders of all existing workstep documents
            if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
            {
                // With no document list the new empty folder list is kept, and the method returns
                // before the save below runs.
                return;
            }
            for (WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
            {
                // Each document's folder is passed to addFolder in turn; any duplicate handling is
                // left to FolderList.addFolder.
                sFolderList.addFolder(workstepDocument.mFolder);
            }
        }
        else
        {
            sFolderList = new FolderList(folderArrayList);
            // now check if all folders are included
            if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
            {
                return;
            }
            for (WorkstepDocument workstepDocument : WorkstepDocumentHandler.mWorkstepDocumentList)
            {
                // When a saved list exists, folders that documents refer to but the list lacks are
                // added to the list; this merge is not written to file here.
                if (!sFolderList.hasFolder(workstepDocument.mFolder))
                {
                    sFolderList.addFolder(workstepDocument.mFolder);
                }
            }
        }

        if (createNewFile)
        {
            saveFolderList2File();
        }
    }

    /**
     * Checks whether a {@link Folder} has to be deleted based on its state to be deleted
     * after finish, and the state in which the documents inside the {@link Folder} currently
     * are in. Only if all documents inside that folder are finished or rejected,
     * the folder's {@link Folder#isDeletedAfterFinish()} method is <code>true</code>,
     * and the {@link Folder} is inside the folderList of this application, will {@code folder} be
     * removed from the folderList and its {@link WorkstepDocument}s physically deleted as well.
     *
     * @param folder A given {@link Folder}
     */
    public static void deleteFolderAfterFinish(Folder folder)
    {
        // A nested call made while a deletion is in progress returns here, because removeFolder
        // and the dialog below run while deletingFolder is true.
        if (folder == null || !folder.isDeletedAfterFinish() || deletingFolder)
        {
            return;
        }
        else if (sFolderList == null || !sFolderList.hasFolder(folder))
        {
            return;
        }

        ArrayList<WorkstepDocument> workstepDocumentList = getWorkstepsInFolder(folder);
        if (workstepDocumentList == null)
        {
            return;
        }

        // check if every workstepDocument is finished
        boolean allWorkstepsFinished = true;
        // Any document that is neither finished nor rejected keeps the folder. A folder with no
        // documents passes this test, so a flagged empty folder is removed.
        for (WorkstepDocument document : workstepDocumentList)
        {
            if (!document.isFinished() && !document.isRejected())
            {
                allWorkstepsFinished = false;
                break;
            }
        }
        if (!allWorkstepsFinished)
        {
            return;
        }

        // set this flag so that nested calls triggered by the following code return early
        deletingFolder = true;

        // collapse all workstep document groups if folders are not combined
        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null &&
                NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null)
        {
            NavigationDrawerTabPagerAdapter adapter =
                    (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance()
                            .mNavigationDrawer.mContentTabView.getAdapter();
            if (adapter != null)
            {
                WorkstepDocumentTabFragment tabFragment =
                        (WorkstepDocumentTabFragment) adapter.getItem(0);
                if (tabFragment != null)
                {
                    NavigationDrawerWorkstepAdapter workstepAdapter =
                            ((NavigationDrawerWorkstepAdapter) tabFragment.getListAdapter());
                    if (workstepAdapter != null && workstepAdapter.isModeWorkstep())
                    {
                        boolean combineFolders = AppContext.mPreferences.getBoolean(
                                AppContext.mResources.getString(R.string.pref_key_combine_folder),
                                AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
                        if (!combineFolders)
                        {
                            tabFragment.onCollapseAllGroups();
                        }
                    }
                }
            }
        }

        // Deletes the remaining finished or rejected documents and the folder itself, saves and
        // refreshes, and shows no dialog of its own.
        removeFolder(folder, true, false);

        Bundle args = new Bundle();
        args.putString("HANDLED_OBJECT_NAME", folder.getName());
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FOLDER_DELETED_AFTER_FINISH, args);
        // reset flag
        deletingFolder = false;

        // finally switch drawer mode
        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
    }

    /**
     * Returns the workstep ids in the named folder, or an empty list when there is no folder list.
     */
    public static ArrayList<String> getWorkstepIdsInFolder(String folderName)
    {
        if (sFolderList != null)
        {
            return collectWorkstepIds(sFolderList.getFolder(folderName));
        }
        return new ArrayList<>();
    }

    /**
     * Writes the folder list content with Java serialization, so Folder and what it holds must be
     * Serializable. Otherwise writeObject throws NotSerializableException, which lands in the
     * IOException branch. Callers never learn whether the save worked.
     */
    public static void saveFolderList2File()
    {
        if (sFolderList == null || sFolderList.getContent() == null)
        {
            return;
        }
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            fos = AppContext.mContext.openFileOutput(folderListFileName,
                    Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(sFolderList.getContent());
        }
        catch (FileNotFoundException e)
        {
            // file cannot be opened, nothing is saved
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Both streams are closed in finally, whether or not the write succeeded.
            GeneralUtils.closeQuietly(out);
            GeneralUtils.closeQuietly(fos);
        }
    }

    /**
     * Returns null when there is no file, the stream cannot be read, or a class in it is unknown.
     * In each case createFolderList then rebuilds the list and writes a new file. The cast to
     * ArrayList<Folder> is unchecked.
     */
    private static ArrayList<Folder> loadFolderList()
    {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        ArrayList<Folder> folderList = null;
        try
        {
            fis = AppContext.mContext.openFileInput(folderListFileName);
            in = new ObjectInputStream(fis);
            folderList = (ArrayList<Folder>) in.readObject();
        }
        catch (FileNotFoundException e)
        {
            // no saved folder list yet
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            GeneralUtils.closeQuietly(fis);
            GeneralUtils.closeQuietly(in);
        }

        return folderList;
    }

    /**
     * Same scheme as saveFolderList2File: the category ArrayList is serialized into its own
     * private file, and failures are only printed or ignored.
     */
    public static void saveFolderCategoryList2File()
    {
        if (sFolderCategories == null)
        {
            return;
        }
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            fos = AppContext.mContext.openFileOutput(folderCategoriesFileName,
                    Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(sFolderCategories.getCategories());
        }
        catch (FileNotFoundException e)
        {
            // file cannot be opened, nothing is saved
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            GeneralUtils.closeQuietly(fos);
            GeneralUtils.closeQuietly(out);
        }
    }

    /**
     * Returns null for a missing or unreadable category file, which makes createFolderCategoryList
     * start an empty list and write it.
     */
    private static ArrayList<FolderCategory> loadFolderCategoryList()
    {
        FileInputStream fis = null;
        ObjectInputStream in = null;
        ArrayList<FolderCategory> folderCategories = null;
        try
        {
            fis = AppContext.mContext.openFileInput(folderCategoriesFileName);
            in = new ObjectInputStream(fis);
            folderCategories = (ArrayList<FolderCategory>) in.readObject();
        }
        catch (FileNotFoundException e)
        {
            // no saved folder category list yet
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            GeneralUtils.closeQuietly(fis);
            GeneralUtils.closeQuietly(in);
        }

        return folderCategories;
    }

    /**
     * Restores both lists from the parcelable arrays stored under "FolderList" and
     * "FolderCategoryList". A missing or empty array falls back to loading from disk, so an empty
     * saved list counts the same as no saved list. A null bundle loads both lists from disk.
     */
    public static void onSavedInstanceState(Bundle savedInstanceState)
    {
        // first set current folder and folder category lists
        if (savedInstanceState != null)
        {
            ArrayList<Parcelable> folderParcelableFolderList =
                    savedInstanceState.getParcelableArrayList("FolderList");
            if (folderParcelableFolderList != null && folderParcelableFolderList.size() > 0)
            {
                // now convert parcelable to folder arraylist
                ArrayList<Folder> folderList =
                        FolderList.convertParcelableArrayArrayList2FolderArrayList(folderParcelableFolderList);
                sFolderList = new FolderList(folderList);
            }
            else
            {
                createFolderList();
            }
            ArrayList<Parcelable> folderParcelableList =
                    savedInstanceState.getParcelableArrayList("FolderCategoryList");
            if (folderParcelableList != null && folderParcelableList.size() > 0)
            {
                // now convert parcelable to folderCategory arraylist
                ArrayList<FolderCategory> folderCategories =
                        FolderCategoryList.convertParcelableArrayArrayList2FolderArrayList(folderParcelableList);
                sFolderCategories = new FolderCategoryList(folderCategories);
            }
            else
            {
                createFolderCategoryList();
            }
        }
        else
        {
            createFolderList();
            createFolderCategoryList();
        }
    }

    /**
     * Restores both lists from the retained map, or from disk when an entry is missing or empty. A
     * null map throws NullPointerException inside the try, which is logged and then falls back to
     * disk. The cast is unchecked, so wrong element types are not caught here.
     */
    @SuppressWarnings("unchecked")
    public static void onLastDocumentViewData(HashMap<String, Object> lastDocumentViewData)
    {
        ArrayList<Folder> folderList = null;
        try
        {
            folderList = (ArrayList<Folder>) lastDocumentViewData.get("FolderList");
        }
        catch (Exception e)
        {
            SIGNificantLog.w("Cannot resolve folder list of RetainCustomNonConfigurationInstance ...");
        }
        if (folderList != null && folderList.size() > 0)
        {
            sFolderList = new FolderList(folderList);
        }
        else
        {
            createFolderList();
        }

        ArrayList<FolderCategory> folderCategoryList = null;
        try
        {
            folderCategoryList =
                    (ArrayList<FolderCategory>) lastDocumentViewData.get("FolderCategoryList");
        }
        catch (Exception e)
        {
            SIGNificantLog.w("Cannot resolve folder category list of RetainCustomNonConfigurationInstance ...");
        }
        if (folderCategoryList != null && folderCategoryList.size() > 0)
        {
            sFolderCategories = new FolderCategoryList(folderCategoryList);
        }
        else
        {
            createFolderCategoryList();
        }
    }

    /**
     * Scrolls the first drawer tab's expandable list to a folder's row. A missing drawer, tab view
     * or adapter, or a wrong type, makes the lookup throw; the error is printed and nothing
     * scrolls.
     */
    public static void scrollToFolder(Folder folder)
    {
        WorkstepDocumentTabFragment firstTabFragment;
        try
        {
            NavigationDrawerTabPagerAdapter adapter = (NavigationDrawerTabPagerAdapter)
                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
            firstTabFragment = (WorkstepDocumentTabFragment) adapter.getItem(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        // collapse all groups if not in combined mode
        boolean combineFolders = AppContext.mPreferences.getBoolean(
                AppContext.mResources.getString(R.string.pref_key_combine_folder),
                AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
        // Without combined folders all groups are collapsed first, so each folder takes exactly
        // one row and its index in the folder list is its row.
        if (!combineFolders)
        {
            firstTabFragment.onCollapseAllGroups();
        }

        ExpandableListView listView = firstTabFragment.getListView();
        if (listView == null || sFolderList == null)
        {
            return;
        }
        int scrollPosition = sFolderList.getFolderIndex(folder);
        // With combined folders, rows of expanded groups before the folder are added. Folder index
        // 3, with groups 0 and 2 expanded holding 4 and 2 children: 0 gives 5, 1 gives 6, 2 gives
        // 9, so the scroll goes to row 9.
        if (combineFolders)
        {
            NavigationDrawerWorkstepAdapter workstepAdapter =
                    ((NavigationDrawerWorkstepAdapter) firstTabFragment.getListAdapter());
            if (workstepAdapter != null)
            {
                // in combined mode, the position also counts the children of expanded groups before the folder
                int newScrollPosition = 0;
                for (int groupPosition = 0; groupPosition < scrollPosition; groupPosition++)
                {
                    if (listView.isGroupExpanded(groupPosition))
                    {
                        int numChildren = workstepAdapter.getChildrenCount(groupPosition);
                        newScrollPosition += (numChildren);
                    }
                    newScrollPosition += 1;
                }
                scrollPosition = newScrollPosition;
            }
        }
        SIGNificantLog.d("scrollToFolder(" + folder.getName() +
                ") -> now smoothly scroll to position: " + scrollPosition);
        listView.smoothScrollToPosition(scrollPosition);
    }

    /**
     * Drops both lists and clears the deletion flag, so the next create or restore call starts
     * from disk or saved state.
     */
    public static void onDestroy()
    {
        sFolderCategories = null;
        sFolderList = null;
        deletingFolder = false;
    }

    /**
     * Returns a pair of folder count and workstep count summed over all Bulkloading elements, or
     * null when the root name is wrong or the root has no children. A root holding no Bulkloading
     * elements gives (0, 0).
     */
    public static Pair<Integer, Integer> getFoldersFromBulkLoadXML(Element rootElement)
    {
        if (!rootElement.getName().equals(rootTag))
        {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node "
                    + rootElement.getName() + "!", null);
            return null;
        }
        if (rootElement.getChildren().isEmpty())
        {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node "
                    + rootElement.getName() + "!", null);
            return null;
        }

        List<Element> children = rootElement.getChildren(bulkloadingTag);
        if (children == null)
        {
            return null;
        }
        int folderCounter = 0;
        int workstepCounter = 0;
        Element foldersElement;
        List<Element> folders;
        List<Element> defactoFolders;
        for (Element bulkloadingElement : children)
        {
            foldersElement = bulkloadingElement.getChild(foldersTag);
            folders = null;
            if (foldersElement != null)
            {
                folders = foldersElement.getChildren(folderTag);
            }
            defactoFolders = bulkloadingElement.getChildren(folderTag);

            // Folder elements may sit inside a Folders wrapper or directly under Bulkloading, and
            // both groups are loaded. A wrapper with 2 folders of 3 worksteps each plus 1 direct
            // folder with 1 workstep gives (3, 7).
            if ((folders != null && !folders.isEmpty()) ||
                    (defactoFolders != null && !defactoFolders.isEmpty()))
            {
                workstepCounter +=
                        loadBulkFolders(folders, bulkloadingElement);
                workstepCounter +=
                        loadBulkFolders(defactoFolders, bulkloadingElement);
                if (folders != null)
                {
                    folderCounter += folders.size();
                }
                if (defactoFolders != null)
                {
                    folderCounter += defactoFolders.size();
                }
            }
        }

        return new Pair<>(folderCounter, workstepCounter);
    }

    /**
     * Turns each Folder element into a Folder, adds it to the folder list and hands its workstep
     * ids, paired one to one with that folder, to WorkstepDocumentHandler for loading. Returns how
     * many ids were handed over.
     */
    static int loadBulkFolders(List<Element> folders, Element bulkloadingElement)
    {
        if (folders == null)
        {
            return 0;
        }
        int workstepCounter = 0;
        String folderName, deleteAfterFinishString, workstepId;
        List<Element> workstepElementList;
        boolean folderShouldBeDeletedAfterFinish;
        Folder newBulkFolder;
        Element currentWorkstepElement;
        for (Element folderElement : folders)
        {
            // retrieve folder name
            folderName = folderElement.getAttributeValue(nameAttribute);
            // retrieve folder's flag whether it should be deleted
            // after finishing documents inside that folder
            deleteAfterFinishString =
                    folderElement.getAttributeValue(removeAfterFinishAttribute);
            folderShouldBeDeletedAfterFinish = false;
            try
            {
                // Boolean.valueOf(String) is true only for "true" in any letter case; a missing
                // attribute or any other text gives false.
                folderShouldBeDeletedAfterFinish = Boolean.valueOf(deleteAfterFinishString);
            }
            catch (Exception ignored) { }
            // create Folder object with collected data
            newBulkFolder = new Folder(folderName, folderShouldBeDeletedAfterFinish);
            if (sFolderList != null)
            {
                sFolderList.addFolder(newBulkFolder);
            }

            // get all workstep attributes of this folder
            workstepElementList = folderElement.getChildren(workstepTag);
            // A folder without Workstep children is still added to the list and counted by the
            // caller, but it loads nothing and adds no worksteps.
            if (workstepElementList == null || workstepElementList.isEmpty())
            {
                continue;
            }
            // now collect all workstepIdentifier and their matching folders
            ArrayList<String> workstepIdList = new ArrayList<>();
            ArrayList<Folder> folderList = new ArrayList<>();
            for (int j = 0; j < workstepElementList.size(); j++)
            {
                // retrieve workstep id
                currentWorkstepElement = workstepElementList.get(j);
                workstepId = currentWorkstepElement.getAttributeValue(idAttribute);
                // A Workstep element without an id attribute adds null here, and it is still
                // counted.
                workstepIdList.add(workstepId);
                // add reference of current folder
                folderList.add(newBulkFolder);
            }
            // now read the server attributes of the bulkloading element
            String serverString = bulkloadingElement.getAttributeValue("server");
            String protocolString = bulkloadingElement.getAttributeValue("protocol");

            String portString = bulkloadingElement.getAttributeValue("port");
            int port = 0;
            // A missing, empty or non-numeric port leaves the port at 0.
            if (portString != null && !portString.isEmpty())
            {
                try
                {
                    port = Integer.parseInt(portString);
                }
                catch (Exception ignored) { }
            }

            String path = bulkloadingElement.getAttributeValue("path");
            // and then load all workstep documents
            WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(workstepIdList,
                    folderList,
                    serverString,
                    port,
                    protocolString,
                    path,
                    true);
            workstepCounter += workstepIdList.size();
        }
        return workstepCounter;
    }
}
