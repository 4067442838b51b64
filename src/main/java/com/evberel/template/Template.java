/*
 * Holds a signing template: its identity, server credentials, page-to-document mapping, bitmap
 * references and PDF documents. It travels between Android components as a Parcelable, and is
 * stored on disk through Java serialization by saveToFile. Pages are tracked as (document
 * reference, page) pairs in mPageDocRefNumbers. The envelope helpers read these pairs to count
 * documents and to turn a per-document page into an absolute index. readObject moves the
 * single-document and plain page-number fields that may appear in serialized data into the
 * list-based fields, so callers only use the lists.
 */
package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.UrlUtils;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.ClientLicenseInformation;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * The template class is a wrapper that is used as container when getting,
 * saving or loading templates.
 */
public class Template implements Parcelable, Serializable
{
    /**
     * Must stay fixed, or templates already saved with saveToFile can no longer be deserialized.
     */
    private static final long serialVersionUID = -8750728115942755784L;
    private String mId;
    private String mName;
    private String mOriginalWorkstepId;
    private String mOriginalWorkstepName;
    private Vector<BitmapReference> mBitmapRefVector;
    /**
     * Plain page numbers with no document reference; they are filled only by deserialization and
     * are turned into pairs with document reference 1.
     */
    private ArrayList<Integer> mPageNumbers;
    private boolean mIsCompletelyLoaded;
    /**
     * Stays -1 until setDPI is called or a parcel supplies a value.
     */
    private float mDPI = (float) -1.0;
    /**
     * Single-document field that only Java deserialization fills; readObject copies it into
     * mPDFDocuments.
     */
    private PDFDocument mPDFDocument;
    private String mServerUsername = null;
    private String mServerPassword = null;
    private String mUseCredentialsOnlyInSessionId = null;
    private String mUrlPre;
    private ArrayList<PDFDocument> mPDFDocuments;
    private ClientLicenseInformation mClientLicenseInformation;
    /**
     * Each pair is (document reference, page), in page order; writeToParcel, the envelope helpers
     * and getPageNumbers all read it.
     */
    private ArrayList<SIGNificantDataPair<Integer, Integer>> mPageDocRefNumbers;
    private ArrayList<String> mEnvelopeNames;

