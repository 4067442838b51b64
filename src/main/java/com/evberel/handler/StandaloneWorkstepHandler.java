/*
 * Writes annotations, attachments, appended pages and form values into a PDF through PdfDocument
 * and saves the result to a target file. getTextAnnotatedDocument opens the source file and adds
 * typewriter annotations, but leaves saving and closing to its caller; textAnnotateDocument pairs
 * it with a save and a close. The other public methods receive an already opened PdfDocument and
 * close it in a finally block, whether the change and the save succeed or not. After such a call
 * the caller's document is closed and must not be used again.
 */
package com.evberel.handler;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;

import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.FreehandAnnotationConfiguration;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationFont;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.pdftron.pdf.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The standalone app's changes to the workstep's PDF itself (there is no server): text, freehand
 * and picture annotations, attachments, appended documents and form values are written into the
 * PDF with the PDF library and saved to the given file. "incremental" chooses an incremental save
 * instead of a linearized one.
 */
public class StandaloneWorkstepHandler
{
	/**
	 * Only getTextAnnotatedDocument opens a file here, so the save mode is fixed once, when the
	 * document is created, and not at save time.
	 */
	private static PdfDocument open(File pdfFile, String password, boolean incremental) throws Exception
	{
		return new PdfDocument(pdfFile.getAbsolutePath(), password,
				incremental ? PdfDocument.PdfSaveMode.Incremental : PdfDocument.PdfSaveMode.Linearized);
	}

	/**
	 * The PDF with the text annotations added (not saved).
	 */
	public static PdfDocument getTextAnnotatedDocument(File pdfFile, String password, boolean incremental, List textAnnotations) throws Exception
	{
		PdfDocument pdfDocument = open(pdfFile, password, incremental);
		// The try covers only the adding. On failure the document is closed before the rethrow,
		// because the caller never receives it. On success the caller owns the open document and
		// has to close it.
		try
		{
		// For a null or empty list the document comes back opened but unchanged.
		if (textAnnotations != null && !textAnnotations.isEmpty())
		{
			ArrayList<AnnotationConfiguration> configurations = new ArrayList<AnnotationConfiguration>();
			for (Object annotation : textAnnotations)
			{
				// The list is raw, so entries of other types and text annotations whose mValid is
				// false are skipped without notice.
				if (annotation instanceof TextAnnotation && ((TextAnnotation) annotation).mValid)
				{
					configurations.add(toTypewriterAnnotation(pdfDocument, (TextAnnotation) annotation));
				}
			}
			// The workstep passed along is the static WorkstepDocumentHandler.mWorkstepDocument,
			// not a parameter of this method.
			pdfDocument.AddAnnotations(configurations, WorkstepDocumentHandler.mWorkstepDocument);
		}
		}
		catch (Exception e)
		{
			pdfDocument.Close();
			throw e;
		}
		return pdfDocument;
	}

	public static void textAnnotateDocument(File sourceFile, String password, boolean incremental, List textAnnotations, File targetFile) throws Exception
	{
		PdfDocument pdfDocument = getTextAnnotatedDocument(sourceFile, password, incremental, textAnnotations);
		// The finally closes the document even when the save throws.
		try
		{
			pdfDocument.SaveToFile(targetFile);
		}
		finally
		{
			pdfDocument.Close();
		}
	}

	/**
	 * A text annotation as typewriter annotation: its place on the page in PDF points (origin
	 * lower left), its text, font, size and colour.
	 */
	private static TypewriterAnnotationConfiguration toTypewriterAnnotation(PdfDocument pdfDocument, TextAnnotation annotation) throws Exception
	{
		// When no document rectangle exists yet, it is computed first. mDocRect is read below
		// without a further null check.
		if (annotation.mDocRect == null || annotation.mDocRect.isEmpty())
		{
			annotation.generateAllTextRects();
		}
		// A factor of zero or less is treated as 1, which leaves the coordinates and the text size
		// unscaled.
		float factor = annotation.getPointsFactor() > 0 ? annotation.getPointsFactor() : 1f;
		PdfPageInformation page = pdfDocument.GetPageSize(annotation.mPage);
		double pageHeight = page.GetPageSizeInPointsWithoutRotation().mHeight;
		RectF docRect = annotation.mDocRect;
		// Android rectangles grow downwards from the top left, while PDF points grow upwards from
		// the bottom left, so y is flipped against the unrotated page height. Example: height 842,
		// top 100, bottom 150, factor 1 gives a Rect from y 692 to y 742.
		Rect position = new Rect(docRect.left * factor, pageHeight - docRect.bottom * factor,
				docRect.right * factor, pageHeight - docRect.top * factor);

		// Without a typeface the style is NORMAL. A BOLD_ITALIC typeface sets both bits, so both
		// flags come out true.
		int style = annotation.mPaint.getTypeface() != null ? annotation.mPaint.getTypeface().getStyle() : Typeface.NORMAL;
		TypewriterAnnotationFont font = new TypewriterAnnotationFont(annotation.mPaint.getColor(), annotation.mFontfamilyName,
				annotation.mDocTextSize * factor, (style & Typeface.BOLD) != 0, (style & Typeface.ITALIC) != 0);
		TypewriterAnnotationConfiguration configuration = new TypewriterAnnotationConfiguration(position, annotation.mText,
				Layout.Alignment.ALIGN_NORMAL, font, annotation.mTypefaceString, annotation.mLocalTimeInUtc);
		configuration.setPageNumber(annotation.mPage);
		return configuration;
	}

