/*
 * Parcels a post-sync action by its ordinal alone: writeToParcel writes ordinal() and CREATOR
 * looks the int up in values(). Reordering or inserting constants therefore changes which action a
 * written int means, and an int outside 0 to 17 throws ArrayIndexOutOfBoundsException.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to do once a workstep's changes are synchronized.
 */
public enum PostSyncAction implements Parcelable
{
	DoNothing,
	GetDocumentContent_v1,
	GetDocumentContent_v1_4Send,
	GetDocumentContent_v1_4OpenWith,
	GetDocumentContent_v1_4ViewIn,
	SetAsTemplate,
	SendBroadcast2CaptureSignatureBioVerificationOk,
	CallFinishActionAfterFinish,
	CallFinishActionAfterReject,
	CallSDKOnWorkstepUndoneWithOnline,
	SignBioVerificationSignatureField,
	SignSignatureFieldForImmediateSign,
	SignRemoteSignatureAfterSync,
	CallAutostepNext,
	ShowWorkstepSyncStateDialog,
	ShowWorkstepListDialog,
	SendDocumentLink,
	SendIssueReport;

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// For example, SendIssueReport, the last of the 18 constants, is written as 17.
		dest.writeInt(this.ordinal());
	}

	public static final Creator<PostSyncAction> CREATOR = new Creator<PostSyncAction>()
	{
		@Override
		public PostSyncAction createFromParcel(Parcel source)
		{
			// Must read exactly the single int that writeToParcel wrote.
			return PostSyncAction.values()[source.readInt()];
		}

		@Override
		public PostSyncAction[] newArray(int size)
		{
			return new PostSyncAction[size];
		}
	};
}
