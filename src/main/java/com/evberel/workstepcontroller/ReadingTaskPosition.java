package com.evberel.workstepcontroller;

import java.io.Serializable;

/**
 * The area of a page a reading task asks to read, in PDF units from the reading tasks' reference
 * corner.
 */
public class ReadingTaskPosition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public float positionX;
	public float positionY;
	public float mWidth;
	public float mHeight;
}
