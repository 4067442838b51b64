package com.evberel.signature;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evberel.helper.AppContext;

import java.io.Serializable;

/**
 * This class represents a folder.
 */
public class Folder implements Parcelable, Serializable {
	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {

		@Override
		public Folder createFromParcel(Parcel in) {
			return new Folder(in);
		}

		@Override
		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 6538278714830438135L;

	public static final String defListName = "Inbox";

	public static final Folder inboxFolder = new Folder(defListName, false);

	private String mName;

	private FolderCategory mCategory;

	/**
	 * Flag to decide if this folder should be deleted after finish.
	 */
	private boolean mDeletedAfterFinish;

	// ////////////////
	// Constructors
	// ////////////////

	public Folder(String name) {
		this(name, false, FolderCategory.createDefault());
	}

	public Folder(String name, boolean deletedAfterFinish) {
		this(name, deletedAfterFinish, FolderCategory.createDefault());
	}

	public Folder(String name, FolderCategory category) {
		this(name, false, category);
	}

	/**
	 * This is the main constructor. All other constructors chain to this one
	 * 
	 * @param name
	 * @param deletedAfterFinish
	 * @param category
	 */
	public Folder(String name, boolean deletedAfterFinish, FolderCategory category) {
		this.mName = name;
		this.mDeletedAfterFinish = deletedAfterFinish;
		this.setCategory(category);
	}

	public Folder(Parcel in) {
		mName = in.readString();
		boolean[] bo = new boolean[1];
		in.readBooleanArray(bo);
		mDeletedAfterFinish = bo[0];
		try {
			mCategory = in.readParcelable(FolderCategory.class.getClassLoader());
		} catch (Exception e) {
			// Default category
			mCategory = FolderCategory.createDefault();
		}
	}

	// ////////////////
	// Getters and setters
	// ////////////////

	/**
	 * Returns the customized inbox name for the inbox folder, otherwise the folder name.
	 */
	public String getName() {
		if (isInboxFolder()) {
			return getCustomizedInboxName();
		}
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public boolean isDeletedAfterFinish() {
		return mDeletedAfterFinish;
	}

	public void setDeletedAfterFinish(boolean deletedAfterFinish) {
		mDeletedAfterFinish = deletedAfterFinish;
	}

	public FolderCategory getCategory() {
		return mCategory;
	}

	public void setCategory(FolderCategory category) {
		this.mCategory = category;
	}

	/**
	 * Returns if this folder is equal to another folder.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof Folder && mName != null) {
			return mName.equals(((Folder) other).mName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mName != null ? mName.hashCode() : 0;
	}

	public boolean isInboxFolder() {
		return defListName.equals(mName);
	}

	/**
	 * Returns the customized Inbox Name which is by default set to "Inbox". This name can be changed for each
	 * app via the string resource "customized_inbox_foldername".
	 */
	public static String getCustomizedInboxName() {
		String inboxFoldername = defListName;
		Resources resources = AppContext.mResources;
		if (resources != null) {
			String custom_inbox_name = resources.getString(com.evberel.signature_sdk.R.string.customized_inbox_foldername);
			if (!TextUtils.isEmpty(custom_inbox_name) && custom_inbox_name.trim().length() > 1) {

				inboxFoldername = custom_inbox_name;
			}
		}
		return inboxFoldername;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		boolean[] bo = new boolean[1];
		bo[0] = mDeletedAfterFinish;
		dest.writeBooleanArray(bo);
		dest.writeParcelable(mCategory, flags);
	}
}