    public Template()
    {
        mIsCompletelyLoaded = false;

        mPageNumbers = new ArrayList<Integer>();
        mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        mBitmapRefVector = new Vector<BitmapReference>();
        // The id also names the template's storage directory through getTemplateDirectory, so it
        // has to be unique; a random UUID after the prefix ensures that.
        mId = TEMPLATE_ID_PREFIX + GeneralUtils.generateRandomUUIDString();

        mPDFDocuments = new ArrayList<PDFDocument>();
        mEnvelopeNames = new ArrayList<String>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one needs the same
     * change to the other. mPageNumbers is not in the parcel and stays null here.
     */
    public Template(Parcel source)
    {
        mId = source.readString();
        mName = source.readString();
        mOriginalWorkstepId = source.readString();
        mOriginalWorkstepName = source.readString();
        mUrlPre = source.readString();
        mServerUsername = source.readString();
        mServerPassword = source.readString();
        mUseCredentialsOnlyInSessionId = source.readString();

        mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        // Page pairs are sent as a count followed by key and value ints for each pair.
        int numberOfPages = source.readInt();
        for (int i = 0; i < numberOfPages; i++)
        {
            SIGNificantDataPair<Integer, Integer> docRefNumberPair = new SIGNificantDataPair<Integer, Integer>(
                    source.readInt(), source.readInt());
            mPageDocRefNumbers.add(docRefNumberPair);
        }

        mBitmapRefVector = new Vector<BitmapReference>();
        source.readTypedList(mBitmapRefVector, BitmapReference.CREATOR);
        // The flag is sent as a one-element boolean array, matching writeToParcel.
        mIsCompletelyLoaded = source.createBooleanArray()[0];
        mDPI = source.readFloat();

        // The class loader is passed so the nested Parcelable can be rebuilt outside the default
        // loader.
        mClientLicenseInformation = source.readParcelable(ClientLicenseInformation.class.getClassLoader());

        mPDFDocuments = new ArrayList<PDFDocument>();
        source.readTypedList(mPDFDocuments, PDFDocument.CREATOR);

        mEnvelopeNames = new ArrayList<String>();
        source.readStringList(mEnvelopeNames);
    }

    public PDFDocument getPDFDocument()
    {
        if (mPDFDocuments != null)
        {
            // Returns the first document, which is the one most recently given to setPDFDocument.
            return mPDFDocuments.get(0);
        }

        return null;
    }

    public void setPDFDocument(PDFDocument PDFDocument)
    {
        if (mPDFDocuments == null)
        {
            mPDFDocuments = new ArrayList<PDFDocument>();
        }
        // Inserting at index 0 moves earlier documents back one place instead of replacing them.
        mPDFDocuments.add(0, PDFDocument);
    }

    public ArrayList<PDFDocument> getPDFDocuments()
    {
        return mPDFDocuments;
    }

    public void setPDFDocuments(ArrayList<PDFDocument> PDFDocuments)
    {
        mPDFDocuments = PDFDocuments;
    }

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public ArrayList<String> getEnvelopeNames()
    {
        return mEnvelopeNames;
    }

    public void setEnvelopeNames(ArrayList<String> envelopeNames)
    {
        mEnvelopeNames = envelopeNames;
    }

    public String getOriginalWorkstepId()
    {
        return mOriginalWorkstepId;
    }

    public void setOriginalWorkstepId(String originalWorkstepId)
    {
        mOriginalWorkstepId = originalWorkstepId;
    }

    public String getOriginalWorkstepName()
    {
        return mOriginalWorkstepName;
    }

    public void setOriginalWorkstepName(String originalWorkstepName)
    {
        mOriginalWorkstepName = originalWorkstepName;
    }

    public String getUrlPre()
    {
        return mUrlPre;
    }

    public void setUrlPre(String urlPre)
    {
        this.mUrlPre = urlPre;
    }

    public String getServerUsername()
    {
        return mServerUsername;
    }

    public void setServerUsername(String serverUsername)
    {
        this.mServerUsername = serverUsername;
    }

    public String getServerPassword()
    {
        return mServerPassword;
    }

    public void setServerPassword(String serverPassword)
    {
        this.mServerPassword = serverPassword;
    }

    public String useCredentialsOnlyInSessionId()
    {
        return mUseCredentialsOnlyInSessionId;
    }

    public void setUseCredentialsOnlyInSessionId(String useCredentialsOnlyInSessionId)
    {
        this.mUseCredentialsOnlyInSessionId = useCredentialsOnlyInSessionId;
    }

    /**
     * Returns the live list, so changes by the caller affect this template. It is rebuilt from
     * mPageNumbers, with document reference 1, only when the pair list is null.
     */
    public ArrayList<SIGNificantDataPair<Integer, Integer>> getPageNumbers()
    {
        if (mPageDocRefNumbers == null)
        {
            mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

            for (Integer pageId : mPageNumbers)
            {
                mPageDocRefNumbers.add(new SIGNificantDataPair<Integer, Integer>(1, pageId));
            }
        }
        return mPageDocRefNumbers;
    }

    public void setPageNumbers(ArrayList<SIGNificantDataPair<Integer, Integer>> pageNumbers)
    {
        mPageDocRefNumbers = pageNumbers;
    }

    public Vector<BitmapReference> getBitmapRefVector()
    {
        return mBitmapRefVector;
    }

    public void setBitmapRefVector(Vector<BitmapReference> bitmapRefVector)
    {
        this.mBitmapRefVector = bitmapRefVector;
    }

    public boolean isCompletelyLoaded()
    {
        return mIsCompletelyLoaded;
    }

    public void setIsCompletelyLoaded(boolean isCompletelyLoaded)
    {
        this.mIsCompletelyLoaded = isCompletelyLoaded;
    }

    public void setDPI(float DPI)
    {
        this.mDPI = DPI;
    }

    public float getDPI()
    {
        return mDPI;
    }

    public ClientLicenseInformation getClientLicenseInformation()
    {
        return mClientLicenseInformation;
    }

    public void setClientLicenseInformation(ClientLicenseInformation clientLicenseInformation)
    {
        mClientLicenseInformation = clientLicenseInformation;
    }

    public static final String TEMPLATES_DIRECTORY = "templates";
    public static final String TEMPLATE_SERIALIZATION_FILENAME = "template";
    public static final String TEMPLATE_ID_PREFIX = "template_";
    public static final String TEMPLATE_ADDITIONAL_ERROR_INFORMATION = "template_addition_error_information";

    public static final Creator<Template> CREATOR = new Creator<Template>()
    {
        @Override
        public Template createFromParcel(Parcel source)
        {
            return new Template(source);
        }

        @Override
        public Template[] newArray(int size)
        {
            return new Template[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here is the wire format read by the Parcel constructor. mPDFDocument and
        // mPageNumbers are not written.
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mOriginalWorkstepId);
        dest.writeString(mOriginalWorkstepName);
        dest.writeString(mUrlPre);
        dest.writeString(mServerUsername);
        dest.writeString(mServerPassword);
        dest.writeString(mUseCredentialsOnlyInSessionId);

        // Writes the count and then each pair's key and value; the list must not be null here.
        dest.writeInt(mPageDocRefNumbers.size());
        for (SIGNificantDataPair<Integer, Integer> docRefNumberPair : mPageDocRefNumbers)
        {
            dest.writeInt(docRefNumberPair.getKey());
            dest.writeInt(docRefNumberPair.getValue());
        }

        dest.writeTypedList(mBitmapRefVector);
        dest.writeBooleanArray(new boolean[] { mIsCompletelyLoaded });
        dest.writeFloat(mDPI);

        dest.writeParcelable(mClientLicenseInformation, flags);

        dest.writeTypedList(mPDFDocuments);

        dest.writeStringList(mEnvelopeNames);
    }

    /**
     * Returns true for an empty bitmap vector, since no entry fails the check.
     */
    public boolean hasAllDocIdsLoaded()
    {
        for (BitmapReference bitmapRef : mBitmapRefVector)
        {
            if (bitmapRef.hasValidDocId() == false)
                return false;
        }
        return true;
    }

    /**
     * This function returns true if at least one entry is marked for docID
     * forced reload
     * 
     * @return boolean value whether any docID needs to be reloaded
     */
    public boolean isAnyImageDocIdForceReload()
    {
        for (BitmapReference bitmapRef : mBitmapRefVector)
        {
            if (bitmapRef.isForceReload())
                return true;
        }
        return false;
    }

    public String getTemplateDirectory()
    {
        // The directory comes only from mId, so changing the id with setId moves where saveToFile
        // writes.
        return AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateFile(mId).toString();
    }

    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException
    {
        // The lists are created before defaultReadObject, so the checks below have a list to
        // inspect when the stream supplies none.
        mPDFDocuments = new ArrayList<PDFDocument>();
        mPageDocRefNumbers = new ArrayList<SIGNificantDataPair<Integer, Integer>>();

        // always perform the default de-serialization first
        aInputStream.defaultReadObject();

        // migrate the single document of older serialized templates
        if (mPDFDocuments.isEmpty() && mPDFDocument != null)
        {
            mPDFDocuments.add(0, mPDFDocument);
        }

        // migrate plain page numbers of older serialized templates to document reference 1
        if (mPageDocRefNumbers.isEmpty() && mPageNumbers != null && !mPageNumbers.isEmpty())
        {
            for (Integer pageNumber : mPageNumbers)
            {
                mPageDocRefNumbers.add(new SIGNificantDataPair<Integer, Integer>(1, pageNumber));
            }
        }

    }

    /*
     * Must be performed to save templates on disk
     */
    public void saveToFile()
    {
        // Stops without writing when no directory path can be built for this id.
        if (this.getTemplateDirectory() == null)
        {
            return;
        }

        // Serializes the whole object into the file "template" inside the template directory,
        // passing mId along to the encrypted save.
        FileHandler.saveObject2EncryptedFile(this, this.getTemplateDirectory() + File.separator
                + TEMPLATE_SERIALIZATION_FILENAME, mId);
    }

    public Thumbnail getThumbnail()
    {
        if (mBitmapRefVector == null)
        {
            return null;
        }

        // The thumbnail is built from the first bitmap reference only.
        Thumbnail thumb = new Thumbnail(mBitmapRefVector.get(0));
        return thumb;
    }

    public boolean isEnvelopeTemplate()
    {
        int numberOfEnvelopeDocuments = getNumberOfEnvelopeDocuments();
        // A template counts as an envelope when its pages span two or more documents.
        return numberOfEnvelopeDocuments >= 2;
    }

    public int getNumberOfEnvelopeDocuments()
    {
        // Defaults to 1 when there are no page pairs.
        int numberOfEnvelopeDocuments = 1;

        // The document reference of the last page is the number of documents.
        if (mPageDocRefNumbers != null && !mPageDocRefNumbers.isEmpty())
        {
            // Relies on the pairs being sorted by document reference. Example: (1,1),(1,2),(2,1)
            // gives 2 documents.
            numberOfEnvelopeDocuments = mPageDocRefNumbers.get(mPageDocRefNumbers.size() - 1).getKey();
        }
        return numberOfEnvelopeDocuments;
    }

    /**
     * Translates the (docRef, page) tuple to an absolute page number which is
     * used for the bitmapReferenceVector and various other places.
     */
    public int getDocumentIndexForPageIndexInDocReference(int pageId, int inputDocRefId)
    {
        // For a non-envelope template, the page id is already the absolute index and is returned
        // unchanged. It is also returned when no pair matches.
        int index = pageId;

        if (isEnvelopeTemplate())
        {
            // Get document reference entry by running trough the list
            Iterator<SIGNificantDataPair<Integer, Integer>> it = mPageDocRefNumbers.iterator();
            while (it.hasNext())
            {
                SIGNificantDataPair<Integer, Integer> docRefPageNumber = it.next();
                // Pairs from other documents are skipped, so a page number that repeats across
                // documents is matched only within the requested document.
                if (docRefPageNumber.getKey() != inputDocRefId)
                {
                    continue;
                }

                if (docRefPageNumber.getValue() == pageId)
                {
                    // The list position of the pair is the absolute index. Example: with pairs
                    // (1,1),(1,2),(2,1),(2,2), page 1 of document 2 gives 2.
                    index = mPageDocRefNumbers.indexOf(docRefPageNumber);
                    break;
                }
            }
        }
        return index;
    }

    public String getServerForTransactionInformation()
    {
        // A template-specific URL prefix wins; the global web service server is used only when the
        // prefix is null or empty.
        String server = mUrlPre;
        if (server == null || server.isEmpty())
        {
            server = AppMembers.sWebService.getServer();
        }

        if (server == null || server.isEmpty())
        {
            // An empty string, not null, is returned when neither source gives a server.
            return "";
        }
        return UrlUtils.getServerFromURL(server);
    }
}