	public static void freehandAnnotateDocument(PdfDocument pdfDocument, String password, boolean incremental,
			List<FreehandAnnotation> freehandAnnotations, File targetFile) throws Exception
	{
		// A null list, or one holding only null or empty annotations, still calls AddAnnotations
		// with no configurations, and the file is still saved.
		ArrayList<AnnotationConfiguration> configurations = new ArrayList<AnnotationConfiguration>();
		if (freehandAnnotations != null)
		{
			for (FreehandAnnotation annotation : freehandAnnotations)
			{
				if (annotation != null && !annotation.isEmpty())
				{
					configurations.add(new FreehandAnnotationConfiguration(annotation.getDocBoundsPoints(), annotation.getColor(),
							annotation.getStrokes(), annotation.getThicknessPoints(), annotation.getPageNumber()));
				}
			}
		}
		try
		{
			pdfDocument.AddAnnotations(configurations, WorkstepDocumentHandler.mWorkstepDocument);
			pdfDocument.SaveToFile(targetFile);
		}
		finally
		{
			pdfDocument.Close();
		}
	}

	public static void pictureAnnotateDocument(PdfDocument pdfDocument, PictureAnnotationConfiguration pictureAnnotation, File targetFile,
			WorkstepDocument workstepDocument) throws Exception
	{
		ArrayList<AnnotationConfiguration> configurations = new ArrayList<AnnotationConfiguration>();
		configurations.add(pictureAnnotation);
		try
		{
			pdfDocument.AddAnnotations(configurations, workstepDocument);
			pdfDocument.SaveToFile(targetFile);
		}
		finally
		{
			pdfDocument.Close();
		}
	}

	public static void addAttachment(PdfDocument pdfDocument, String password, boolean incremental, String attachmentFilename,
			String description, byte[] content, File targetFile) throws Exception
	{
		try
		{
			// Only the last path segment becomes the attachment's name: "dir/sub/a.txt" is stored
			// as "a.txt".
			pdfDocument.AddAttachment(new File(attachmentFilename).getName(), description, content);
			pdfDocument.SaveToFile(targetFile);
		}
		finally
		{
			pdfDocument.Close();
		}
	}

	/**
	 * Appends the pages of the PDF given as bytes.
	 */
	public static void appendDocument(PdfDocument pdfDocument, String password, boolean incremental, byte[] content, File targetFile) throws Exception
	{
		PdfDocument toAppend = null;
		try
		{
			// The bytes are opened with the same password as the target document.
			toAppend = new PdfDocument(content, password);
			pdfDocument.AppendPdfDocument(toAppend);
			pdfDocument.SaveToFile(targetFile);
		}
		finally
		{
			// Both documents are closed. toAppend is still null when its constructor threw, which
			// is why it is checked.
			pdfDocument.Close();
			if (toAppend != null)
			{
				toAppend.Close();
			}
		}
	}

	public static void setFormFields(PdfDocument pdfDocument, String password, boolean incremental, ArrayList<PdfFormFieldValue> values,
			boolean throwOnFieldError, File targetFile) throws Exception
	{
		try
		{
			// throwOnFieldError is passed through unchanged. If SetFormFields throws, no save
			// happens, but the document is still closed.
			pdfDocument.SetFormFields(values, throwOnFieldError);
			pdfDocument.SaveToFile(targetFile);
		}
		finally
		{
			pdfDocument.Close();
		}
	}
}
