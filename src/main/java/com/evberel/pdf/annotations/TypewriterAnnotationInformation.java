package com.evberel.pdf.annotations;

import com.pdftron.pdf.Rect;

/**
 * A typewriter (free text) annotation found in a PDF document: its page, unrotated position,
 * text and the additional annotation data stored in its dictionary (null if there is none).
 */
public class TypewriterAnnotationInformation extends AnnotationInformation
{
    private String mText;
    private String mAnnotationData;

    public TypewriterAnnotationInformation(int pageNumber, Rect position, String text, String annotationData)
    {
        super(pageNumber, position);
        mText = text;
        mAnnotationData = annotationData;
    }

    public String getText()
    {
        return mText;
    }
}
