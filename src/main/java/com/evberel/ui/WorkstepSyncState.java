/*
 * Tracks the sync status of one workstep for the UI: its type, its document or URI, the template
 * name, the SyncState, and progress values that are mirrored to a ProgressBar when one is
 * attached. The Parcel constructor and writeToParcel carry the type, document, URI, template name,
 * sync state and id in a fixed order. The ProgressBar and both progress values are not written to
 * the parcel. An instance rebuilt from a parcel therefore has progress 0, max 0 and no bar.
 */
package com.evberel.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.GeneralUtils;
import com.evberel.signature.WorkstepDocument;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkstepSyncState implements Parcelable, Serializable
{
    private static final long serialVersionUID = 258697270765336794L;

    // FIELDS

    private String                   mSyncStateId;
    private WorkstepSyncStateType    mType;
    private WorkstepDocument         mWorkstepDocument;
    private Uri                      mWorkstepUri;
    private String                   mTemplateName;
    private SyncState                mSyncState;
    private ProgressBar              mProgressBar;
    private int                      mProgressMax;
    private int                      mProgress;

    // CONSTRUCTORS
    public WorkstepSyncState(WorkstepSyncStateType type)
    {
        this.mType = type;
        // Each new instance gets its own random id; the Parcel constructor reads the stored id
        // instead, so the id survives a parcel round trip.
        this.mSyncStateId = GeneralUtils.generateRandomUUIDString();
        this.mProgressMax = 100;
        this.mProgress = 0;
    }

    /**
     * Unlike the typed constructor, this one leaves the type null and the progress max at 0.
     */
    public WorkstepSyncState()
    {
        this.mSyncStateId = GeneralUtils.generateRandomUUIDString();
    }

    // METHODS

    public String getSyncStateId()
    {
        return this.mSyncStateId;
    }

    //Title: workstep name, else workstep id, else last segment of the workstep URI
    public String getTitle()
    {
	// Precondition: when no document is set, mWorkstepUri must be set, or the call throws a
	// NullPointerException. A name made only of blanks counts as missing and falls back to the
	// workstep id.
	if (mWorkstepDocument != null) {
	    //there is a name
	    if (this.mWorkstepDocument.mWorkstepName != null
		    && this.mWorkstepDocument.mWorkstepName.trim().length() != 0) {
		return this.mWorkstepDocument.mWorkstepName;
	    } else { //WITHOUT NAME: workstep id
		return this.mWorkstepDocument.getWorkstepId();
	    }
	} else { //no document: last path segment of the workstep URI
	    return this.mWorkstepUri.getLastPathSegment();
	}
    }
    
    public WorkstepDocument getWorkstepDocument()
    {
        return this.mWorkstepDocument;
    }

    public void setWorkstepDocument(WorkstepDocument workstepDocument)
    {
        this.mWorkstepDocument = workstepDocument;
    }

    public Uri getWorkstepUri()
    {
        return this.mWorkstepUri;
    }

    public void setWorkstepUri(Uri workstepUri)
    {
        this.mWorkstepUri = workstepUri;
    }

    public String getTemplateName()
    {
        return this.mTemplateName;
    }

    public void setTemplateName(String templateName)
    {
        this.mTemplateName = templateName;
    }

    public SyncState getSyncState()
    {
        return this.mSyncState;
    }

    public void setSyncState(SyncState syncState)
    {
        this.mSyncState = syncState;
    }

    public WorkstepSyncStateType getType()
    {
        return this.mType;
    }

    public void setType(WorkstepSyncStateType type)
    {
        this.mType = type;
    }

    public ProgressBar getProgressBar()
    {
        return this.mProgressBar;
    }

    /**
     * Attaching a bar does not push the stored max or progress into it; only later calls to
     * setProgressMax and setProgress update it.
     */
    public void setProgressBar(ProgressBar progressBar)
    {
        this.mProgressBar = progressBar;
    }

    public int getProgressMax()
    {
        return this.mProgressMax;
    }

    public void setProgressMax(int progressMax)
    {
        this.mProgressMax = progressMax;

        // With no bar attached, only the stored value changes.
        if(this.mProgressBar != null)
        {
            this.mProgressBar.setMax(progressMax);
        }
    }

    public int getProgress()
    {
        return this.mProgress;
    }

    public void setProgress(int progress)
    {
        this.mProgress = progress;

        if(this.mProgressBar != null)
        {
            this.mProgressBar.setProgress(progress);
        }
    }
    
    // PARCELABLE + SERIALIZABLE
    public WorkstepSyncState(Parcel in)
    {
        // Fields must be read in exactly the order writeToParcel writes them; moving or adding a
        // field on one side alone misreads every later value.
        this.mType        = in.readParcelable(WorkstepSyncStateType.class.getClassLoader());
        this.mWorkstepDocument = in.readParcelable(WorkstepDocument.class.getClassLoader());
        this.mWorkstepUri = in.readParcelable(Uri.class.getClassLoader());
        this.mTemplateName = in.readString();
        this.mSyncState   = in.readParcelable(SyncState.class.getClassLoader());
        this.mSyncStateId = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(this.mType, flags);
        dest.writeParcelable(this.mWorkstepDocument, flags);
        dest.writeParcelable(this.mWorkstepUri, flags);
        dest.writeString(this.mTemplateName);
        dest.writeParcelable(this.mSyncState, flags);
        // The id goes last, to match the last read in the Parcel constructor.
        dest.writeString(this.mSyncStateId);
    }

    public static final Parcelable.Creator<WorkstepSyncState> CREATOR = new Parcelable.Creator<WorkstepSyncState>()
    {
        @Override
        public WorkstepSyncState createFromParcel(Parcel in)
        {
            return new WorkstepSyncState(in);
        }

        @Override
        public WorkstepSyncState[] newArray(int size)
        {
            return new WorkstepSyncState[size];
        }
    };

    /**
     * Returns null, not an empty list, when the input is null or empty. Every element is cast, so
     * any element that is not a WorkstepSyncState throws a ClassCastException.
     */
    public static ArrayList<WorkstepSyncState> convertParcelableArrayList2WorkstepSyncStateArrayList(ArrayList<Parcelable> parcelableList)
    {
        ArrayList<WorkstepSyncState> syncStateArrayList = null;

        if(parcelableList != null && parcelableList.size() > 0)
        {
            syncStateArrayList = new ArrayList<WorkstepSyncState>();

            for(Parcelable parcelable : parcelableList)
            {
                syncStateArrayList.add((WorkstepSyncState) parcelable);
            }
        }

        return syncStateArrayList;
    }
}
