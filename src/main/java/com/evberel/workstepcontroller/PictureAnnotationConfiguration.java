package com.evberel.workstepcontroller;

import com.evberel.enums.ColorDepthType;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * A predefined picture field of a workstep (PictureAnnotation element of PictureAnnotations):
 * its place (PDF units, lower left origin), the picture's resolution and colour depth, whether
 * it is added as attachment too, and the image it holds once taken.
 */
public class PictureAnnotationConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "PictureAnnotation";

	public String mId;
	public int mDocRefNumber = 1;
	public int mPageNumber;
	public float mPositionX;
	public float mPositionY;
	public float mWidth;
	public float mHeight;
	public int mMinResolution;
	public int mMaxResolution;
	public ColorDepthType mColorDepth;
	public boolean mAddAsAttachment;
	public String mImageName;
	public boolean mIsCompleted;

	public int getPageNumber()
	{
		return mPageNumber;
	}

	/**
	 * Reads a PictureAnnotation element: attribute id and the children DocRefNumber, page,
	 * positionX, positionY, width, height, minResolution, maxResolution, colorDepth (a
	 * ColorDepthType name), addAsAttachment (1/0) and imageName.
	 */
	public static PictureAnnotationConfiguration FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing PictureAnnotation: Wrong Root Element found: " + element.getName());
		PictureAnnotationConfiguration config = new PictureAnnotationConfiguration();
		config.mId = element.getAttributeValue("id");
		config.mDocRefNumber = WorkStepInformation.intChild(element, "DocRefNumber", 1);
		config.mPageNumber = WorkStepInformation.intChild(element, "page", 0);
		config.mPositionX = WorkStepInformation.floatChild(element, "positionX");
		config.mPositionY = WorkStepInformation.floatChild(element, "positionY");
		config.mWidth = WorkStepInformation.floatChild(element, "width");
		config.mHeight = WorkStepInformation.floatChild(element, "height");
		config.mMinResolution = WorkStepInformation.intChild(element, "minResolution", 0);
		config.mMaxResolution = WorkStepInformation.intChild(element, "maxResolution", 0);
		String colorDepth = element.getChildTextTrim("colorDepth");
		if (colorDepth != null && colorDepth.length() > 0)
			config.mColorDepth = ColorDepthType.valueOf(colorDepth);
		config.mAddAsAttachment = "1".equals(element.getChildTextTrim("addAsAttachment"));
		config.mImageName = element.getChildTextTrim("imageName");
		return config;
	}
}
