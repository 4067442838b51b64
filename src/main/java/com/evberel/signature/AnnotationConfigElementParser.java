package com.evberel.signature;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Builds the annotation configuration XML sent with the annotation web service calls.
 */
public class AnnotationConfigElementParser
{
    public static final String XmlNameFreeHandAnnotations = "freeHandAnnotations";

    /**
     * All freehand annotations in one "freeHandAnnotations" element, one child per annotation in
     * list order (see FreehandAnnotation.toJDomElement); null entries are left out.
     */
    public static Element multipleFreeHandAnnotationsToJdomElement(ArrayList<FreehandAnnotation> freehandAnnotations)
    {
        Element root = new Element(XmlNameFreeHandAnnotations);
        if (freehandAnnotations != null)
        {
            for (FreehandAnnotation annotation : freehandAnnotations)
            {
                if (annotation != null)
                    root.addContent(annotation.toJDomElement());
            }
        }
        return root;
    }
}
