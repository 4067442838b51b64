package com.evberel.workstepcontroller;

import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.Thumbnail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;

/**
 * A file attached to a workstep document (Attachment element of Attachments: attributes id, name,
 * size, DocRefNumber). Its content is downloaded in chunks into getBytes() and then written to the
 * workstep's folder, from where it is read afterwards (isCached2Disk).
 */
public class Attachment implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "Attachment";
	public static final String XmlRootNodeAddAttachmentConfiguration = "AddAttachmentConfiguration";

	private String mDocID;
	private String mFilename;
	private long mSize;
	private int mDocRefNumber = 1;
	private String mPath2File;
	private boolean mCached2Disk;
	private transient byte[] mBytes;
	private int mBytesProcessed;
	private int mBytePosition = -1;

	public static Attachment FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing Attachment: Wrong Root Element found: " + element.getName());
		Attachment attachment = new Attachment();
		attachment.mDocID = element.getAttributeValue("id");
		attachment.mFilename = element.getAttributeValue("name");
		String size = element.getAttributeValue("size");
		if (size != null && size.length() > 0)
			attachment.mSize = Long.parseLong(size);
		String docRef = element.getAttributeValue("DocRefNumber");
		if (docRef != null && docRef.length() > 0)
			attachment.mDocRefNumber = Integer.parseInt(docRef);
		return attachment;
	}

	/**
	 * An attachment embedded in the PDF of a standalone workstep: its content is written into the
	 * workstep's folder. Null when it has no name or cannot be written there.
	 */
	public static Attachment fromPdfAttachmentInfo(PdfAttachmentInformation info, WorkstepDocument workstepDocument)
	{
		if (info == null || info.getFileName() == null || info.getFileName().trim().length() == 0 || info.getFileData() == null)
			return null;
		Attachment attachment = new Attachment();
		attachment.mFilename = new File(info.getFileName()).getName();
		attachment.mDocID = attachment.mFilename;
		attachment.mSize = info.getFileData().length;
		File workstepDir = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());
		File file = new File(workstepDir, attachment.mFilename);
		FileOutputStream out = null;
		try
		{
			workstepDir.mkdirs();
			out = new FileOutputStream(file);
			out.write(info.getFileData());
		}
		catch (IOException e)
		{
			SIGNificantLog.d("Attachment, fromPdfAttachmentInfo, cannot write " + file + ": " + e.getLocalizedMessage());
			return null;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		attachment.mPath2File = file.getAbsolutePath();
		attachment.mCached2Disk = true;
		return attachment;
	}

	/**
	 * The addAttachmentConfiguration of AddAttachmentToWorkstepDocument_v4: the attachment's
	 * name and id, the document it belongs to and the local time it was added (UTC, ISO 8601).
	 */
	public static Element toAddAttachmentConfigurationJDomElement(String filename, String attachmentId, int docRefNumber, Date localTimeInUtc)
			throws ParserConfigurationException
	{
		Element config = new Element(XmlRootNodeAddAttachmentConfiguration);
		config.addContent(new Element("attachmentName").setText(filename));
		config.addContent(new Element("attachmentId").setText(attachmentId));
		config.addContent(new Element("DocRefNumber").setText(String.valueOf(docRefNumber)));
		if (localTimeInUtc != null)
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			config.addContent(new Element("localTimeInUtc").setText(format.format(localTimeInUtc)));
		}
		return config;
	}

	/**
	 * Points the attachment at its file in the workstep's folder (where a download writes it)
	 * and marks it cached when that file is there.
	 */
	public void restorePath(WorkstepDocument workstepDocument)
	{
		File file = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId()), new File(mFilename).getName());
		mPath2File = file.getAbsolutePath();
		mCached2Disk = file.exists();
	}

	/** Makes this an attachment added on the client from a local file. */
	void setLocal(String attachmentId, File file, int docRefNumber)
	{
		mDocID = attachmentId;
		mFilename = file.getName();
		mSize = file.length();
		mDocRefNumber = docRefNumber;
		mPath2File = file.getAbsolutePath();
		mCached2Disk = file.exists();
	}

	public String getDocID() { return mDocID; }
	public String getFilename() { return mFilename; }
	public long getSize() { return mSize; }
	public int getDocRefNumber() { return mDocRefNumber; }
	public String getPath2File() { return mPath2File; }
	public void setPath2File(String path2File) { mPath2File = path2File; }
	public boolean isCached2Disk() { return mCached2Disk; }
	public void setCached2Disk(boolean cached2Disk) { mCached2Disk = cached2Disk; }
	public byte[] getBytes() { return mBytes; }
	public void setBytes(byte[] bytes) { mBytes = bytes; }
	public int getBytesProcessed() { return mBytesProcessed; }
	public void setBytesProcessed(int bytesProcessed) { mBytesProcessed = bytesProcessed; }
	public int getBytePosition() { return mBytePosition; }
	public void setBytePosition(int bytePosition) { mBytePosition = bytePosition; }

	/** The name shown in the attachment list: the file name without any folder part. */
	public String getFilenameForAttachmentList()
	{
		return mFilename == null ? null : new File(mFilename).getName();
	}

	/** Where the thumbnail of the attachment is kept: next to its file. */
	public String getPath2Thumbnail()
	{
		return mPath2File == null ? null : mPath2File + "_thumbnail.jpg";
	}

	public Thumbnail getThumbnail()
	{
		if (mPath2File == null)
			return null;
		return new Thumbnail(this);
	}
}
