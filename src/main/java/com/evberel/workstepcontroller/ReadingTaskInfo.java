/*
 * Parses a ReadingTasks element into an optional reference corner and the list of its ReadingTask
 * children, each read by ReadingTask.FromXmlElement. The list is filled once while parsing, and
 * its getter returns that same list, so callers see and change it directly.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.PositionReferenceCorner;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The reading tasks of a workstep (ReadingTasks element) and the corner their positions are
 * measured from (attribute positionReferenceCorner).
 */
public class ReadingTaskInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "ReadingTasks";

	private PositionReferenceCorner mPositionReferenceCorner;
	private final ArrayList<ReadingTask> mReadingTasks = new ArrayList<ReadingTask>();

	public PositionReferenceCorner getPositionReferenceCorner()
	{
		return mPositionReferenceCorner;
	}

	public ArrayList<ReadingTask> getReadingTasks()
	{
		return mReadingTasks;
	}

	public static ReadingTaskInfo FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing ReadingTasks: Wrong Root Element found: " + element.getName());
		ReadingTaskInfo info = new ReadingTaskInfo();
		String corner = element.getAttributeValue("positionReferenceCorner");
		// Without the attribute the corner stays null. A value that is not a
		// PositionReferenceCorner name makes valueOf throw IllegalArgumentException.
		if (corner != null)
			info.mPositionReferenceCorner = PositionReferenceCorner.valueOf(corner);
		// Only children named ReadingTask are read, in document order; any other children are
		// skipped.
		for (Element task : element.getChildren(ReadingTask.XmlRootNode))
			info.mReadingTasks.add(ReadingTask.FromXmlElement(task));
		return info;
	}
}
