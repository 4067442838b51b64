/*
 * Describes a folder category as a color, a label and a flag marking categories added by the user.
 * It travels between components as a Parcelable, with writeToParcel and the Parcel constructor
 * sharing one field order, and can also be Java-serialized. The color alone is the category's
 * identity for equality and hashing. createDefault builds the fallback category from the last
 * entries of two resource arrays, and Folder uses it when no category is given or a parcelled one
 * cannot be read.
 */
package com.evberel.signature;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AppContext;

import java.io.Serializable;

/**
 * This class represents a folder category.
 */
public class FolderCategory implements Parcelable, Serializable {
    public static final Parcelable.Creator<FolderCategory> CREATOR = new Parcelable.Creator<FolderCategory>() {

        @Override
        public FolderCategory createFromParcel(Parcel in) {
            return new FolderCategory(in);
        }

        @Override
        public FolderCategory[] newArray(int size) {
            return new FolderCategory[size];
        }
    };

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -6112618218051765191L;
    private int mColor;
    private String mLabel;
    private boolean mIsCustomCategory;

    // ////////////////
    // Constructors
    // ////////////////

    /**
     * @param color
     * @param label
     */
    public FolderCategory(int color, String label) {
        this(color, label, false);
    }

    /**
     * This is the main constructor. All other constructors chain to this one
     * 
     * @param color
     * @param label
     * @param isCustomCategory
     *            - whether this category has been added by the user individually
     */
    public FolderCategory(int color, String label, boolean isCustomCategory) {
        this.mColor = color;
        this.mLabel = label;
        this.mIsCustomCategory = isCustomCategory;
    }

    /**
     * Must read in writeToParcel's order: color, label, then the custom flag packed in a
     * one-element boolean array.
     */
    public FolderCategory(Parcel in) {
        mColor = in.readInt();
        mLabel = in.readString();
        boolean[] bo = new boolean[1];
        in.readBooleanArray(bo);
        mIsCustomCategory = bo[0];
    }

    // ////////////////
    // Getters and setters
    // ////////////////

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public boolean isCustomCategory() {
        return mIsCustomCategory;
    }

    public void setCustomCategory(boolean isCustomCategory) {
        this.mIsCustomCategory = isCustomCategory;
    }

    /**
     * Returns if this folder category equals to another category
     */
    @Override
    public boolean equals(Object other) {
        // Only the color is compared, so categories with the same color but different labels or
        // custom flags are equal; hashCode returns the color so that it stays consistent with
        // this.
        if (other instanceof FolderCategory) {
            return mColor == ((FolderCategory) other).mColor;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mColor;
    }

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mColor);
        dest.writeString(mLabel);
        boolean[] bo = new boolean[1];
        bo[0] = mIsCustomCategory;
        dest.writeBooleanArray(bo);
    }

    /**
     * Returns the default FolderCategory, or null when no resources are available
     */
    static FolderCategory createDefault() {
        // Stays null while AppContext.mResources is unset, so callers such as Folder's
        // constructors can receive a null category.
        FolderCategory fcat = null;
        Resources resources = AppContext.mResources;
        if (resources != null) {
            String[] default_categories = resources.getStringArray(com.evberel.signature_sdk.R.array.folder_categories_default);
            int[] default_colors = AppContext.mResources.getIntArray(com.evberel.signature_sdk.R.array.folder_categories_default_colors);

            // Pairs the last label with the last color, e.g. with three entries in each array it
            // takes index 2 of both; the arrays are indexed separately, so each must be non-empty.
            fcat = new FolderCategory(default_colors[default_colors.length - 1],
                    default_categories[default_categories.length - 1]);
        }
        return fcat;
    }
}
