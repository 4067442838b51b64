package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * A reading task of a workstep (ReadingTask element of ReadingTasks): the area of a page the
 * signer confirms having read.
 */
public class ReadingTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "ReadingTask";

	private String mId;
	private int mDocRefNumber = 1;
	private int mPageNumber;
	private ReadingTaskPosition mReadingTaskPosition = new ReadingTaskPosition();

	public String getId() { return mId; }
	public int getDocRefNumber() { return mDocRefNumber; }
	public int getPageNumber() { return mPageNumber; }
	public ReadingTaskPosition getReadingTaskPosition() { return mReadingTaskPosition; }

	/** Reads a ReadingTask element: attribute id, children DocRefNumber, page, positionX, positionY, width, height. */
	public static ReadingTask FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing ReadingTask: Wrong Root Element found: " + element.getName());
		ReadingTask task = new ReadingTask();
		task.mId = element.getAttributeValue("id");
		task.mDocRefNumber = WorkStepInformation.intChild(element, "DocRefNumber", 1);
		task.mPageNumber = WorkStepInformation.intChild(element, "page", 0);
		task.mReadingTaskPosition.positionX = WorkStepInformation.floatChild(element, "positionX");
		task.mReadingTaskPosition.positionY = WorkStepInformation.floatChild(element, "positionY");
		task.mReadingTaskPosition.mWidth = WorkStepInformation.floatChild(element, "width");
		task.mReadingTaskPosition.mHeight = WorkStepInformation.floatChild(element, "height");
		return task;
	}
}
