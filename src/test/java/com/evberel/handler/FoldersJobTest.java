/*
 * Tests folder and category handling on the launcher. Dialogs are opened by id through showDialog,
 * filled in through the shared name field, and confirmed with the positive button or a list click.
 * Each step is followed by reload, which drops FolderHandler's static lists and builds them again
 * from their files, so the assertions check what was saved rather than what is held in memory.
 * recordGenericDialogs installs a proxy application listener that collects the generic dialogs the
 * program asks to show, which is how refusals are seen; CloseDocumentJobTest uses it too. Further
 * tests check that a folder rebuilt by name and a category rebuilt from a parcel equal the loaded
 * ones, and that every workstep comparator sorts a document with no name or dates last.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;

import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.helper.AppContext;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.testing.ManagedDialogs;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.workstepcontroller.WorkStepInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Folders and categories through their dialogs (79 folder name, 81 set category, 82 rename
 * category, 107 delete), as the workstep list's context menu and the drawer's category button open
 * them; FolderHandler keeps the lists in the files "folderList" and "folderCategories".
 * Moving a workstep that was saved to disk stops in crypto.Helper (see the report), so no document
 * is moved here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class FoldersJobTest extends LauncherHost {

    /**
     * The generic dialog types reported during the current test, in the order they were asked for.
     */
    private List<DialogType> genericDialogs;

    @Before
    public void folderLists() {
        // Installed before the lists are built, so a dialog reported during setup would be counted
        // as well.
        genericDialogs = recordGenericDialogs();
        // Clearing the static workstep list keeps documents from an earlier test out of the folder
        // steps.
        WorkstepDocumentHandler.mWorkstepDocumentList = null;
        FolderHandler.createFolderList();
        FolderHandler.createFolderCategoryList();
        // Turns folder categories on, so the category steps run with that feature enabled.
        AppContext.mPreferences.putBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), true);
    }

    private AlertDialog show(int id, Bundle args) {
        // The dialogs read their folder from the bundle's "folder" entry; an empty bundle carries
        // no folder.
        screen.showDialog(id, args);
        // Idling runs the posted work that shows the dialog, so getLatestDialog returns it.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Bundle folderArgs(Folder folder) {
        Bundle args = new Bundle();
        args.putParcelable("folder", folder);
        return args;
    }

    private static void enter(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.dialog_folder_name)).setText(text);
        // Folder dialogs and the category rename dialog share the dialog_folder_name field id, so
        // this one helper fills in both kinds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Reads both lists back from their files, as the launcher does at start. */
    private static void reload() {
        // Nulling both static lists first makes the two create calls build new lists from the
        // files instead of keeping the ones in memory.
        FolderHandler.sFolderList = null;
        FolderHandler.sFolderCategories = null;
        FolderHandler.createFolderList();
        FolderHandler.createFolderCategoryList();
    }

    /** The generic dialogs the program asks to show, as an embedding app's listener hears of them. */
    static List<DialogType> recordGenericDialogs() {
        List<DialogType> shown = new ArrayList<>();
        // The proxy answers onShowDialog with true and records the type passed as its first
        // argument. Every other method gets false when it returns boolean and null otherwise.
        SdkManager.sharedInstance().setApplicationEventListener((ApplicationEventListener) Proxy.newProxyInstance(
                ApplicationEventListener.class.getClassLoader(), new Class<?>[] {ApplicationEventListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onShowDialog")) {
                        shown.add((DialogType) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        return shown;
    }

    @After
    public void noListener() {
        SdkManager.sharedInstance().setApplicationEventListener(null);
    }

    @Test
    public void folderIsCreatedRenamedCategorisedAndDeletedAndEachStepIsSaved() {
        // With an empty bundle dialog 79 creates a folder; with a folder in the bundle, as in the
        // next step, it renames that folder.
        enter(show(79, new Bundle()), "Contracts");
        assertNotNull(FolderHandler.sFolderList.getFolder("Contracts"));
        reload();
        Folder folder = FolderHandler.sFolderList.getFolder("Contracts");
        // A newly created folder reads back with the category labelled "None".
        assertEquals("None", folder.getCategory().getLabel());

        enter(show(79, folderArgs(folder)), "Offers");
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // dialog 110: folder renamed
        reload();
        assertNull(FolderHandler.sFolderList.getFolder("Contracts"));
        folder = FolderHandler.sFolderList.getFolder("Offers");
        assertNotNull(folder);

        ListView categories = show(81, folderArgs(folder)).getListView();
        // Position 1 of the category list is the category that reads back as "Work";
        // performItemClick accepts a null view here.
        categories.performItemClick(null, 1, 1);
        reload();
        assertEquals("Work", FolderHandler.sFolderList.getFolder("Offers").getCategory().getLabel());

        Bundle delete = folderArgs(FolderHandler.sFolderList.getFolder("Offers"));
        // With delete_also_folder set to true, confirming dialog 107 removes the folder itself, as
        // the checks after reload show.
        delete.putBoolean("delete_also_folder", true);
        show(107, delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        reload();
        assertFalse(FolderHandler.sFolderList.hasFolder("Offers"));
        assertEquals(1, FolderHandler.sFolderList.getSize()); // the Inbox
    }

    @Test
    public void emptyFolderNameIsRefusedByTheDialogAndBlankOneByTheList() {
        // Taken first, so the end of the test can show that the blank name added nothing.
        int folders = FolderHandler.sFolderList.getSize();
        AlertDialog dialog = show(79, new Bundle());
        // An empty name keeps the dialog open and reports nothing.
        enter(dialog, "");
        assertTrue(dialog.isShowing());

        // Whitespace gets past the dialog, which closes, and the list refuses it; the refusal
        // arrives as a single TOTALLY_GENERIC dialog.
        enter(dialog, "   ");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(DialogType.TOTALLY_GENERIC), genericDialogs);
        reload();
        assertEquals(folders, FolderHandler.sFolderList.getSize());
    }

    @Test
    public void secondFolderOfTheSameNameIsRefused() {
        enter(show(79, new Bundle()), "Contracts");
        int folders = FolderHandler.sFolderList.getSize();
        // A second folder with an existing name is refused with FOLDER_ADDED_FAILED, and the size
        // stays the same.
        enter(show(79, new Bundle()), "Contracts");
        assertEquals(Arrays.asList(DialogType.FOLDER_ADDED_FAILED), genericDialogs);
        assertEquals(folders, FolderHandler.sFolderList.getSize());
    }

    @Test
    public void folderBuiltAgainByNameIsFoundInCollections() {
        enter(show(79, new Bundle()), "Contracts");
        reload();
        // Both contains and the one-element set show that a Folder built from only its name equals
        // the loaded folder and has the same hash code.
        assertTrue(FolderHandler.sFolderList.getContent().contains(new Folder("Contracts")));
        assertEquals(1, new HashSet<>(Arrays.asList(new Folder("Contracts"),
                FolderHandler.sFolderList.getFolder("Contracts"))).size());
    }

    @Test
    public void categoryBuiltAgainFromAParcelIsFoundInCollections() {
        // Index 1 holds the category that the first test sees labelled "Work".
        FolderCategory work = FolderHandler.sFolderCategories.get(1);
        Parcel parcel = Parcel.obtain();
        work.writeToParcel(parcel, 0);
        // After writing, the position is at the end of the data, so it is reset to 0 before
        // reading.
        parcel.setDataPosition(0);
        FolderCategory again = FolderCategory.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy from the parcel is a separate object, so finding it at index 1 and a set of
        // size 1 show that equality and hash code follow its contents.
        assertEquals(1, FolderHandler.sFolderCategories.getCategories().indexOf(again));
        assertEquals(1, new HashSet<>(Arrays.asList(work, again)).size());
    }

    @Test
    public void documentsWithoutNameOrDatesSortLastWhateverTheirFirstOrder() {
        // One document has a name, a creation date and an expiry date; the other is only
        // constructed with an id.
        WorkstepDocument dated = new WorkstepDocument("ws-1");
        dated.mWorkstepName = "Offer";
        WorkStepInformation info = new WorkStepInformation();
        info.mCreationDate = new Date(1000);
        info.mExpireDate = new Date(2000);
        dated.setWorkstepInfo(info);
        WorkstepDocument bare = new WorkstepDocument("ws-2");
        for (WorkstepDocumentComparatorTypes type : WorkstepDocumentComparatorTypes.values()) {
            Comparator<WorkstepDocument> order = WorkstepDocumentComparator.getWorkstepDocumentComparator(type);
            // Both starting orders are sorted, so the result cannot come from a stable sort
            // keeping its input order.
            for (List<WorkstepDocument> documents : Arrays.asList(Arrays.asList(dated, bare), Arrays.asList(bare, dated))) {
                List<WorkstepDocument> sorted = new ArrayList<>(documents);
                Collections.sort(sorted, order);
                // The comparator type's name is the assertion message, so a failure names the
                // comparator.
                assertEquals(type.name(), Arrays.asList(dated, bare), sorted);
            }
        }
    }

    @Test
    public void categoryRenamedFromTheDrawerButtonIsSaved() {
        // The drawer's edit button opens the rename dialog for the first category with its current
        // label already filled in.
        screen.findViewById(R.id.nav_drawer_edit_category).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(FolderHandler.sFolderCategories.get(0).getLabel(),
                ((EditText) dialog.findViewById(R.id.dialog_folder_name)).getText().toString());
        enter(dialog, "Family");
        reload();
        assertEquals("Family", FolderHandler.sFolderCategories.get(0).getLabel());
        // Only the first category changes; the second keeps its label.
        assertEquals("Work", FolderHandler.sFolderCategories.get(1).getLabel());
    }
}
