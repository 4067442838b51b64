/*
 * Keeps the folder list with its first entry reserved for the Inbox, which the no-argument
 * constructor creates. Only the entries after it are re-sorted with FolderComparator.NAME after
 * each add or rename. Removal and rename act only on indices above 0. getFolderIndex returns 0
 * both for the Inbox and for a name it cannot find, so an unknown folder takes the same do-nothing
 * path as the Inbox. A null or empty backing list turns most calls into no-ops or null results.
 */
package com.evberel.signature;

import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.enums.FileCreationResult;
import com.evberel.helper.CheckString;
import com.evberel.helper.FolderComparator;

import java.util.ArrayList;
import java.util.Collections;

public class FolderList {

    private ArrayList<Folder> folders;

    public FolderList() {
        initFolders();
    }

    public FolderList(ArrayList<Folder> folders) {

        // The list is stored directly and not checked, so whatever entry sits first is left out of
        // sorting and cannot be removed or renamed.
        this.folders = folders;
    }

    private void initFolders() {
        this.folders = new ArrayList<Folder>();
        this.folders.add(new Folder("Inbox"));
    }

    public boolean addFolder(String folderName) {

        boolean result = false;

        // Nothing is added to a null or empty list. Names are matched exactly through getFolder,
        // and the null check makes a null name return false.
        if (hasAnyFolders()) {

            if (!hasFolder(folderName) && folderName != null) {
                Folder tmpFolder = new Folder(folderName);
                this.folders.add(tmpFolder);
                sortFolderList();
                result = true;
            }
        }

        return result;
    }

    public FileCreationResult addFolder(Folder tmpFolder) {

        if (tmpFolder == null || TextUtils.isEmpty(tmpFolder.getName().trim())) { // "trim", to
                                                                                  // test
                                                                                  // for
                                                                                  // folder
                                                                                  // names
                                                                                  // consisting
                                                                                  // only of
                                                                                  // spaces

            return FileCreationResult.failed_because_name_empty;

        } else if (!hasAnyFolders()) {

            // An empty or null list is reported as no space; the empty-name check comes first and
            // wins when both apply.
            return FileCreationResult.failed_because_no_space;

        } else if (hasFolder(tmpFolder)) {

            return FileCreationResult.failed_because_already_exists;

        } else {

            folders.add(tmpFolder);
            sortFolderList();
            return FileCreationResult.succeeded;
        }
    }

    public void removeFolder(String folderName) {

        if (hasAnyFolders()) {
            // An unknown name also yields 0 here, so the check below makes removing an absent
            // folder a no-op.
            int folderIndex = getFolderIndex(folderName);
            if (folderIndex > 0) { // Folder with index 0 is always inbox -->
                                   // not
                                   // deleteable
                folders.remove(folderIndex);
            }
        }
    }

    public void removeFolder(Folder tmpFolder) {

        if (hasAnyFolders()) {

            int folderIndex = getFolderIndex(tmpFolder);
            if (folderIndex > 0) { // Folder with index 0 is always inbox -->
                                   // not
                                   // deleteable
                folders.remove(folderIndex);
            }
        }
    }

