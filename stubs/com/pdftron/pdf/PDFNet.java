// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Start of the PDF library: pdfbox-android reads its fonts, glyph lists and CMaps from the app's
 * assets, so the asset loader is set up with the application context.
 */
public class PDFNet {

    /**
     * @param context    any context of the app
     * @param resourceId raw resource the SDK would read; pdfbox-android has its data in assets
     * @param key        key of the SDK; pdfbox-android needs none, so it is not used
     */
    public static void initialize(Context context, int resourceId, String key) throws PDFNetException {
        if (context == null) {
            throw new PDFNetException("A context is needed to initialize the PDF library");
        }
        PDFBoxResourceLoader.init(context);
    }

    /**
     * Sets up the asset loader from the running application when initialize() was not called.
     */
    static void ensureInitialized() {
        if (PDFBoxResourceLoader.isReady()) {
            return;
        }
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application instanceof Context) {
                PDFBoxResourceLoader.init((Context) application);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no running application: pdfbox-android reports the missing loader itself when it
            // needs an asset
        }
    }
}
