package com.evberel.workstepcontroller;

import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * A task of a workstep (Task element of WorkstepTasks): its id (the id of the signature field,
 * forms group, picture or reading task it stands for), type, document and page, and whether it is
 * required, enabled and completed. Tasks are also made on the client for fields the server did
 * not list (ad-hoc signatures and pictures, standalone documents).
 */
public class Task implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "Task";
	public static final String XmlNameId = "id";
	public static final String XmlNameType = "type";
	public static final String XmlNameDocRefNumber = "DocRefNumber";
	public static final String XmlNamePage = "page";
	public static final String XmlNameRequired = "required";
	public static final String XmlNameCompleted = "completed";
	public static final String XmlNameEnabled = "enabled";
	public static final String XmlNameDisplayName = "displayName";

	public String mID;
	public TaskType mType;
	public String mDisplayName = "";
	public boolean mIsRequired;
	public boolean mIsEnabled;
	public boolean mIsCompleted;
	private int mDocRefNumber = 1;
	/** 1-based page of the task within its document, 0 while unknown */
	private int mCorrespondingPage;
	/** the forms group of a FillFormsGroup task, for its progress */
	private transient PdfFormsGroup mFormsGroup;

	public Task()
	{
	}

	public Task(PdfFormsGroup formsGroup)
	{
		mID = formsGroup.getId();
		mType = TaskType.FillFormsGroup;
		mIsEnabled = formsGroup.isEnabled();
		mFormsGroup = formsGroup;
		PdfFormField first = formsGroup.getFirstFormField();
		if (first != null)
		{
			mDocRefNumber = first.getDocRefNumber();
			mCorrespondingPage = first.getPositionPage();
		}
		for (PdfFormField field : formsGroup.getFormFields())
		{
			if (field.isRequired())
				mIsRequired = true;
		}
		mIsCompleted = getFinishPercentage() == 100;
	}

	public Task(SignatureRectangle rect)
	{
		mID = rect.mId;
		mType = TaskType.SignField;
		mIsRequired = rect.mRequired;
		mIsEnabled = rect.mIsEnabled;
		mIsCompleted = rect.mIsCompleted;
		mDocRefNumber = rect.getDocRefNumber();
		mCorrespondingPage = rect.getPage();
	}

	public Task(PictureRectangle rect)
	{
		mID = rect.mId;
		mType = TaskType.AddPictureAnnotation;
		mIsRequired = rect.mIsRequired;
		mIsEnabled = rect.mIsEnabled;
		mIsCompleted = rect.mIsCompleted;
		mDocRefNumber = rect.mDocRefNumber;
		mCorrespondingPage = rect.mPage;
	}

	/**
	 * Reads a Task element: the attributes id, type (a TaskType name), DocRefNumber, page,
	 * required, completed, enabled (1/0) and displayName.
	 */
	public static Task FromXmlElement(Element taskElement)
	{
		if (!taskElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing Task: Wrong Root Element found: " + taskElement.getName());
		Task task = new Task();
		task.mID = taskElement.getAttributeValue(XmlNameId);
		task.mType = TaskType.valueOf(taskElement.getAttributeValue(XmlNameType));
		String docRef = taskElement.getAttributeValue(XmlNameDocRefNumber);
		if (docRef != null)
			task.mDocRefNumber = Integer.parseInt(docRef);
		String page = taskElement.getAttributeValue(XmlNamePage);
		if (page != null)
			task.mCorrespondingPage = Integer.parseInt(page);
		task.mIsRequired = "1".equals(taskElement.getAttributeValue(XmlNameRequired));
		task.mIsCompleted = "1".equals(taskElement.getAttributeValue(XmlNameCompleted));
		task.mIsEnabled = "1".equals(taskElement.getAttributeValue(XmlNameEnabled));
		String displayName = taskElement.getAttributeValue(XmlNameDisplayName);
		task.mDisplayName = displayName == null ? "" : displayName;
		return task;
	}

	public boolean isCompleted()
	{
		return mIsCompleted;
	}

	public void setCompleted(boolean completed)
	{
		mIsCompleted = completed;
	}

	public int getDocRefNumber()
	{
		return mDocRefNumber;
	}

	public void setDocRefNumber(int docRefNumber)
	{
		mDocRefNumber = docRefNumber;
	}

	/** The 1-based page of the task within its document, 0 while unknown. */
	public int getCorrespondingPage()
	{
		return mCorrespondingPage;
	}

	public void setCorrespondingPage(int page)
	{
		mCorrespondingPage = page;
	}

	/** The 0-based page index of the task within its document, -1 while unknown. */
	public int getCorrespondingPageIndex()
	{
		return mCorrespondingPage - 1;
	}

	public boolean hasCorrespondingPageIndex()
	{
		return mCorrespondingPage > 0;
	}

	public void setFormsGroup(PdfFormsGroup formsGroup)
	{
		mFormsGroup = formsGroup;
	}

	/**
	 * How far the task is done, 0 to 100: for a forms group the share of its fields filled in
	 * (a group without fields counts as its completed flag), for the other tasks 0 or 100.
	 */
	public int getFinishPercentage()
	{
		if (mType == TaskType.FillFormsGroup && mFormsGroup != null && !mFormsGroup.getFormFields().isEmpty())
		{
			int done = 0;
			for (PdfFormField field : mFormsGroup.getFormFields())
			{
				if (field.isDone())
					done++;
			}
			return done * 100 / mFormsGroup.getFormFields().size();
		}
		return mIsCompleted ? 100 : 0;
	}

	/** The name shown for a task that has no display name: the title of its type. */
	public String getDefaultName()
	{
		if (mType == TaskType.SignField)
			return AppContext.mResources.getString(R.string.task_sign_title);
		if (mType == TaskType.FillFormsGroup)
		{
			if (hasCorrespondingPageIndex())
				return AppContext.mResources.getString(R.string.task_fill_forms_of_page_title, mCorrespondingPage);
			return AppContext.mResources.getString(R.string.task_fill_forms_of_document_title);
		}
		return String.valueOf(mType);
	}

	public Task getDeepCopy()
	{
		Task copy = new Task();
		copy.mID = mID;
		copy.mType = mType;
		copy.mDisplayName = mDisplayName;
		copy.mIsRequired = mIsRequired;
		copy.mIsEnabled = mIsEnabled;
		copy.mIsCompleted = mIsCompleted;
		copy.mDocRefNumber = mDocRefNumber;
		copy.mCorrespondingPage = mCorrespondingPage;
		copy.mFormsGroup = mFormsGroup;
		return copy;
	}
}
