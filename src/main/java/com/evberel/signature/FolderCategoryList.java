/*
 * Keeps an ordered list of folder categories, each pairing a color with a label. The list is
 * either built from two resource arrays or wraps a list the caller supplies. Every lookup and
 * change first goes through hasAnyCategories, so a null or empty backing list gives size 0, null
 * from get and -1 from getIndex, and makes addCategory do nothing. Duplicates are found with
 * equals.
 */
package com.evberel.signature;

import android.os.Parcelable;

import com.evberel.helper.AppContext;

import java.util.ArrayList;

public class FolderCategoryList {

    private ArrayList<FolderCategory> categories;

    public FolderCategoryList() {

        categories = new ArrayList<FolderCategory>();
        loadDefaultCategories();
    }

    public FolderCategoryList(ArrayList<FolderCategory> categories) {

        // The caller's list is stored itself, not copied, so changes through either reference are
        // shared; null is accepted and behaves as an empty list.
        this.categories = categories;
    }

    private void loadDefaultCategories() {

        String[] labels = AppContext.mResources.getStringArray(com.evberel.signature_sdk.R.array.folder_categories_default);
        int[] colors = AppContext.mResources.getIntArray(com.evberel.signature_sdk.R.array.folder_categories_default_colors);

        // Labels and colors are paired by position, and the loop runs over the labels, so the
        // color array needs at least as many entries as the label array.
        for (int i = 0; i < labels.length; i++) {

            categories.add(new FolderCategory(colors[i], labels[i]));
        }
    }

    public ArrayList<FolderCategory> getCategories() {

        return categories;
    }

    public ArrayList<String> getCategoryLabels() {
        ArrayList<String> tmpCats = new ArrayList<String>();
        if (hasAnyCategories()) {
            for (FolderCategory cat : categories) {
                tmpCats.add(cat.getLabel());
            }
        }
        return tmpCats;
    }

    public void addCategory(FolderCategory tmpCategory) {

        // A category is only added when the list already holds at least one, so a null or empty
        // list stays unchanged; a category equal to one already present is skipped.
        if (hasAnyCategories()) {
            if (!hasCategory(tmpCategory)) {
                categories.add(tmpCategory);
            }
        }
    }

    public FolderCategory get(int index) {

        if (hasAnyCategories() && index >= 0 && index < getSize()) {

            return categories.get(index);
        } else {
            return null;
        }
    }

    public int getIndex(FolderCategory category) {

        if (hasAnyCategories() && category != null) {

            for (int i = 0; i < categories.size(); i++) {

                if (category.equals(categories.get(i))) {

                    return i;
                }
            }
        }

        return -1; // Not found
    }

    public void removeIndex(int i) {

        if (i >= 0 && i < getSize()) {
            categories.remove(i);
        }
    }

    private boolean hasAnyCategories() {

        if (categories == null || categories.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean hasCategory(FolderCategory category) {

        boolean result = false;

        if (hasAnyCategories() && category != null) {
            for (FolderCategory cat : categories) {
                if (cat.equals(category)) {
                    result = true;
                    break;
                }

            }
        }
        return result;
    }

    public int getSize() {

        if (!hasAnyCategories()) {
            return 0;
        } else {
            return categories.size();
        }
    }

    public static ArrayList<FolderCategory> convertParcelableArrayArrayList2FolderArrayList(
            ArrayList<Parcelable> parcels) {

        ArrayList<FolderCategory> categories = null;
        // Null or empty input gives null rather than an empty list, and each element is cast, so a
        // non-FolderCategory element throws ClassCastException.
        if (parcels != null && parcels.size() > 0) {
            categories = new ArrayList<FolderCategory>();
            for (Parcelable f : parcels) {
                categories.add((FolderCategory) f);
            }
        }
        return categories;
    }

    public boolean isEmpty() {

        return categories == null || categories.isEmpty();
    }
}
