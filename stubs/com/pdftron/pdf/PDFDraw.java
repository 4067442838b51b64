// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import android.graphics.Bitmap;

import com.pdftron.common.PDFNetException;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders pages into image files, at a resolution (DPI) or into a given image size.
 */
public class PDFDraw {

    private double dpi = 72;
    private int width;
    private int height;
    private boolean keepAspectRatio;
    private boolean drawAnnotations = true;

    public PDFDraw() throws PDFNetException {
    }

    public void setDPI(double dpi) throws PDFNetException {
        this.dpi = dpi;
        this.width = 0;
        this.height = 0;
    }

    /**
     * Renders into an image of the given size instead of at a resolution.
     *
     * @param keepAspectRatio whether the page keeps its proportions (fitting into the size) or is
     *                        stretched to fill it
     */
    public void setImageSize(int width, int height, boolean keepAspectRatio) throws PDFNetException {
        this.width = width;
        this.height = height;
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setDrawAnnotations(boolean drawAnnotations) throws PDFNetException {
        this.drawAnnotations = drawAnnotations;
    }

    /**
     * Renders the page and writes it to the file.
     *
     * @param format "PNG" or "JPEG"
     */
    public void export(Page page, String path, String format) throws PDFNetException {
        int index = page.getIndex() - 1;
        if (index < 0) {
            throw new PDFNetException("The page is not part of its document");
        }
        PDFRenderer renderer = new PDFRenderer(page.doc().pdDocument());
        if (!drawAnnotations) {
            renderer.setAnnotationsFilter(new AnnotationFilter() {
                @Override
                public boolean accept(PDAnnotation annotation) {
                    return false;
                }
            });
        }
        Bitmap bitmap;
        try {
            if (width > 0 && height > 0) {
                double pageWidth = page.getPageWidth();
                double pageHeight = page.getPageHeight();
                float scale = (float) Math.min(width / pageWidth, height / pageHeight);
                bitmap = renderer.renderImage(index, scale);
                if (!keepAspectRatio && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    if (scaled != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = scaled;
                }
            } else {
                bitmap = renderer.renderImageWithDPI(index, (float) dpi);
            }
        } catch (IOException | RuntimeException e) {
            throw new PDFNetException("The page could not be rendered", e);
        }
        Bitmap.CompressFormat compressFormat = "PNG".equalsIgnoreCase(format)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(compressFormat, 100, out)) {
                throw new PDFNetException("The page image could not be encoded as " + format);
            }
        } catch (IOException e) {
            throw new PDFNetException("The page image could not be written to " + path, e);
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the image was written
                }
            }
        }
    }

    public void destroy() throws PDFNetException {
    }
}
