package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.WebServiceCall;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.TransactionInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One change to a workstep waiting to be sent to the server: the operation to call and what it
 * sends (signature, attachment, annotations, forms group, rotation, reading confirmation, reject
 * reason), with the transaction it was made in. Changes made offline are kept in this form and
 * sent in order when the workstep is synchronized.
 */
public class WorkstepWebserviceRequestData implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	public WebServiceCall mWebServiceCall;
	public String mTransactionInformationXMLString;
	public String mTransactionId;
	public int mDocRefNumber = 1;

	public Signature mSignatureConfig;
	public boolean mUseBioVerification;

	public String mAttachmentFilename;
	public String mAttachmentFileExtension;
	public String mAttachmentId;
	public byte[] mAttachmentbytes;
	public Date mLocalTimeInUtc;
	public int mFotoXDPI;
	public int mFotoYDPI;

	public ArrayList<TextAnnotation> mTextAnnotations;
	public ArrayList<FreehandAnnotation> mFreehandAnnotations;
	public PictureRectangle mPictureRectangleAnnotation;
	public PdfFormsGroup mFormsGroup;
	public PageRotationConfiguration mPageRotationConfig;
	public ReadingTaskRectangle mConfirmReadingRect;
	public String mRejectReason;

	public WorkstepWebserviceRequestData()
	{
	}

	/**
	 * Starts the transaction this change is made in: the transaction information of the
	 * document's server, kept as XML to send with the change, and its id to find the change in
	 * the server's modifications.
	 */
	public void generateTransactionInformation(WorkstepDocument workstepDocument)
	{
		TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
		mTransactionInformationXMLString = transactionInformation.toXMLString();
		mTransactionId = transactionInformation.mTransactionId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/** The change travels as a whole, serialized (its parts are Serializable). */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<WorkstepWebserviceRequestData> CREATOR = new Parcelable.Creator<WorkstepWebserviceRequestData>()
	{
		public WorkstepWebserviceRequestData createFromParcel(Parcel in)
		{
			return (WorkstepWebserviceRequestData) in.readSerializable();
		}

		public WorkstepWebserviceRequestData[] newArray(int size)
		{
			return new WorkstepWebserviceRequestData[size];
		}
	};
}
