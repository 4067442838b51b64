package com.evberel.pdf.annotations;

import com.pdftron.pdf.Rect;

/**
 * A freehand (ink) annotation found in a PDF document: its page and unrotated position.
 */
public class FreehandAnnotationInformation extends AnnotationInformation
{
    public FreehandAnnotationInformation(int pageNumber, Rect position)
    {
        super(pageNumber, position);
    }
}
