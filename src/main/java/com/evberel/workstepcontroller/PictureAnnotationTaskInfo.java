/*
 * Reads a PictureAnnotations element: the settings for ad-hoc pictures from its attributes, and a
 * PictureAnnotationConfiguration for each direct PictureAnnotation child, kept in document order.
 * An attribute that is absent leaves its field at 0 or null. An attribute that is present is
 * parsed as it stands, so an empty or malformed value throws.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.ColorDepthType;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The picture annotations of a workstep (PictureAnnotations element): the resolution and colour
 * depth ad-hoc pictures are taken with (attributes minResolution, maxResolution, colorDepth) and
 * the predefined picture fields.
 */
public class PictureAnnotationTaskInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "PictureAnnotations";

	public int mMinResolution;
	public int mMaxResolution;
	public ColorDepthType mColorDepth;
	public ArrayList<PictureAnnotationConfiguration> mPictureAnnotationConfig = new ArrayList<PictureAnnotationConfiguration>();

	public static PictureAnnotationTaskInfo FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing PictureAnnotations: Wrong Root Element found: " + element.getName());
		PictureAnnotationTaskInfo info = new PictureAnnotationTaskInfo();
		String min = element.getAttributeValue("minResolution");
		// A missing attribute keeps 0, but an empty or non-numeric one throws
		// NumberFormatException.
		if (min != null)
			info.mMinResolution = Integer.parseInt(min);
		String max = element.getAttributeValue("maxResolution");
		if (max != null)
			info.mMaxResolution = Integer.parseInt(max);
		String colorDepth = element.getAttributeValue("colorDepth");
		// valueOf needs the exact constant name, so an unknown or empty value throws
		// IllegalArgumentException.
		if (colorDepth != null)
			info.mColorDepth = ColorDepthType.valueOf(colorDepth);
		// Children with other names are skipped, and a bad child's IllegalArgumentException or
		// NumberFormatException stops the whole parse.
		for (Element config : element.getChildren(PictureAnnotationConfiguration.XmlRootNode))
			info.mPictureAnnotationConfig.add(PictureAnnotationConfiguration.FromXmlElement(config));
		return info;
	}
}
