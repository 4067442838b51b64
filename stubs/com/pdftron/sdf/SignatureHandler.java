// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.sdf;

/**
 * A custom signature handler: the document hands it the bytes to sign (appendData), and asks it
 * for the signature (createSignature) to put into the signature field.
 */
public abstract class SignatureHandler {

    /** @return the name of the handler, written as /Filter of the signature */
    public abstract String getName();

    /** Takes the next bytes of the document that the signature covers. */
    public abstract void appendData(byte[] data);

    /** Drops the bytes taken so far. @return whether the handler could be reset */
    public abstract boolean reset();

    /** @return the signature over all bytes taken */
    public abstract byte[] createSignature();
}
