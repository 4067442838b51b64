// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.filters;

import com.pdftron.common.PDFNetException;
import com.tom_roush.pdfbox.cos.COSStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The decoded data of a PDF stream, for example of an embedded file.
 */
public class Filter {

    private final COSStream stream;

    public Filter(COSStream stream) {
        this.stream = stream;
    }

    /**
     * Writes the decoded data of the stream to the given file.
     *
     * @param append whether the data is appended to the file instead of replacing it
     */
    public void writeToFile(String path, boolean append) throws PDFNetException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = stream.createInputStream();
            out = new FileOutputStream(path, append);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new PDFNetException("The stream could not be written to " + path, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
