package com.evberel.sdk;

import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;

/**
 * Snapshot of one workstep's state taken in the constructor. Later changes to the document do not
 * update it. Any counter whose source is absent stays 0.
 */
public class WorkstepStatus
{
	/**
	 * Filled from the status map, whereas the unsigned field counts come from the document's
	 * rectangles. The two sources need not agree.
	 */
	private int mTotalNumberOfSignatures;
	private int mAppliedSignatures;

	private int mUnsignedAdhocFields;
	private int mUnsignedPredefinedFields;

	private int mAppliedTextAnnotations;
	private int mAppliedFreehandAnnotations;
	private int mAppliedPictureAnnotations;

	private int mIncompleteAdhocPictureAnnotations;
	private int mIncompletePredefinedPictureAnnotations;

	private int mAppliedAttachments;
	private int mFilledFormsGroup;
	private int mAppendedDocuments;

	private boolean mWorkstepFinished;
	private boolean mWorkstepRejected;
	private String mWorkstepRejectMessage;
	private WorkStepInformation mWorkstepInfo;

	/**
	 * Throws IllegalArgumentException when no document with this workstep id is found, so a status
	 * object always describes an existing document.
	 */
	public WorkstepStatus(String workstepId) throws IllegalArgumentException
	{
		WorkstepDocument activeDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
		if (activeDocument == null)
		{
			throw new IllegalArgumentException("Workstep with id '" + workstepId + "' does not exist, whereas the current state cannot be asked for.");
		}

		// Counts only rectangles not yet completed, split into ad-hoc and predefined. For example,
		// one completed ad-hoc, one open ad-hoc and one open predefined rectangle give 1 and 1. A
		// null list leaves both counts at 0.
		ArrayList<SignatureRectangle> signatureRects = activeDocument.mRects;
		if (signatureRects != null)
		{
			for (SignatureRectangle currentRect : signatureRects)
			{
				if (!currentRect.mIsCompleted)
				{
					if (currentRect.isSignatureAdhoc())
						mUnsignedAdhocFields++;
					else
						mUnsignedPredefinedFields++;
				}
			}
		}

		// Same rule as the signature rectangles: only incomplete pictures are counted, and a null
		// list leaves both counts at 0.
		ArrayList<PictureRectangle> pictureAnnotations = activeDocument.mPictureRects;
		if (pictureAnnotations != null)
		{
			for (PictureRectangle currentAnnotation : pictureAnnotations)
			{
				if (!currentAnnotation.mIsCompleted)
				{
					if (currentAnnotation.isPictureAdhoc())
						mIncompleteAdhocPictureAnnotations++;
					else
						mIncompletePredefinedPictureAnnotations++;
				}
			}
		}

		// Finished and rejected come from the document itself, not from the status map.
		mWorkstepFinished = activeDocument.isFinished();
		mWorkstepRejected = activeDocument.isRejected();

		// Server-reported counters. A missing key leaves the field at 0, and the reject message at
		// null. Values must be Integer (String for the reject message). Another type throws
		// ClassCastException, and a null Integer throws NullPointerException on unboxing.
		if ((activeDocument.mWorkstepInfo != null) && (activeDocument.mWorkstepInfo.mWorkstepStatus != null))
		{
			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.totalNumberOfSignatures))
				mTotalNumberOfSignatures = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedSignatures))
				mAppliedSignatures = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedTextAnnotations))
				mAppliedTextAnnotations = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedTextAnnotations);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedFreeHandAnnotations))
				mAppliedFreehandAnnotations = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedFreeHandAnnotations);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedPictureAnnotations))
				mAppliedPictureAnnotations = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedPictureAnnotations);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedAttachments))
				mAppliedAttachments = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appliedAttachments);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.appendedDocuments))
				mAppendedDocuments = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.filledFormGroups))
				mFilledFormsGroup = (Integer) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.filledFormGroups);

			if (activeDocument.mWorkstepInfo.mWorkstepStatus.containsKey(WorkstepStatusTypes.workstepRejectMessage))
				mWorkstepRejectMessage = (String) activeDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejectMessage);
		}

		// Stays null when the document has no workstep information. The getter then returns null.
		if (activeDocument.mWorkstepInfo != null)
			mWorkstepInfo = activeDocument.mWorkstepInfo.getDeepCopy();
	}

	/**
	 * Returns the total number of signatures that are available for one particular workstep.
	 * @return the total number of signatures inside the document
	 */
	public int getTotalNumberOfSignatures()
	{
		return mTotalNumberOfSignatures;
	}

	/**
	 * Returns the number of signatures currently applied to the document for one particular workstep.
	 * @return the number of already applied signatures
	 */
	public int getNumberOfAppliedSignatures()
	{
		return mAppliedSignatures;
	}

	/**
	 * Returns the number of currently not signed ad-hoc signature rectangles for one particular workstep.
	 * @return the number of ad-hoc rectangles
	 */
	public int getNumberOfUnsignedAdhocFields()
	{
		return mUnsignedAdhocFields;
	}

	/**
	 * Returns the number of currently not signed predefined signature rectangles for one particular workstep.
	 * @return the number of predefined rectangles
	 */
	public int getNumberOfUnsignedPredefinedFields()
	{
		return mUnsignedPredefinedFields;
	}

	/**
	 * Returns the number of text annotations from one particular workstep
	 * which are already applied to the document.
	 * @return the number of text annotations
	 */
	public int getNumberOfAppliedTextAnnotations()
	{
		return mAppliedTextAnnotations;
	}

	/**
	 * Returns the number of freehand annotations from one particular workstep
	 * which are already applied to the document.
	 * @return the number of freehand annotations
	 */
	public int getNumberOfAppliedFreehandAnnotations()
	{
		return mAppliedFreehandAnnotations;
	}

	/**
	 * Returns the total number of picture annotations from one particular workstep
	 * which are already applied to the document.
	 * @return the number of picture annotations
	 */
	public int getNumberOfAppliedPictureAnnotations()
	{
		return mAppliedPictureAnnotations;
	}

	/**
	 * Returns the number of not completely filled ad-hoc picture annotations from
	 * one particular workstep.
	 * @return the number of incomplete ad-hoc picture annotations
	 */
	public int getNumberOfIncompleteAdhocPictureAnnotations()
	{
		return mIncompleteAdhocPictureAnnotations;
	}

	/**
	 * Returns the number of not completely filled predefined picture annotations
	 * from one particular workstep.
	 * @return the number of incomplete predefined picture annotations
	 */
	public int getNumberOfIncompletePredefinedPictureAnnotations()
	{
		return mIncompletePredefinedPictureAnnotations;
	}

	/**
	 * Returns the number of attachments from one particular workstep
	 * which are already attached to the document.
	 * @return the number of attachments.
	 */
	public int getNumberOfAppliedAttachments()
	{
		return mAppliedAttachments;
	}

	/**
	 * Returns the number of filled form groups inside the document for one particular workstep.
	 * @return the number of filled form groups
	 */
	public int getNumberOfFilledFormGroups()
	{
		return mFilledFormsGroup;
	}

	/**
	 * Returns the number of files which will be appended to the document for one particular workstep.
	 * @return the number of appended files
	 */
	public int getNumberOfAppendedDocuments()
	{
		return mAppendedDocuments;
	}

	/**
	 * Identifies if a workstep is finished.
	 * @return true if the workstep has already been finished
	 */
	public boolean isWorkstepFinished()
	{
		return mWorkstepFinished;
	}

	/**
	 * Identifies if a workstep is rejected.
	 * @return true if the workstep has already been rejected
	 */
	public boolean isWorkstepRejected()
	{
		return mWorkstepRejected;
	}

	/**
	 * Returns the reject message of the workstep.
	 * @return the reject message, or null if none is set
	 */
	public String getWorkstepRejectMessage()
	{
		return mWorkstepRejectMessage;
	}

	/**
	 * Returns a copy of the WorkstepInformation object.
	 * @return The WorkstepInformation object
	 */
	public WorkStepInformation getWorkStepInformation()
	{
		// Returns the stored instance, so repeated calls give the same object.
		return mWorkstepInfo;
	}
}
