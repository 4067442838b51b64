// Stand-in for the document-signing SOAP server (WorkstepController): the PDF work behind it
// (pages, page images, rotation, appending, signatures, attachments, forms) done with PDFBox.
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;

final class Pdf
{
	private Pdf()
	{
	}

	/** Size of one page in PDF units, as shown (rotation applied). */
	static final class PageSize
	{
		final float width;
		final float height;
		final int rotation;

		PageSize(float width, float height, int rotation)
		{
			this.width = width;
			this.height = height;
			this.rotation = rotation;
		}
	}

	/** One AcroForm field: its name, kind (textBox or checkBox) and value. */
	static final class FormField
	{
		final String name;
		final String kind;
		final String value;
		final int page;

		FormField(String name, String kind, String value, int page)
		{
			this.name = name;
			this.kind = kind;
			this.value = value;
			this.page = page;
		}
	}

	static List<PageSize> pageSizes(byte[] pdf) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			List<PageSize> sizes = new ArrayList<PageSize>();
			for (PDPage page : doc.getPages())
			{
				PDRectangle box = page.getCropBox();
				int rotation = ((page.getRotation() % 360) + 360) % 360;
				boolean turned = rotation == 90 || rotation == 270;
				sizes.add(new PageSize(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight(), rotation));
			}
			return sizes;
		}
	}

	/** Renders one page (0-based) at the given dpi as "png" or "jpg". */
	static byte[] render(byte[] pdf, int pageIndex, int dpi, String format) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages())
			{
				throw new IOException("page " + (pageIndex + 1) + " does not exist");
			}
			BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(pageIndex, dpi > 0 ? dpi : 72f);
			String imageFormat = isJpeg(format) ? "jpg" : "png";
			if (imageFormat.equals("jpg"))
			{
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.getGraphics().drawImage(image, 0, 0, null);
				image = rgb;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, imageFormat, out);
			return out.toByteArray();
		}
	}

	static boolean isJpeg(String format)
	{
		return format != null && (format.trim().equalsIgnoreCase("jpg") || format.trim().equalsIgnoreCase("jpeg"));
	}

	/** Turns the given pages (0-based index to degrees, clockwise) and returns the new PDF. */
	static byte[] rotate(byte[] pdf, Map<Integer, Integer> degreesByPage) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			for (Map.Entry<Integer, Integer> entry : degreesByPage.entrySet())
			{
				if (entry.getKey() < 0 || entry.getKey() >= doc.getNumberOfPages())
				{
					throw new IOException("page " + (entry.getKey() + 1) + " does not exist");
				}
				PDPage page = doc.getPage(entry.getKey());
				page.setRotation((((page.getRotation() + entry.getValue()) % 360) + 360) % 360);
			}
			return save(doc);
		}
	}

	/** Appends the pages of another PDF and returns the new PDF. */
	static byte[] append(byte[] pdf, byte[] other) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf); PDDocument source = PDDocument.load(other))
		{
			new PDFMergerUtility().appendDocument(doc, source);
			return save(doc);
		}
	}

	/** Joins several PDFs into one. */
	static byte[] join(List<byte[]> pdfs) throws IOException
	{
		byte[] result = pdfs.get(0);
		for (int i = 1; i < pdfs.size(); i++)
		{
			result = append(result, pdfs.get(i));
		}
		return result;
	}

	/** Draws an image into a rectangle of a page (0-based, PDF units from the lower left corner). */
	static byte[] drawImage(byte[] pdf, int pageIndex, float x, float y, float width, float height, byte[] image) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDPage page = doc.getPage(pageIndex);
			PDImageXObject xObject = PDImageXObject.createFromByteArray(doc, image, "image");
			try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true))
			{
				content.drawImage(xObject, x, y, width, height);
			}
			return save(doc);
		}
	}

	/** Draws a frame with a line of text into a rectangle of a page (0-based). */
	static byte[] drawText(byte[] pdf, int pageIndex, float x, float y, float width, float height, String text) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDPage page = doc.getPage(pageIndex);
			try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true))
			{
				if (width > 0 && height > 0)
				{
					content.addRect(x, y, width, height);
					content.stroke();
				}
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 10);
				content.newLineAtOffset(x + 2, y + Math.max(2, height / 2 - 4));
				content.showText(ascii(text));
				content.endText();
			}
			return save(doc);
		}
	}

	/** Draws connected lines (points in PDF units) onto a page (0-based). */
	static byte[] drawStrokes(byte[] pdf, int pageIndex, List<float[]> strokes, float lineWidth) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDPage page = doc.getPage(pageIndex);
			try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true))
			{
				content.setLineWidth(lineWidth > 0 ? lineWidth : 1);
				for (float[] stroke : strokes)
				{
					if (stroke.length < 4)
					{
						continue;
					}
					content.moveTo(stroke[0], stroke[1]);
					for (int i = 2; i + 1 < stroke.length; i += 2)
					{
						content.lineTo(stroke[i], stroke[i + 1]);
					}
					content.stroke();
				}
			}
			return save(doc);
		}
	}

	/** Embeds a file into the PDF's embedded files. */
	static byte[] attach(byte[] pdf, String name, byte[] content) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDEmbeddedFile embedded = new PDEmbeddedFile(doc, new java.io.ByteArrayInputStream(content));
			embedded.setSize(content.length);
			embedded.setCreationDate(Calendar.getInstance());
			PDComplexFileSpecification spec = new PDComplexFileSpecification();
			spec.setFile(name);
			spec.setEmbeddedFile(embedded);

			PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
			if (names == null)
			{
				names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
				doc.getDocumentCatalog().setNames(names);
			}
			PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
			Map<String, PDComplexFileSpecification> files = new HashMap<String, PDComplexFileSpecification>();
			if (tree == null)
			{
				tree = new PDEmbeddedFilesNameTreeNode();
			}
			else if (tree.getNames() != null)
			{
				files.putAll(tree.getNames());
			}
			files.put(name, spec);
			tree.setNames(files);
			names.setEmbeddedFiles(tree);
			return save(doc);
		}
	}

	/** The AcroForm text and check box fields of the PDF. */
	static List<FormField> formFields(byte[] pdf) throws IOException
	{
		List<FormField> fields = new ArrayList<FormField>();
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form == null)
			{
				return fields;
			}
			for (PDField field : form.getFieldTree())
			{
				int page = 1;
				if (!field.getWidgets().isEmpty() && field.getWidgets().get(0).getPage() != null)
				{
					page = doc.getPages().indexOf(field.getWidgets().get(0).getPage()) + 1;
				}
				if (field instanceof PDTextField)
				{
					fields.add(new FormField(field.getFullyQualifiedName(), "textBox", field.getValueAsString(), page));
				}
				else if (field instanceof PDCheckBox)
				{
					fields.add(new FormField(field.getFullyQualifiedName(), "checkBox", ((PDCheckBox) field).isChecked() ? "1" : "0", page));
				}
			}
		}
		return fields;
	}

	/** Writes values into AcroForm fields (text, or "1"/"0" for check boxes); unknown names are skipped. */
	static byte[] fillForm(byte[] pdf, Map<String, String> values) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form == null)
			{
				throw new IOException("the document has no form fields");
			}
			for (Map.Entry<String, String> entry : values.entrySet())
			{
				PDField field = form.getField(entry.getKey());
				if (field instanceof PDCheckBox)
				{
					if ("1".equals(entry.getValue()) || "true".equalsIgnoreCase(entry.getValue()))
					{
						((PDCheckBox) field).check();
					}
					else
					{
						((PDCheckBox) field).unCheck();
					}
				}
				else if (field != null)
				{
					field.setValue(entry.getValue());
				}
			}
			return save(doc);
		}
	}

	/** The document with its form fields flattened into the page content. */
	static byte[] flatten(byte[] pdf) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf))
		{
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form != null)
			{
				form.flatten();
			}
			return save(doc);
		}
	}

	/** True when the PDF cannot be opened without a password. */
	static boolean needsPassword(byte[] pdf) throws IOException
	{
		try
		{
			PDDocument.load(pdf).close();
			return false;
		}
		catch (InvalidPasswordException e)
		{
			return true;
		}
	}

	/** Opens the PDF with the password and returns it without its encryption. */
	static byte[] decrypt(byte[] pdf, String password) throws IOException
	{
		try (PDDocument doc = PDDocument.load(pdf, password == null ? "" : password))
		{
			doc.setAllSecurityToBeRemoved(true);
			return save(doc);
		}
	}

	/** A plain PDF with the given number of empty A4 pages. */
	static byte[] blank(int pages) throws IOException
	{
		try (PDDocument doc = new PDDocument())
		{
			for (int i = 0; i < pages; i++)
			{
				doc.addPage(new PDPage(PDRectangle.A4));
			}
			return save(doc);
		}
	}

	private static byte[] save(PDDocument doc) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	private static String ascii(String text)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : (text == null ? "" : text).toCharArray())
		{
			sb.append(c >= 32 && c < 127 ? c : '?');
		}
		return sb.toString();
	}
}
