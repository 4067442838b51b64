package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;


import java.io.File;
import java.io.Serializable;

/**
 * A PDF file of a workstep: where it lies (folder and file name), the name its processed copy
 * is saved under, its password and server document id, and the state of its chunked upload
 * (content, position of the next chunk, bytes sent, envelope membership).
 * The content is not written to a Parcel or a serialization stream; it is read from the file
 * again when needed.
 */
public class PDFDocument implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1L;

    /** File name given by useDefaultNames. */
    public static final String DEFAULT_FILE_NAME = "document.pdf";
    private static final String PROCESSED_PREFIX = "processed_";
    private static final String FLATTENED_SUFFIX = "_flattened";

    public String mDocumentPassword;
    public boolean mAlreadyAskedForPasswordRequired;

    private String mFilePathOnly;
    private String mFileNameOnly;
    private String mProcessedFilename;
    private String mDocId;
    private String mDefaultFilename = DEFAULT_FILE_NAME;

    private transient byte[] mBytes;
    private int mBytePosition;
    private int mBytesProcessed;
    private boolean mIsPartOfEnvelope;
    private boolean mEnvelopePartFinishedUploading;

    public static final Parcelable.Creator<PDFDocument> CREATOR = new Parcelable.Creator<PDFDocument>()
    {
        public PDFDocument createFromParcel(Parcel in)
        {
            return new PDFDocument(in);
        }

        public PDFDocument[] newArray(int size)
        {
            return new PDFDocument[size];
        }
    };

    /**
     * A document in the given folder; its name is set later (useDefaultNames, setFileNameOnly or
     * setFilewithAbsolutePath).
     */
    public PDFDocument(String filePathOnly)
    {
        mFilePathOnly = filePathOnly;
    }

    /**
     * The document with the given name in the given folder.
     */
    public PDFDocument(String filePathOnly, String fileNameOnly)
    {
        mFilePathOnly = filePathOnly;
        setFileNameOnly(fileNameOnly);
    }

    private PDFDocument(Parcel in)
    {
        mDocumentPassword = in.readString();
        mFilePathOnly = in.readString();
        mFileNameOnly = in.readString();
        mProcessedFilename = in.readString();
        mDocId = in.readString();
        mDefaultFilename = in.readString();
        mBytePosition = in.readInt();
        mBytesProcessed = in.readInt();
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        mAlreadyAskedForPasswordRequired = flags[0];
        mIsPartOfEnvelope = flags[1];
        mEnvelopePartFinishedUploading = flags[2];
    }

    /**
     * Names the document with its default file name (DEFAULT_FILE_NAME unless another was set
     * with setDefaultFilename); the processed copy gets "processed_" in front.
     */
    public void useDefaultNames()
    {
        setFileNameOnly(mDefaultFilename);
    }

    /**
     * The file name useDefaultNames gives the document, e.g. the source file name of a template.
     */
    public void setDefaultFilename(String defaultFilename)
    {
        mDefaultFilename = defaultFilename != null ? defaultFilename : DEFAULT_FILE_NAME;
    }

    public String getFilePathOnly()
    {
        return mFilePathOnly;
    }

    public void setFilePathOnly(String filePathOnly)
    {
        mFilePathOnly = filePathOnly;
    }

    public String getFileNameOnly()
    {
        return mFileNameOnly;
    }

    /**
     * Sets the file name; the processed copy is named "processed_" plus this name.
     */
    public void setFileNameOnly(String fileNameOnly)
    {
        mFileNameOnly = fileNameOnly;
        mProcessedFilename = fileNameOnly != null ? PROCESSED_PREFIX + fileNameOnly : null;
    }

    /**
     * Folder and file name joined to the file's path.
     */
    public String getFilewithAbsolutePath()
    {
        if (mFileNameOnly == null)
            return mFilePathOnly;
        if (mFilePathOnly == null)
            return mFileNameOnly;
        return new File(mFilePathOnly, mFileNameOnly).getPath();
    }

    /**
     * Splits the path into folder and file name.
     */
    public void setFilewithAbsolutePath(String filewithAbsolutePath)
    {
        File file = new File(filewithAbsolutePath);
        mFilePathOnly = file.getParent();
        setFileNameOnly(file.getName());
    }

    public String getProcessedFilename()
    {
        return mProcessedFilename;
    }

    public void setProcessedFilename(String processedFilename)
    {
        mProcessedFilename = processedFilename;
    }

    /**
     * The processed file name with "_flattened" before its last extension:
     * "processed_report.pdf" gives "processed_report_flattened.pdf".
     */
    public String getProcessedFlattenedFilename()
    {
        if (mProcessedFilename == null)
            return null;
        int dot = mProcessedFilename.lastIndexOf('.');
        if (dot <= 0)
            return mProcessedFilename + FLATTENED_SUFFIX;
        return mProcessedFilename.substring(0, dot) + FLATTENED_SUFFIX + mProcessedFilename.substring(dot);
    }

    public String getDocId()
    {
        return mDocId;
    }

    public void setDocId(String docId)
    {
        mDocId = docId;
    }

    public byte[] getBytes()
    {
        return mBytes;
    }

    public void setBytes(byte[] bytes)
    {
        mBytes = bytes;
    }

    public int getBytePosition()
    {
        return mBytePosition;
    }

    public void setBytePosition(int bytePosition)
    {
        mBytePosition = bytePosition;
    }

    public int getBytesProcessed()
    {
        return mBytesProcessed;
    }

    public void setBytesProcessed(int bytesProcessed)
    {
        mBytesProcessed = bytesProcessed;
    }

    public boolean isPartOfEnvelope()
    {
        return mIsPartOfEnvelope;
    }

    public void setIsPartOfEnvelope(boolean isPartOfEnvelope)
    {
        mIsPartOfEnvelope = isPartOfEnvelope;
    }

    public boolean isEnvelopePartFinishedUploading()
    {
        return mEnvelopePartFinishedUploading;
    }

    public void setEnvelopePartFinishedUploading(boolean envelopePartFinishedUploading)
    {
        mEnvelopePartFinishedUploading = envelopePartFinishedUploading;
    }

    /**
     * After a failed upload the next one starts from the beginning with a new server file.
     */
    public void resetAfterUploadFailed()
    {
        mBytePosition = 0;
        mBytesProcessed = 0;
        mDocId = null;
        mEnvelopePartFinishedUploading = false;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mDocumentPassword);
        dest.writeString(mFilePathOnly);
        dest.writeString(mFileNameOnly);
        dest.writeString(mProcessedFilename);
        dest.writeString(mDocId);
        dest.writeString(mDefaultFilename);
        dest.writeInt(mBytePosition);
        dest.writeInt(mBytesProcessed);
        dest.writeBooleanArray(new boolean[] { mAlreadyAskedForPasswordRequired, mIsPartOfEnvelope,
                mEnvelopePartFinishedUploading });
    }
}
