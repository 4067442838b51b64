package com.evberel.workstepcontroller;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.DimensionF;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.TextAnnotation;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jdom2.Element;

/**
 * What the server tells about a workstep (WorkStepInformation element of the okInfo of
 * GetWorkstepInformation_v2): label, document name, pages and their sizes, dates, status
 * counters and modifications, policy and tasks, signature fields, form fields, attachments,
 * pictures, reading tasks, envelope documents, finish actions, agreement and viewer preferences.
 * Changes made offline are reflected here until the workstep is synchronized.
 */
public class WorkStepInformation implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "WorkStepInformation";
	public static final String XmlNameWorkstepId = "WorkstepId";
	public static final String XmlNameWorkstepLabel = "WorkstepLabel";
	public static final String XmlNameDocumentName = "DocumentName";
	public static final String XmlNameNumberOfPages = "NumberOfPages";
	public static final String XmlNameCreationDate = "CreationDate";
	public static final String XmlNameExpireDate = "ExpireDate";
	public static final String XmlNamePageSizes = "PageSizes";
	public static final String XmlNamePageSize = "PageSize";
	public static final String XmlNameWorkstepStatus = "WorkstepStatus";
	public static final String XmlNameAttachments = "Attachments";

	/** A workstep expiring within this time is shown as expiring soon. */
	private static final long EXPIRES_SOON_MILLIS = 24L * 60 * 60 * 1000;
	/** An expire date in this year or later stands for "never expires". */
	private static final int FOREVER_YEAR = 9999;

	public String mWorkstepId;
	public String mWorkstepLabel;
	public String mDocumentName;
	public int mNumberOfPages;
	public Date mCreationDate;
	public Date mExpireDate;
	/** page sizes in PDF units by overall page number (index 0 stays empty) */
	public ArrayList<DimensionF> mPageSizes = new ArrayList<DimensionF>();
	public HashMap<WorkstepStatusTypes, Object> mWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
	public Policy mPolicyInfo;
	public SignatureTemplate mSignaturesInfo;
	public PdfForms mPdfForms = new PdfForms();
	public ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();
	public PictureAnnotationTaskInfo mPicturesInfo;
	public ReadingTaskInfo mReadingTaskInfo;
	public EnvelopeInformation mEnvelopeInformation;
	public FinishAction mFinishAction;
	public WorkstepAgreement mWorkstepAgreement;
	public ViewerPreferences mViewerPreferences;

	/**
	 * Parses the WorkStepInformation element. A part the code does not support (e.g. an unknown
	 * form field) throws UnsupportedWorkstepinformationException; any other broken or missing
	 * value throws InvalidWorkstepinformationException.
	 */
	public static WorkStepInformation FromXmlElement(Element element)
			throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		if (element == null || !element.getName().equals(XmlRootNode))
			throw new InvalidWorkstepinformationException("Parsing WorkStepInformation: Wrong Root Element found: "
					+ (element == null ? null : element.getName()));
		WorkStepInformation info = new WorkStepInformation();
		try
		{
			info.mWorkstepId = element.getChildTextTrim(XmlNameWorkstepId);
			info.mWorkstepLabel = element.getChildTextTrim(XmlNameWorkstepLabel);
			info.mDocumentName = element.getChildTextTrim(XmlNameDocumentName);
			info.mNumberOfPages = Integer.parseInt(element.getChildTextTrim(XmlNameNumberOfPages));
			info.mCreationDate = parseUtcDate(element.getChildTextTrim(XmlNameCreationDate));
			info.mExpireDate = parseUtcDate(element.getChildTextTrim(XmlNameExpireDate));

			Element envelope = element.getChild(EnvelopeInformation.XmlRootNode);
			if (envelope != null)
				info.mEnvelopeInformation = EnvelopeInformation.FromXmlElement(envelope);

			info.readPageSizes(element.getChild(XmlNamePageSizes));
			info.readWorkstepStatus(element.getChild(XmlNameWorkstepStatus));

			Element policy = element.getChild(Policy.XmlRootNode);
			info.mPolicyInfo = policy != null ? Policy.FromXmlElement(policy) : new Policy();

			Element signatures = element.getChild(SignatureTemplate.XmlRootNode);
			if (signatures != null)
				info.mSignaturesInfo = SignatureTemplate.FromXmlElement(signatures);

			Element forms = element.getChild(PdfForms.XmlRootNode);
			if (forms != null)
				info.mPdfForms = PdfForms.FromXmlElement(forms);

			Element attachments = element.getChild(XmlNameAttachments);
			if (attachments != null)
			{
				for (Element attachment : attachments.getChildren(Attachment.XmlRootNode))
					info.mAttachments.add(Attachment.FromXmlElement(attachment));
			}

			Element pictures = element.getChild(PictureAnnotationTaskInfo.XmlRootNode);
			if (pictures != null)
				info.mPicturesInfo = PictureAnnotationTaskInfo.FromXmlElement(pictures);

			Element readingTasks = element.getChild(ReadingTaskInfo.XmlRootNode);
			if (readingTasks != null)
				info.mReadingTaskInfo = ReadingTaskInfo.FromXmlElement(readingTasks);

			Element finishAction = element.getChild(FinishAction.XmlRootNode);
			if (finishAction != null)
				info.mFinishAction = FinishAction.FromXmlElement(finishAction);

			Element agreement = element.getChild(WorkstepAgreement.XmlRootNode);
			if (agreement != null)
				info.mWorkstepAgreement = WorkstepAgreement.FromXmlElement(agreement);

			Element viewerPreferences = element.getChild(ViewerPreferences.XmlRootNode);
			if (viewerPreferences != null)
				info.mViewerPreferences = ViewerPreferences.FromXmlElement(viewerPreferences);
		}
		catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InvalidWorkstepinformationException("Parsing WorkStepInformation: incorrect. " + e);
		}
		info.linkTasks();
		return info;
	}

	/** PageSize elements: attributes DocRefNumber, number (1-based in its document), width, height. */
	private void readPageSizes(Element pageSizes) throws InvalidWorkstepinformationException
	{
		mPageSizes = new ArrayList<DimensionF>();
		mPageSizes.add(null);
		for (int i = 0; i < mNumberOfPages; i++)
			mPageSizes.add(null);
		if (pageSizes == null)
			return;
		for (Element pageSize : pageSizes.getChildren(XmlNamePageSize))
		{
			String docRef = pageSize.getAttributeValue("DocRefNumber");
			int number = Integer.parseInt(pageSize.getAttributeValue("number"));
			int index = getDocumentIndexForPageIndexInDocReference(number, docRef == null ? 1 : Integer.parseInt(docRef));
			if (index < 1 || index > mNumberOfPages)
				throw new InvalidWorkstepinformationException("Parsing WorkStepInformation: page size of page " + number + " outside the document");
			mPageSizes.set(index, new DimensionF(Float.parseFloat(pageSize.getAttributeValue("width")),
					Float.parseFloat(pageSize.getAttributeValue("height"))));
		}
	}

	/**
	 * The WorkstepStatus children: counters as Integer, workstepFinished and workstepRejected as
	 * Integer 1/0, workstepRejectMessage as String, workstepAgreementAccepted as
	 * WorkstepAgreementEnum (its name, or 1 for Accepted and 0 for Unread) and
	 * WorkstepModifications as the list of its Modification elements.
	 */
	private void readWorkstepStatus(Element status)
	{
		mWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
		if (status == null)
			return;
		for (Element entry : status.getChildren())
		{
			WorkstepStatusTypes type;
			try
			{
				type = WorkstepStatusTypes.valueOf(entry.getName());
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			switch (type)
			{
				case WorkstepModifications:
					mWorkstepStatus.put(type, WorkstepModification.FromXmlParentElement(entry));
					break;
				case workstepRejectMessage:
					mWorkstepStatus.put(type, entry.getText());
					break;
				case workstepAgreementAccepted:
					String agreement = entry.getTextTrim();
					if ("1".equals(agreement))
						mWorkstepStatus.put(type, WorkstepAgreementEnum.Accepted);
					else if ("0".equals(agreement) || agreement.length() == 0)
						mWorkstepStatus.put(type, WorkstepAgreementEnum.Unread);
					else
						mWorkstepStatus.put(type, WorkstepAgreementEnum.valueOf(agreement));
					break;
				default:
					mWorkstepStatus.put(type, Integer.valueOf(entry.getTextTrim()));
					break;
			}
		}
	}

	/** Gives each forms group task its group (for its progress) and its page. */
	private void linkTasks()
	{
		if (mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null)
			return;
		for (Task task : mPolicyInfo.mWorkstepTasks)
		{
			if (task.mType == TaskType.FillFormsGroup && mPdfForms != null)
			{
				PdfFormsGroup group = mPdfForms.getPdfFormsGroupById(task.mID);
				if (group != null)
				{
					task.setFormsGroup(group);
					group.setEnabled(task.mIsEnabled);
				}
			}
		}
		defineCorrespondingPagesForTasks();
	}

	/**
	 * Sets the page of each task that has none from what it stands for: the first field of its
	 * forms group, its signature field, picture field or reading task.
	 */
	public void defineCorrespondingPagesForTasks()
	{
		if (mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null)
			return;
		for (Task task : mPolicyInfo.mWorkstepTasks)
		{
			if (task.hasCorrespondingPageIndex())
				continue;
			if (mPdfForms != null)
			{
				PdfFormsGroup group = mPdfForms.getPdfFormsGroupById(task.mID);
				if (group != null && group.getFirstFormField() != null)
				{
					task.setDocRefNumber(group.getFirstFormField().getDocRefNumber());
					task.setCorrespondingPage(group.getFirstFormField().getPositionPage());
					continue;
				}
			}
			if (mSignaturesInfo != null && mSignaturesInfo.mSignatures != null)
			{
				boolean found = false;
				for (Sig sig : mSignaturesInfo.mSignatures)
				{
					if (sig.mId != null && sig.mId.equals(task.mID))
					{
						task.setDocRefNumber(sig.getDocRefNumber());
						task.setCorrespondingPage(sig.mPage);
						found = true;
						break;
					}
				}
				if (found)
					continue;
			}
			if (mPicturesInfo != null)
			{
				for (PictureAnnotationConfiguration config : mPicturesInfo.mPictureAnnotationConfig)
				{
					if (config.mId != null && config.mId.equals(task.mID))
					{
						task.setDocRefNumber(config.mDocRefNumber);
						task.setCorrespondingPage(config.mPageNumber);
						break;
					}
				}
			}
			if (mReadingTaskInfo != null)
			{
				for (ReadingTask readingTask : mReadingTaskInfo.getReadingTasks())
				{
					if (readingTask.getId() != null && readingTask.getId().equals(task.mID))
					{
						task.setDocRefNumber(readingTask.getDocRefNumber());
						task.setCorrespondingPage(readingTask.getPageNumber());
						break;
					}
				}
			}
		}
	}

	// ---- dates

	/** Parses an ISO 8601 UTC time such as 2024-05-01T10:00:00.123Z (any number of fraction digits). */
	static Date parseUtcDate(String text) throws ParseException
	{
		if (text == null || text.length() == 0)
			return null;
		String value = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
		int dot = value.indexOf('.');
		String fraction = "000";
		if (dot >= 0)
		{
			fraction = (value.substring(dot + 1) + "000").substring(0, 3);
			value = value.substring(0, dot);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(value + "." + fraction);
	}

	private static String formatForDisplay(Date date)
	{
		return date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}

	/** The creation date as shown to the user, or null when unknown. */
	public String getCreationDate()
	{
		return formatForDisplay(mCreationDate);
	}

	/** The expire date as shown to the user, or null when unknown. */
	public String getExpirationDate()
	{
		return formatForDisplay(mExpireDate);
	}

	public boolean isForever()
	{
		if (mExpireDate == null)
			return true;
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(mExpireDate);
		return calendar.get(Calendar.YEAR) >= FOREVER_YEAR;
	}

	public boolean isExpired()
	{
		return mExpireDate != null && !isForever() && mExpireDate.before(new Date());
	}

	public boolean expiresSoon()
	{
		return mExpireDate != null && !isForever() && !isExpired()
				&& mExpireDate.getTime() - System.currentTimeMillis() < EXPIRES_SOON_MILLIS;
	}

	// ---- documents and pages

	public boolean hasEnvelopes()
	{
		return mEnvelopeInformation != null && !mEnvelopeInformation.isEmpty();
	}

	public int getEnvelopeCount()
	{
		return hasEnvelopes() ? mEnvelopeInformation.size() : 1;
	}

	/** The number of pages before the document docRefNumber (1-based) in the whole workstep. */
	private int pagesBefore(int docRefNumber)
	{
		int pages = 0;
		if (hasEnvelopes())
		{
			for (EnvelopeDocumentInformation document : mEnvelopeInformation)
			{
				if (document.getDocRefNumber() < docRefNumber)
					pages += document.getNumberOfPages();
			}
		}
		return pages;
	}

	/**
	 * The index in the whole workstep of a page given by its index in its document: the page
	 * index plus the pages of the documents before it (1-based stays 1-based, 0-based stays
	 * 0-based).
	 */
	public int getDocumentIndexForPageIndexInDocReference(int pdfPageIndex, int docRefNumber)
	{
		return pagesBefore(docRefNumber) + pdfPageIndex;
	}

	/** The document (key) and 0-based page index in it (value) of a 0-based page index of the workstep. */
	public SIGNificantDataPair<Integer, Integer> getDocRefAndPageNumberForDocumentIndex(int docIndex)
	{
		if (hasEnvelopes())
		{
			int before = 0;
			for (EnvelopeDocumentInformation document : mEnvelopeInformation)
			{
				if (docIndex < before + document.getNumberOfPages())
					return new SIGNificantDataPair<Integer, Integer>(document.getDocRefNumber(), docIndex - before);
				before += document.getNumberOfPages();
			}
		}
		return new SIGNificantDataPair<Integer, Integer>(1, docIndex);
	}

	public Attachment getAttachmentById(String id)
	{
		if (mAttachments != null)
		{
			for (Attachment attachment : mAttachments)
			{
				if (attachment.getDocID() != null && attachment.getDocID().equals(id))
					return attachment;
			}
		}
		return null;
	}

	// ---- status

	private boolean statusFlag(WorkstepStatusTypes type)
	{
		Object value = mWorkstepStatus == null ? null : mWorkstepStatus.get(type);
		return value instanceof Integer && (Integer) value == 1;
	}

	private void increment(WorkstepStatusTypes type)
	{
		Object value = mWorkstepStatus.get(type);
		mWorkstepStatus.put(type, (value instanceof Integer ? (Integer) value : 0) + 1);
	}

	public boolean isWorkstepFinished()
	{
		return statusFlag(WorkstepStatusTypes.workstepFinished);
	}

	public boolean isWorkstepRejected()
	{
		return statusFlag(WorkstepStatusTypes.workstepRejected);
	}

	public boolean isWorkstepRejectedOrFinished()
	{
		return isWorkstepFinished() || isWorkstepRejected();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<WorkstepModification> getWorkstepModifications()
	{
		return mWorkstepStatus == null ? null : (ArrayList<WorkstepModification>) mWorkstepStatus.get(WorkstepStatusTypes.WorkstepModifications);
	}

	public void setWorkstepModifications(ArrayList<WorkstepModification> modifications)
	{
		mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, modifications);
	}

	/** Whether a task is left that can be done now (enabled and not completed). */
	public boolean hasTasksAvailable()
	{
		if (mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null)
			return false;
		for (Task task : mPolicyInfo.mWorkstepTasks)
		{
			if (task.mIsEnabled && !task.isCompleted())
				return true;
		}
		return false;
	}

	/** Whether a required task is not completed yet. */
	public boolean hasRequiredTasksAvailable()
	{
		if (mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null)
			return false;
		for (Task task : mPolicyInfo.mWorkstepTasks)
		{
			if (task.mIsRequired && !task.isCompleted())
				return true;
		}
		return false;
	}

	/**
	 * Finishing is possible when the policy allows it, the workstep is still open and no required
	 * task is left; rejecting when the policy allows it and the workstep is still open.
	 */
	public void updateFinishRejectState()
	{
		if (mPolicyInfo == null)
			return;
		boolean open = !isWorkstepRejectedOrFinished();
		Boolean allowFinish = mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep);
		Boolean allowReject = mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep);
		mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument,
				open && allowFinish != null && allowFinish && !hasRequiredTasksAvailable());
		mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep,
				open && allowReject != null && allowReject);
	}

	/**
	 * Without AllowModificationsAfterSignature, once a signature is applied no more changes can be
	 * added: the ad-hoc actions (fields, attachments, annotations, appended documents, rotation)
	 * are no longer possible.
	 */
	public void applyAdhocPolicies()
	{
		if (mPolicyInfo == null || mPolicyInfo.mAdhocPolicies == null)
			return;
		Boolean allowModifications = mPolicyInfo.mAdhocPolicies.get(AdhocPolicyTypes.AllowModificationsAfterSignature);
		Object applied = mWorkstepStatus == null ? null : mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures);
		boolean signed = applied instanceof Integer && (Integer) applied > 0;
		if (allowModifications == null || allowModifications || !signed)
			return;
		for (CurrentPossibleActionTypes action : new CurrentPossibleActionTypes[] { CurrentPossibleActionTypes.AddAndSignField,
				CurrentPossibleActionTypes.AddAndStampField, CurrentPossibleActionTypes.AddAttachment,
				CurrentPossibleActionTypes.AddFreeHandAnnotation, CurrentPossibleActionTypes.AddTextAnnotations,
				CurrentPossibleActionTypes.AppendDocument, CurrentPossibleActionTypes.AddPictureAnnotation,
				CurrentPossibleActionTypes.RotatePages })
		{
			mPolicyInfo.mCurrentPossibleActions.put(action, Boolean.FALSE);
		}
	}

	// ---- changes made offline

	/** After any offline change the last action can be undone. */
	private void changedOffline()
	{
		if (mPolicyInfo != null)
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, Boolean.TRUE);
	}

	private void completeTask(String taskId)
	{
		if (mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null || taskId == null)
			return;
		Task task = mPolicyInfo.mWorkstepTasks.getTaskById(taskId);
		if (task != null)
			task.setCompleted(true);
	}

	public void offlineFinish()
	{
		mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 1);
		updateFinishRejectState();
	}

	public void offlineReject(String rejectReason)
	{
		mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 1);
		mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, rejectReason);
		updateFinishRejectState();
	}

	/**
	 * The read agreement answered offline (call AcceptWorkstepAgreement_v1 or
	 * DeclineWorkstepAgreement_v1, message as sent with it): accepting completes the agreement task.
	 */
	public void offlineCompleteReadAgreement(WebServiceCall call, boolean accepted, String message)
	{
		mWorkstepStatus.put(WorkstepStatusTypes.workstepAgreementAccepted,
				accepted ? WorkstepAgreementEnum.Accepted : WorkstepAgreementEnum.Declined);
		if (accepted && mPolicyInfo != null && mPolicyInfo.mWorkstepTasks != null && mPolicyInfo.mWorkstepTasks.getAgreementTask() != null)
			completeTask(mPolicyInfo.mWorkstepTasks.getAgreementTask().mID);
		changedOffline();
		updateFinishRejectState();
	}

	public void offlineCompleteRotation()
	{
		changedOffline();
	}

	public void offlineCompleteAddTypeWriter(TextAnnotation textAnnotation)
	{
		increment(WorkstepStatusTypes.appliedTextAnnotations);
		changedOffline();
	}

	public void offlineFreehandAnnotate(FreehandAnnotation freehandAnnotation)
	{
		increment(WorkstepStatusTypes.appliedFreeHandAnnotations);
		changedOffline();
	}

	public void offlineCompleteConfirmRead(ReadingTaskRectangle readingRect)
	{
		completeTask(readingRect.mId);
		changedOffline();
		updateFinishRejectState();
	}

	public void offlineCompletePictureRect(PictureRectangle pictureRect)
	{
		increment(WorkstepStatusTypes.appliedPictureAnnotations);
		completeTask(pictureRect.mId);
		changedOffline();
		updateFinishRejectState();
	}

	public void offlineFillFormsGroup(PdfFormsGroup formsGroup)
	{
		increment(WorkstepStatusTypes.filledFormGroups);
		completeTask(formsGroup.getId());
		changedOffline();
		updateFinishRejectState();
	}

	/** An attachment added offline: it is listed from its local file until the sync. */
	public void offlineCompleteAttachment(String attachmentId, File file, int docRefNumber)
	{
		Attachment attachment = new Attachment();
		attachment.setLocal(attachmentId, file, docRefNumber);
		mAttachments.add(attachment);
		increment(WorkstepStatusTypes.appliedAttachments);
		completeTask(attachmentId);
		changedOffline();
		updateFinishRejectState();
	}

	/** A page appended offline at the end of its document, with its size in PDF units. */
	public void offlineCompleteAppendDocument(String attachmentId, String filename, float pageWidth, float pageHeight, int docRefNumber)
	{
		int index = getDocumentIndexForPageIndexInDocReference(pagesOf(docRefNumber), docRefNumber) + 1;
		if (index > mPageSizes.size())
			index = mPageSizes.size();
		mPageSizes.add(index, new DimensionF(pageWidth, pageHeight));
		mNumberOfPages++;
		if (hasEnvelopes())
		{
			for (EnvelopeDocumentInformation document : mEnvelopeInformation)
			{
				if (document.getDocRefNumber() == docRefNumber)
					document.addPage();
			}
		}
		increment(WorkstepStatusTypes.appendedDocuments);
		completeTask(attachmentId);
		changedOffline();
		updateFinishRejectState();
	}

	private int pagesOf(int docRefNumber)
	{
		if (hasEnvelopes())
		{
			for (EnvelopeDocumentInformation document : mEnvelopeInformation)
			{
				if (document.getDocRefNumber() == docRefNumber)
					return document.getNumberOfPages();
			}
		}
		return mNumberOfPages;
	}

	/** A copy sharing nothing with this one (made by serializing it). */
	public WorkStepInformation getDeepCopy()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			WorkStepInformation copy = (WorkStepInformation) in.readObject();
			copy.linkTasks();
			return copy;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("WorkStepInformation cannot be copied: " + e, e);
		}
	}

	// ---- helpers of the parsers of this package

	static int intChild(Element element, String name, int missing)
	{
		String text = element.getChildTextTrim(name);
		return text == null || text.length() == 0 ? missing : Integer.parseInt(text);
	}

	static float floatChild(Element element, String name)
	{
		String text = element.getChildTextTrim(name);
		return text == null || text.length() == 0 ? 0f : Float.parseFloat(text);
	}
}
