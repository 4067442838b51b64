package com.evberel.workstepcontroller;

import com.evberel.enums.SequenceMode;
import com.evberel.enums.TaskType;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The tasks of a workstep in the order they are to be done (WorkstepTasks element of Policy) and
 * the sequence mode that says how strictly that order holds.
 */
public class WorkstepTasks extends ArrayList<Task>
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "WorkstepTasks";
	public static final String XmlNameSequenceMode = "SequenceMode";

	private SequenceMode mSequenceMode;

	public SequenceMode getSequenceMode()
	{
		return mSequenceMode;
	}

	public void setSequenceMode(SequenceMode sequenceMode)
	{
		mSequenceMode = sequenceMode;
	}

	public ArrayList<Task> getTasks()
	{
		return this;
	}

	/** Replaces the tasks by these, in their order. */
	public void setTasks(ArrayList<Task> tasks)
	{
		clear();
		addAll(tasks);
	}

	/** The task with this id, or null. */
	public Task getTaskById(String id)
	{
		for (Task task : this)
		{
			if (task.mID != null && task.mID.equals(id))
				return task;
		}
		return null;
	}

	/** The ReadAgreement task, or null when the workstep has no agreement to read. */
	public Task getAgreementTask()
	{
		for (Task task : this)
		{
			if (task.mType == TaskType.ReadAgreement)
				return task;
		}
		return null;
	}

	/** Reads a WorkstepTasks element: its SequenceMode attribute and Task children in order. */
	public static WorkstepTasks FromXmlElement(Element tasksElement)
	{
		if (!tasksElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing WorkstepTasks: Wrong Root Element found: " + tasksElement.getName());
		WorkstepTasks tasks = new WorkstepTasks();
		String sequenceMode = tasksElement.getAttributeValue(XmlNameSequenceMode);
		if (sequenceMode != null)
			tasks.mSequenceMode = SequenceMode.valueOf(sequenceMode);
		for (Element taskElement : tasksElement.getChildren(Task.XmlRootNode))
			tasks.add(Task.FromXmlElement(taskElement));
		return tasks;
	}

	public WorkstepTasks getDeepCopy()
	{
		WorkstepTasks copy = new WorkstepTasks();
		copy.mSequenceMode = mSequenceMode;
		for (Task task : this)
			copy.add(task.getDeepCopy());
		return copy;
	}
}