    public boolean hasFolder(Folder folder) {

        boolean result = false;

        if (hasAnyFolders()) {

            if (folder != null) {
                for (Folder f : folders) {

                    if (folder.equals(f)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean hasFolder(String folderName) {

        return hasFolder(getFolder(folderName));
    }

    public int getFolderIndex(Folder folder) {

        // Resolves by name, so different Folder objects with equal names get the same index; a
        // null folder throws NullPointerException.
        return getFolderIndex(folder.getName());
    }

    public int getFolderIndex(String folderName) {

        if (!hasAnyFolders()) {

            return 0;
        } else if (hasFolder(folderName)) {

            if (folderName.equals("Inbox")) {

                return 0;
            } else if (folders.size() > 0) {

                // The search starts at 1 because index 0 is the Inbox; with [Inbox, A, B], looking
                // up B misses at 1 and returns 2.
                for (int i = 1; i < folders.size(); i++) {

                    if (folders.get(i).getName().equals(folderName)) {

                        return i;
                    }
                }
            }
        }

        return 0; // Inbox index in this case, too
    }

    public void sortFolderList() {

        if (hasAnyFolders() && folders.size() > 0) {
            // subList is a view, so sorting it reorders the backing list in place and leaves index
            // 0 untouched; with a single folder the view is empty and nothing moves.
            Collections.sort(folders.subList(1, folders.size()), FolderComparator.NAME);
        }
    }

    public int getSize() {

        return folders != null ? folders.size() : 0;
    }

    public boolean isEmpty() {

        return folders == null || folders.isEmpty();
    }

    private boolean hasAnyFolders() {

        if (folders == null || folders.isEmpty()) {

            return false;
        } else {

            return true;
        }
    }

    public ArrayList<String> getFolderNames() {

        if (!hasAnyFolders()) {

            // No folders gives null, not an empty list; otherwise names come back in list order.
            return null;
        } else {

            ArrayList<String> result = new ArrayList<String>();

            for (Folder folder : folders) {
                result.add(folder.getName());
            }

            return result;
        }
    }

    public ArrayList<Folder> getContent() {

        // The internal list itself is returned, so changes made through it are not re-sorted and
        // skip the Inbox checks.
        return folders;
    }

    public Folder getFolder(String folderName) {

        if (hasAnyFolders()) {

            for (Folder f : folders) {

                if (f.getName().equals(folderName)) {

                    return f;
                }
            }
        }

        return null;
    }

    public Folder get(int index) {

        if (hasAnyFolders() && index >= 0 && index < getSize()) {

            return folders.get(index);
        } else {

            return null;
        }
    }

    public String getFolderName(int i) {

        String folderName = null;

        if (hasAnyFolders() && i >= 0 && i < getSize()) {
            Folder f = folders.get(i);
            folderName = f.getName();
        }

        return folderName;
    }

    public FileCreationResult renameFolder(Folder folder, String sNewFolderName) {

        if (folder == null) {
            return FileCreationResult.failed_unknown;
        }

        else if (CheckString.isNullOrEmptyOrOnlyWhiteSpace(sNewFolderName)) {
            return FileCreationResult.failed_because_name_empty;
        }

        else if (folder.getName().equals(sNewFolderName)) // no change made
        {
            // Renaming to the current name is reported as already existing rather than as success.
            return FileCreationResult.failed_because_already_exists;
        }

        // Index 0 covers both the Inbox and a folder not in this list, and both end at
        // failed_unknown. For the others, the new name must not match an existing folder, the
        // literal Inbox name or the customized Inbox name.
        int nSignatureFolderIndex = getFolderIndex(folder);
        if (nSignatureFolderIndex > 0) { // Folder with index 0 is always inbox
                                         // --> not
                                         // renamable
            if (!hasFolder(sNewFolderName) && !sNewFolderName.equals("Inbox")
                    && !sNewFolderName.equals(Folder.getCustomizedInboxName())) {
                // The folder is renamed in place, so the list is re-sorted afterwards to move it
                // to its new position by name.
                folder.setName(sNewFolderName);

                // Update folder order...which maybe has changed...
                sortFolderList();

                return FileCreationResult.succeeded;
            } else {
                return FileCreationResult.failed_because_already_exists;
            }
        }

        return FileCreationResult.failed_unknown;
    }

    public FileCreationResult renameFolder(String sCurrentFolderName, String sNewFolderName) {
        // An unknown current name gives a null folder and so failed_unknown.
        return renameFolder(this.getFolder(sCurrentFolderName), sNewFolderName);
    }

    public static ArrayList<Folder> convertParcelableArrayArrayList2FolderArrayList(
            ArrayList<Parcelable> parcels) {

        ArrayList<Folder> folders = null;
        // Null or empty input gives null, and each element is cast to Folder, so other Parcelable
        // types throw ClassCastException.
        if (parcels != null && parcels.size() > 0) {
            folders = new ArrayList<Folder>();
            for (Parcelable f : parcels) {
                folders.add((Folder) f);
            }
        }
        return folders;
    }
}
