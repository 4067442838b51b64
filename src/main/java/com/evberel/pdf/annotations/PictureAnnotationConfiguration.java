/*
 * Stamps a picture, given as encoded image bytes and a pixel rectangle from a PictureRectangle,
 * into a page's content. AddAnnotationToPdf decodes the bytes and writes them as a PNG to a
 * temporary file under the workstep's save path. It loads that file as a PDFNet Image and deletes
 * it, then calls updatePdfRect to turn the pixel rectangle into a size and origin in points, using
 * the workstep's DPI. The four mPDF_ fields feed the placement matrix, so they hold meaningful
 * values only after updatePdfRect has run.
 */
package com.evberel.pdf.annotations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Image;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.WorkstepDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureAnnotationConfiguration extends AnnotationConfiguration {

    public byte[] mPictureImageBytes;
    public String mId;
    public RectF mPictureRect;
    public int mDocRefNumber;

    /**
     * Set from the picture's page in the constructor. getPageNumber is overridden to return this
     * field.
     */
    public int mPageNumber;

    public float mPDF_Width;
    public float mPDF_Height;
    public float mPDF_X;
    public float mPDF_Y;

    public PictureAnnotationConfiguration(PictureRectangle pic) {
        mId = pic.mId;
        mPictureImageBytes = pic.mPictureImageBytes;
        mPictureRect = pic.getPictureRect();
        mPageNumber = pic.mPage;
        mDocRefNumber = pic.mDocRefNumber;
    }

    @Override
    public int getPageNumber() {
        return mPageNumber;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void AddAnnotationToPdf(PDFDoc doc, WorkstepDocument workstepDocument) throws Exception {
        if (doc == null) {
            return;
        }

        final Page page = doc.getPage(mPageNumber);
        if (page == null) {
            throw new PdfPageDoesNotExistException(mPageNumber);
        }

        ElementBuilder elementBuilder = new ElementBuilder();
        ElementWriter writer = new ElementWriter();
        // The bytes are decoded and re-encoded as PNG in a temporary file because Image.create
        // below takes a file path. The enum value only supplies the file extension.
        Bitmap pictureBitmap = BitmapFactory.decodeByteArray(mPictureImageBytes, 0, mPictureImageBytes.length);
        final GfxFormats ignoredCompressionFormat = GfxFormats.png;

        String pathToDelete = workstepDocument.getPath4Saving2Disk() + "pictureAnnotation_pdfTron_helper." + ignoredCompressionFormat.toString();
        File fileToDelete = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(pathToDelete);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(fileToDelete);
            // PNG is lossless, so the quality argument of 100 has no effect.
            pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw e;
        } finally {
            GeneralUtils.closeQuietly(stream);
        }

        Bitmaps.dumpBitmap(pictureBitmap);
        Image stampImage = Image.create(doc, fileToDelete.getAbsolutePath());
        // The order matters: the file must still exist when Image.create is given its path.
        fileToDelete.delete();

        updatePdfRect(page, workstepDocument.getCurrentDPI());

        // A PDF image fills the unit square, so this matrix scales it to mPDF_Width by mPDF_Height
        // and moves its lower-left corner to (mPDF_X, mPDF_Y).
        Matrix2D mtrx = new Matrix2D(mPDF_Width, 0, 0, mPDF_Height, mPDF_X, mPDF_Y);
        Element element = elementBuilder.createImage(stampImage, mtrx);
        writer.begin(page);
        try {
            writer.writePlacedElement(element);
        } finally {
            // end() runs in finally so the writer is released from the page even if writing the
            // element fails.
            writer.end();
        }
    }

    /**
     * Converts the pixel rectangle to points with Calculate.Pixel2Points at the given DPI. The
     * left edge is taken as centerX minus half the width, so left 100 and right 300 give 200 − 100
     * = 100 px before conversion.
     */
    private void updatePdfRect(Page pdfPage, float dpiOfImage) throws PDFNetException {
        // Update the size of the rectangle. The DPI needs to be taken into account for this.
        mPDF_Width = Calculate.Pixel2Points(mPictureRect.width(), dpiOfImage);
        mPDF_Height = Calculate.Pixel2Points(mPictureRect.height(), dpiOfImage);

        // Update the rect start point for X (left)
        mPDF_X = Calculate.Pixel2Points(mPictureRect.centerX() - mPictureRect.width() / 2.0F, dpiOfImage);

        // Update the rect start point for Y (up, but in pdf coordinate system bottom)
        float upYAdapted = mPictureRect.centerY() + mPictureRect.height() / 2.0F;
        // centerY plus half the height is the bottom edge on Android's downward pixel axis. For
        // example, top 50 and bottom 150 give 100 + 50 = 150 px.
        float upYInPdfCoordinates = Calculate.Pixel2Points(upYAdapted, dpiOfImage);
        // Subtracting from the page height flips the downward pixel axis into PDF's upward one, so
        // the picture's lower edge becomes the Y origin of the placement.
        mPDF_Y = (float) pdfPage.getPageHeight() - upYInPdfCoordinates;
    }
}
