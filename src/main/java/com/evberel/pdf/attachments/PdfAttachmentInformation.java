package com.evberel.pdf.attachments;

/**
 * A file embedded in a PDF document: its file name, content and description (name and
 * description may be null).
 */
public class PdfAttachmentInformation
{
    private final String mFileName;
    private final byte[] mFileData;
    private final String mDescription;

    public PdfAttachmentInformation(String fileName, byte[] fileData, String description)
    {
        mFileName = fileName;
        mFileData = fileData;
        mDescription = description;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public byte[] getFileData()
    {
        return mFileData;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
