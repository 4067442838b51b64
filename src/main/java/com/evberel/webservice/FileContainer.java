/*
 * A document with its ID, file name and raw content, exchanged with the web service as a ksoap2
 * object or parsed from a JDOM FileContainer element. Both getPropertyInfo variants describe the
 * same three indexed properties, with the content as a base64 byte array, and setProperty fills
 * them in that order. The name helpers derive output file names from sourceFileName, which must be
 * set before they are called.
 */
package com.evberel.webservice;

import com.evberel.helper.SIGNificantLog;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.MarshalBase64;
import org.repackage.ksoap2.serialization.PropertyInfo;

public class FileContainer implements KvmSerializable
{
	public static final String XmlName = "FileContainer";

	public static final String XmlRootNode = XmlName;
	public static final String XmlNameDocumentId = "DocumentId";
	public static final String XmlNameSourceFileName = "SourceFileName";
	public static final String XmlNameSourcceFileContent = "SourceFileContent";

	private String documentId;
	private String sourceFileName;
	private byte[] sourceFileContent;

	public String getDocumentId()
	{
		return this.documentId;
	}

	public void setDocumentId(String documentId)
	{
		this.documentId = documentId;
	}

	public String getSourceFileName()
	{
		return this.sourceFileName;
	}

	public void setSourceFileName(String sourceFileName)
	{
		this.sourceFileName = sourceFileName;
	}

	public byte[] getSourceFileContent()
	{
		return this.sourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent)
	{
		this.sourceFileContent = sourceFileContent;
	}

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return documentId;
		case 1:
			return sourceFileName;
		case 2:
			return sourceFileContent;
		}

		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 3;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "DocumentId";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "SourceFileName";
			break;
		case 2:
			// Typing index 2 as a base64 byte array makes ksoap2 send the content as base64 text
			// rather than as a nested object.
			info.type = MarshalBase64.BYTE_ARRAY_CLASS;
			info.name = "SourceFileContent";
			break;
		}
	}

    public void getPropertyInfo(int index, PropertyInfo info)
    {
        switch (index)
        {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "DocumentId";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "SourceFileName";
                break;
            case 2:
                info.type = MarshalBase64.BYTE_ARRAY_CLASS;
                info.name = "SourceFileContent";
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        switch (index)
        {
            case 0:
                this.documentId = value.toString();
                break;
            case 1:
                this.sourceFileName = value.toString();
                break;
            case 2:
                // Expects the already decoded byte[], not base64 text; any other type throws
                // ClassCastException.
                this.sourceFileContent = (byte[]) value;
                break;
        }
    }

	@Override
	public String toString()
	{
		String contentString = null;

		try
		{
			// Decodes the content as UTF-8 text; the result stays null only when the charset
			// lookup fails.
			contentString = new String(this.sourceFileContent, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return contentString;
	}

	public String getFlattenedSourceFileName()
	{
		// Splits on literal dots. A name without a dot comes back unchanged, because no index
		// equals length - 2.
		String[] splittedSourceFileName = this.sourceFileName.split("\\.");

		// inserts "_flattened" in front of the last extension
		StringBuilder flattenedName = new StringBuilder();
		for (int i = 0; i < splittedSourceFileName.length; i++)
		{
			flattenedName.append(splittedSourceFileName[i]);
			// For example, "contract.signed.pdf" splits into 3 parts and "_flattened" follows part
			// 1, giving "contract.signed_flattened.pdf". The processed variant turns this into
			// "processed_contract.signed_flattened.pdf".
			if (i == (splittedSourceFileName.length - 2))
			{
				flattenedName.append("_flattened");
			}

			if (i < (splittedSourceFileName.length - 1))
			{
				flattenedName.append(".");
			}
		}

		return flattenedName.toString();
	}

	public String getProcessedSourceFileName()
	{
		return ("processed_" + this.sourceFileName);
	}

	public String getProcessedFlattenedSourceFileName()
	{
		return ("processed_" + this.getFlattenedSourceFileName());
	}

	public static FileContainer FromXmlElement(Element resultElement) throws IllegalArgumentException
	{
		FileContainer fileContainer = new FileContainer();

		// A root with any other name is rejected before any child is read.
		if (resultElement.getName().equals(FileContainer.XmlRootNode))
		{
			try
			{
				fileContainer.setDocumentId(resultElement.getChildTextTrim(FileContainer.XmlNameDocumentId));
				fileContainer.setSourceFileName(resultElement.getChildTextTrim(FileContainer.XmlNameSourceFileName));
                // The content arrives as base64 text and is stored decoded. Any exception in this
                // block is logged and replaced by IllegalArgumentException, so callers handle one
                // type.
                fileContainer.setSourceFileContent(Base64.decode(resultElement.getChildTextTrim(FileContainer.XmlNameSourcceFileContent)));
			}
			catch (Exception e)
			{
				SIGNificantLog.d("FileContainer FromXmlElement, error: " + e.getLocalizedMessage());
				throw new IllegalArgumentException("Parsing FileContainerElement: incorrect.");
			}
		}
		else
		{
			throw new IllegalArgumentException("Parsing FileContainerElement: Wrong Root Element found: " + resultElement.getName());
		}

		return fileContainer;
	}

}
