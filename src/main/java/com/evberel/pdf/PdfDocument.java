package com.evberel.pdf;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.strings.decoding.CharDecoderState;
import com.strings.decoding.StylusStateManager;
import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementReader;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Field;
import com.pdftron.pdf.FieldIterator;
import com.pdftron.pdf.Image;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFDraw;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.pdftron.pdf.annots.Widget;
import com.pdftron.pdf.pdfa.PDFACompliance;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.NameTree;
import com.pdftron.sdf.Obj;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.AnnotationInformation;
import com.evberel.pdf.annotations.FreehandAnnotationInformation;
import com.evberel.pdf.annotations.TypewriterAnnotationInformation;
import com.evberel.pdf.attachments.AttachmentWriter;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.exceptions.PdfRenderPageException;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormsFiller;
import com.evberel.pdf.forms.PdfFormsParser;
import com.evberel.pdf.forms.PdfFormsParserResult;
import com.evberel.pdf.parser.FieldParser;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.signature.WorkstepDocument;
import com.evberel.utilities.conversion.MetricConversion;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * represents a pdf document
 */
public class PdfDocument {

    // encoded data used by the string decoders
    private static char[] encodedChars = {};
    private static int[] cipherKey = {};

    private PDFDoc document;
    private boolean useIncrementalSave;
    private String filePath;


    public boolean getUseIncrementalSave() {
        return useIncrementalSave;
    }

    public String getFilePath() {
        return filePath;
    }

    public PdfDocument(PDFDoc pdfDoc, String filePath, boolean useIncrementalSave) throws Exception
    {
        if (pdfDoc == null) {
            throw new ArgumentNullException("pdfDoc");
        }


        document = pdfDoc;

        if (TextUtils.isEmpty(filePath))
        {
            this.filePath = pdfDoc.getFileName();
        }
        else
        {
            this.filePath = filePath;
        }

        this.useIncrementalSave = useIncrementalSave;
    }

    public PdfDocument(byte[] pdfDocumentRawBytes, String password) throws Exception {

        if(null == pdfDocumentRawBytes || pdfDocumentRawBytes.length <= 0)
            throw new ArgumentNullException("pdfDocumentRawBytes", "must not be null or empty");

        filePath = "";
        document = openDocument(pdfDocumentRawBytes, password);
        useIncrementalSave = false;
    }

    public PdfDocument(String pdfDocumentFilename, String documentPassword) throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {
        this(pdfDocumentFilename, documentPassword, PdfSaveMode.AutoDetect);
    }

    public PdfDocument(String pdfDocumentFilename, String password, PdfSaveMode pdfSaveMode) throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {

        if (TextUtils.isEmpty(pdfDocumentFilename)) {
            throw new ArgumentException("pdfDocumentFilename");
        }

        filePath = pdfDocumentFilename;

        document = new PDFDoc(filePath);

        try
        {
            applyPassword(document, password);
        } catch (PDFNetException e)
        {
            // the document could not be opened, so set the document to null
            document = null;
            throw e;
        }

        switch (pdfSaveMode)
        {
            case Linearized:
                useIncrementalSave = false;
                break;
            case Incremental:
                useIncrementalSave = true;
                break;
            case AutoDetect:
                useIncrementalSave = hasSignatures();
                break;
            default:
                throw new ArgumentException("pdfSaveMode");
        }
    }

    /**
     * Gets the page at the specified page number
     * @param pageNumber One-based index of the page to get
     * @return Page object of the specified page
     * @throws ArgumentOutOfRangeException If the page number is out of range.
     * @throws PDFNetException If error occurred in pdfnet for now
     * @throws PdfPageDoesNotExistException If page to get does not exist.
     */
    private Page getPage2(int pageNumber) throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        if (pageNumber > Integer.MAX_VALUE)
        {
            throw new ArgumentOutOfRangeException("pageNumber");
        }
        Page page = document.getPage(pageNumber);
        if (page == null)
        {
            throw new PdfPageDoesNotExistException(pageNumber);
        }
        return page;
    }

    /**
     * Initializes the standard security handler of the document with the given password
     * @param pdfDoc document to unlock.
     * @param password password for opening an encrypted document.
     * @throws PDFNetException If error occurred in pdf net for now
     * @throws PdfReadPasswordIsRequiredException If no password was provided.
     * @throws PdfReadPasswordIsInvalidException If password for the file is invalid.
     */
    private static void applyPassword(PDFDoc pdfDoc, String password) throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException
    {
        if (TextUtils.isEmpty(password))
        {
            password = "";
        }

        if (!pdfDoc.initStdSecurityHandler(password))
        {
            if (TextUtils.isEmpty(password))
            {
                throw new PdfReadPasswordIsRequiredException();
            }
            throw new PdfReadPasswordIsInvalidException();
        }
    }



    /**
     * Save the document to the given file.
     * @throws com.evberel.pdf.exceptions.ApplicationException In case no file path is given
     * @throws PDFNetException If error occurred in pdf net for now
     * @param filePath the file to save to, cannot be null or empty
     */
    public void SaveToFile(File filePath) throws ApplicationException, PDFNetException
    {
        SaveToFile(filePath.getAbsolutePath());
    }

    /**
     * Save the document to the given file.
     * @throws com.evberel.pdf.exceptions.ApplicationException In case no file path is given
     * @throws PDFNetException If error occurred in pdf net for now
     * @param filePath the file to save to, cannot be null or empty
     */
    public void SaveToFile(String filePath) throws ApplicationException, PDFNetException
    {
        if (TextUtils.isEmpty(filePath)) {
            throw new ApplicationException("Was not opened from a file");
        }

        touchState();

        // 1: incremental, 18: linearized with unused objects removed
        document.save(filePath, useIncrementalSave ? 1L : 18L, null);
    }

    /**
     * Save the document over the existing file.
     * @throws ApplicationException In case the document currently is not assigned to any file
     * @throws PDFNetException If error occurred in pdf net for now
     */
    public void SaveToFile() throws ApplicationException, PDFNetException
    {
        if (TextUtils.isEmpty(filePath)) {
            throw new ApplicationException("Was not opened from a file");
        }

        touchState();

        // 1: incremental, 18: linearized with unused objects removed
        document.save(filePath, useIncrementalSave ? 1L : 18L, null);
    }

    /**
     * Causes that (already initialized) pdf net object is closed.
     */
    public void Close()
    {
        try {
            document.close();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the current pdf document is signed with a trodat seal
     * @return true if document is signed with trodat seal or false if not or the seal entry could not be read
     * @throws PDFNetException In case of PdfNet related exceptions
     */
    public boolean IsSignedWithSeal() throws PDFNetException
    {
        DictIterator trotsDictIterator;

        Obj root = document.getTrailer().get("Root").value();
        try
        {
            trotsDictIterator = root.get("TRO_TrodatSeal");
        }
        catch (PDFNetException e)
        {
            return false;
        }

        return trotsDictIterator.value().size() > 0;
    }

    /**
     * Currently returns the bitmap unchanged.
     *
     * @param input
     * @param xResizeTo x resize to
     * @param yresizeTo y resize to
     */
    private Bitmap resizeBitmap(Bitmap input, double xResizeTo, double yresizeTo)
    {
        return input;
    }

    private SizeD computeRenderSize(PDFDraw pdfDraw, SizeD currentRenderSize, SizeD pageSize) throws PdfRenderPageException, PDFNetException
    {
        int xRes = (int)currentRenderSize.mWidth;
        int yRes = (int)currentRenderSize.mHeight;

        if (xRes > 0)
        {
            if (yRes > 0)
            {
                // both values set: keep them
            }
            else
            {
                yRes = (int)Math.round(xRes * (pageSize.mHeight / pageSize.mWidth));
            }
        }
        else
        {
            if (yRes > 0)
            {
                xRes = (int)Math.round(yRes * (pageSize.mWidth / pageSize.mHeight));
            }
            else
            {
                throw new PdfRenderPageException("At least one of the size values has to be set.");
            }
        }

        pdfDraw.setImageSize(xRes, yRes, false);
        return new SizeD(xRes, yRes);
    }

    /**
     * Renders a single page into a PNG file
     *
     * @param pageNumber One-based index of the page to render
     * @param dpi DPI of the rendered bitmap
     * @param drawAnnotations Whether annotations should be drawn on the bitmap
     * @param filename file name of the bitmap
     * @return currently always null, the rendered page is written to filename
     * @throws PdfPageDoesNotExistException If the page to render does not exist
     * @throws PDFNetException If error occurred in pdf net for now
     * @throws ArgumentOutOfRangeException If the page number is out of range.
     * @throws PdfRenderPageException Is thrown in case of an unexpected error occurs while rendering.
     */
    public Bitmap RenderPage(int pageNumber, double dpi, boolean drawAnnotations, String filename) throws PdfPageDoesNotExistException, PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException {
        return renderPage(pageNumber, dpi, drawAnnotations, null, filename);
    }

    /**
     * Renders a single page into a PNG file.
     *
     * @param pageNumber One-based index of the page to render
     * @param size Size of the rendered image, currently only a "fit into" is possible, that means both values have to be values greater then one or only one of them.
     * @param drawAnnotations Whether annotations should be drawn on the bitmap
     * @param filename file name of the bitmap
     * @return currently always null, the rendered page is written to filename
     * @throws PdfPageDoesNotExistException If the page to render does not exist
     * @throws PDFNetException If error occurred in pdf net for now
     * @throws ArgumentOutOfRangeException If the page number is out of range.
     * @throws PdfRenderPageException Is thrown in case of an unexpected error occurs while rendering.
     */
    public Bitmap RenderPage(int pageNumber, SizeD size, boolean drawAnnotations, String filename) throws PdfPageDoesNotExistException, PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException {
        return renderPage(pageNumber, 0, drawAnnotations, size, filename);
    }


    /**
     * Renders a single page into a PNG file. Only to be used internally
     * @param pageNumber One-based index of the page to render
     * @param dpi DPI of the rendered bitmap
     * @param drawAnnotations Whether annotations should be drawn on the bitmap
     * @param size Size of the rendered image, currently only a "fit into" is possible, that means both values have to be values greater then one or only one of them.
     * @param filename The file to render to
     * @return currently always null, the rendered page is written to filename
     * @throws PdfPageDoesNotExistException If the page to render does not exist
     * @throws PDFNetException If error occurred in pdf net for now
     * @throws ArgumentOutOfRangeException If the page number is out of range.
     * @throws PdfRenderPageException Is thrown in case of an unexpected error occurs while rendering.
     */
    private Bitmap renderPage(int pageNumber, double dpi, boolean drawAnnotations, SizeD size, String filename) throws PdfPageDoesNotExistException, PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException {
        Bitmap pageBitmap = null;
        SizeD renderSize = null;

        SIGNificantLog.d("RenderPage number: " + pageNumber);

        int numberOfPages = document.getPageCount();

        if (pageNumber > numberOfPages) {
            throw new PdfPageDoesNotExistException(pageNumber);
        }

        Page currentPage = getPage2(pageNumber);

        PDFDraw pdfDraw = new PDFDraw();

        if (size != null) {
            renderSize = computeRenderSize(pdfDraw, size, new SizeD(currentPage.getPageWidth(), currentPage.getPageHeight()));
        } else {
            pdfDraw.setDPI(dpi);
        }

        pdfDraw.setDrawAnnotations(drawAnnotations);
        pdfDraw.export(currentPage, filename, "PNG");
        pdfDraw.destroy();

        if (renderSize != null) {
            pageBitmap = resizeBitmap(pageBitmap, renderSize.mWidth, renderSize.mHeight);
        }

        return pageBitmap;
    }

    /**
     * whether a field does exist
     * @param name the name of the field to look for
     * @return true if field does exist, false if not
     * @throws ArgumentException
     * @throws PDFNetException
     */
    public boolean FieldNameExists(String name) throws ArgumentException, PDFNetException
    {
        if (TextUtils.isEmpty(name))
        {
            throw new ArgumentException("Must not be empty", "name");
        }

        return document.getField(name) != null;
    }

    /**
     * add signature fields (no approval fields) into a pdf document
     *
     * @param signatureFields Fields are specified through {@see SignatureField}
     * @throws java.io.UnsupportedEncodingException
     * @throws ArgumentNullException
     * @throws ArgumentException
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     */
    public void AddSignatureFields(SignatureField[] signatureFields) throws UnsupportedEncodingException, ArgumentNullException, ArgumentException, PDFNetException, ArgumentOutOfRangeException
    {
        for (SignatureField currentField : signatureFields)
        {
            AddSignatureField(currentField);
        }
    }

    /**
     * add signature field (no approval field) into a pdf document
     *
     * @param signatureField Fields are specified through {@see SignatureField}
     * @throws ArgumentNullException
     * @throws ArgumentException
     * @throws PDFNetException
     * @throws UnsupportedEncodingException
     * @throws ArgumentOutOfRangeException
     */
    public void AddSignatureField(SignatureField signatureField) throws ArgumentNullException, ArgumentException, PDFNetException, UnsupportedEncodingException, ArgumentOutOfRangeException
    {
        if (signatureField == null) {
            throw new ArgumentNullException("signatureField");
        }

        if (TextUtils.isEmpty(signatureField.mName))
        {
            throw new ArgumentException("Must not be empty", "signatureField.Name");
        }

        if ((signatureField.mPositionPage <= 0) || (signatureField.mPositionPage > NumberOfPages()))
        {
            throw new ArgumentException("Page " + signatureField.mPositionPage + " does not exist",
                    "signatureField.PositionPage");
        }
        if (FieldNameExists(signatureField.mName))
        {
            throw new ArgumentException("Field name " + signatureField.mName + " is already in use",
                    "signatureField.Name");
        }


        // Search for page to put field on
        Page page = document.getPage(signatureField.mPositionPage);
        // Create field
        Field field = document.fieldCreate(signatureField.mName, Field.e_signature);
        // Add additional property
        Obj fieldObj = field.getSDFObj();
        for (String property : signatureField.mPropertyNames)
        {
            String propertyValue = signatureField.getProperty(property, false);
            if(!TextUtils.isEmpty(propertyValue))
                fieldObj.putString(property, propertyValue.getBytes("UTF-8"));
            else
                fieldObj.putString(property, "");
        }

        Rect fieldCoordinates = PdfNetUtils.GetRotationRect(page, new Rect(signatureField.mPositionLowerLeft.mX, signatureField.mPositionLowerLeft.mY, signatureField.mPositionUpperRight.mX, signatureField.mPositionUpperRight.mY));
        Annot annot = Widget.create(document, fieldCoordinates, field);
        annot.setFlag(2, true);
        page.annotPushBack(annot);
    }

    /**
     * Searches over all FormFields and returns a list with all Signature Fields
     *
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     * @throws UnsupportedEncodingException
     * @returns a list with all Signature Fields of the Document
     */
    public ArrayList<ParsedSignatureField> FindAllSignatureFields() throws PDFNetException, ArgumentOutOfRangeException, UnsupportedEncodingException
    {
        ArrayList<ParsedSignatureField> parsedSignatureFields = new ArrayList<>();
        FieldIterator itr = document.getFieldIterator();

        while (itr.hasNext())
        {
            Field field = itr.next();

            if (field.getType() == Field.e_signature)
            {
                Obj fld = field.getSDFObj();
                Annot widget = new Annot(fld);
                Page page = widget.getPage();
                if (page != null)
                {
                    ParsedSignatureField currentParsedSignatureField = new ParsedSignatureField();
                    currentParsedSignatureField.mName = (field.getName() == null) ? "" : field.getName();
                    currentParsedSignatureField.mSigned = false; // will be set to true later if the signed field indicator is found
                    currentParsedSignatureField.mIsRequired = field.getFlag(Field.e_required);
                    currentParsedSignatureField.mPositionLowerLeft = new PointD();
                    currentParsedSignatureField.mPositionUpperRight = new PointD();
                    currentParsedSignatureField.mPositionPage = page.getIndex();
                    currentParsedSignatureField.mDocRefNumber = 1; // in most cases, there is none, so set it to default (1)

                    DictIterator dictItr = fld.getDictIterator();
                    Obj currentObj;
                    while (dictItr.hasNext())
                    {
                        currentObj = dictItr.key();
                        if (currentObj.isName())
                        {
                            String key = currentObj.getName();
                            Obj value = dictItr.value();
                            entryCheck:
                            {
                                if (value.isContainer())
                                {
                                    Object[] containerKey = new Object[1];
                                    decodeShiftedString(new int[]{}, "", false, containerKey);
                                    // look for a signed field indicator
                                    if (key.equals(((String) containerKey[0]).intern()))
                                    {
                                        currentParsedSignatureField.mSigned = true;
                                        // look for custom signed field information
                                        Object[] infoKey = new Object[1];
                                        decodeBlockString(new int[]{}, 14 - MotionEvent.axisFromString(""), infoKey);
                                        DictIterator valueDictItr = value.find(((String) infoKey[0]).intern());
                                        if (valueDictItr.hasNext() && valueDictItr.value().isDict())
                                        {
                                            float minVolume = AudioTrack.getMinVolume();
                                            Object[] fieldInfoKey = new Object[1];
                                            decodeBlockString(new int[]{}, 12 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), fieldInfoKey);
                                            DictIterator fieldInfoItr = valueDictItr.value().find(((String) fieldInfoKey[0]).intern());
                                            if (fieldInfoItr == null || !fieldInfoItr.hasNext())
                                            {
                                                Object[] fallbackKey = new Object[1];
                                                decodeShiftedString(new int[]{}, "", true, fallbackKey);
                                                fieldInfoItr = valueDictItr.value().find(((String) fallbackKey[0]).intern());
                                                if (fieldInfoItr == null || !fieldInfoItr.hasNext())
                                                {
                                                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                                    Object[] secondFallbackKey = new Object[1];
                                                    decodeBlockString(new int[]{}, (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 6, secondFallbackKey);
                                                    fieldInfoItr = valueDictItr.value().find(((String) secondFallbackKey[0]).intern());
                                                }
                                            }
                                            // if we found the custom info on the signed field
                                            if (fieldInfoItr != null && fieldInfoItr.hasNext() && fieldInfoItr.value().isString())
                                            {
                                                // grab the bio data
                                                currentParsedSignatureField.mBioData = fieldInfoItr.value().getAsPDFText();
                                                // see if we have additional info
                                                Object[] certificateKey = new Object[1];
                                                decodeShiftedString(new int[]{}, "", false, certificateKey);
                                                DictIterator certificateItr = valueDictItr.value().find(((String) certificateKey[0]).intern());
                                                if (certificateItr != null && certificateItr.hasNext())
                                                {
                                                    currentParsedSignatureField.mBioDataCertificateInfo = certificateItr.value().getAsPDFText();
                                                }
                                            }
                                            // add the custom name/value pairs as properties
                                            Object[] propertiesKey = new Object[1];
                                            decodeShiftedString(new int[]{}, "", false, propertiesKey);
                                            DictIterator propertiesItr = valueDictItr.value().find(((String) propertiesKey[0]).intern());
                                            if (propertiesItr.hasNext() && propertiesItr.value().isContainer())
                                            {
                                                DictIterator localNameValuePairItr = propertiesItr.value().getDictIterator();
                                                while (localNameValuePairItr.hasNext())
                                                {
                                                    if (localNameValuePairItr.value().isString())
                                                    {
                                                        // add the custom property
                                                        currentParsedSignatureField.setProperty(localNameValuePairItr.key().getName(), getObjText(localNameValuePairItr.value()));
                                                    }
                                                    localNameValuePairItr.next();
                                                }
                                            }
                                        }
                                        break entryCheck;
                                    }
                                }
                                if (value.isArray())
                                {
                                    Object[] arrayKey = new Object[1];
                                    decodeBlockString(new int[]{}, AndroidCharacter.getMirror('0') - 44, arrayKey);
                                    // if this array holds the lower left and upper right position of the field on the page
                                    if (key.equals(((String) arrayKey[0]).intern()))
                                    {
                                        // we have to undo any page rotation so all our calculations happen on a unrotated page ( so all positions are relative to left/bottom of the page )
                                        Rect unrotatedRect = PdfNetUtils.GetUnrotatedRect(page, new Rect(Math.min(value.getAt(0).getNumber(), value.getAt(2).getNumber()),
                                                Math.min(value.getAt(1).getNumber(), value.getAt(3).getNumber()),
                                                Math.max(value.getAt(0).getNumber(), value.getAt(2).getNumber()),
                                                Math.max(value.getAt(1).getNumber(), value.getAt(3).getNumber())));

                                        currentParsedSignatureField.mPositionLowerLeft = new PointD(unrotatedRect.getX1(), unrotatedRect.getY1());
                                        currentParsedSignatureField.mPositionUpperRight = new PointD(unrotatedRect.getX2(), unrotatedRect.getY2());
                                        break entryCheck;
                                    }
                                }
                                if (value.isString())
                                {
                                    // if we don't have a SignatureField's default property and no value is set yet, we assume this is a custom property
                                    if (!SignatureField.isDefaultProperty(key) && !currentParsedSignatureField.hasProperty(key))
                                    {
                                        // add the custom property with its value to our current signature field
                                        currentParsedSignatureField.setProperty(key, getObjText(value));
                                    }
                                }
                            }
                        }
                        dictItr.next();
                    }
                    parsedSignatureFields.add(currentParsedSignatureField);
                }
            }
        }
        // return the list of compiled ParsedSignatureFields
        return parsedSignatureFields;
    }

    /**
     * reads the UTF-8 text of a PDF string object
     *
     * @param value
     * @throws java.io.UnsupportedEncodingException
     * @throws PDFNetException
     */
    private String getObjText(Obj value) throws UnsupportedEncodingException, PDFNetException
    {
        return TextUtils.isEmpty(value.getAsPDFText()) ? "" : new String(value.getBuffer(), "UTF-8");
    }

    /**
     * returns true if there are any signatures present in the document
     * @throws PDFNetException
     */
    private boolean hasSignatures() throws PDFNetException
    {
        FieldIterator fieldItr = document.getFieldIterator();
        Field fld;
        Obj fldObj;

        while (fieldItr.hasNext())
        {
            fld = fieldItr.next();

            if (fld.getType() != Field.e_signature)
            {
                continue;
            }
            fldObj = fld.getSDFObj();
            Object[] valueKey = new Object[1];
            decodeShiftedString(new int[]{}, "", false, valueKey);
            DictIterator dictItr = fldObj.find(((String) valueKey[0]).intern());
            if (dictItr == null)
            {
                continue;
            }

            if (dictItr.hasNext())
            {
                // found a signature!
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens annotations of a given PdfDocument object, manipulates the document itself.
     * Use with caution!
     *
     * @param flattenAnnotations Whether an entry is erased from the document root when the document has a form.
     * @param flattenPages       Whether free text and ink annotations on every page are flattened.
     * @throws PDFNetException An error occurred in the PdfNet Library
     */
    public void Flatten(boolean flattenAnnotations, boolean flattenPages) throws PDFNetException
    {
        document.flattenAnnotations(false);
        if (flattenPages)
        {
            for (int i = 1; i <= document.getPageCount(); i++)
            {
                Page page = document.getPage(i);
                for (int j = page.getNumAnnots() - 1; j >= 0; j--)
                {
                    Annot annot = page.getAnnot(j);
                    if (annot.getType() == Annot.e_FreeText)
                    {
                        annot.flatten(page);
                    }
                    else if (annot.getType() == Annot.e_Ink)
                    {
                        annot.refreshAppearance();
                        annot.flatten(page);
                    }
                }
            }
        }

        if (flattenAnnotations && document.getAcroForm() != null)
        {
            Object[] rootKey = new Object[1];
            decodeShiftedString(new int[]{}, "", false, rootKey);
            document.getRoot().erase(((String) rootKey[0]).intern());
        }
    }

    /**
     * get the number of file attachments present in the pdf file
     *
     * @throws PDFNetException
     */
    public int NumberOfAttachments() throws PDFNetException
    {
        Object[] treeName = new Object[1];
        decodeShiftedString(new int[]{}, "", false, treeName);
        NameTree nameTree = NameTree.find(document, ((String) treeName[0]).intern());
        if (!nameTree.isValid())
        {
            return 0;
        }

        DictIterator it = nameTree.getIterator();
        int numberOfAttachments = 0;

        while (it.hasNext())
        {
            numberOfAttachments++;
            it.next();
        }

        return numberOfAttachments;
    }

    /**
     * add annotations into the pdf document
     *
     * @param annotations
     * @param workstepDocument
     */
    public void AddAnnotations(ArrayList<AnnotationConfiguration> annotations, WorkstepDocument workstepDocument) {
        try {
            for (AnnotationConfiguration currentAnnotation : annotations) {
                if (currentAnnotation != null)
                    currentAnnotation.AddAnnotationToPdf(document, workstepDocument);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.e("PdfDocument.AddAnnotations Exception: --------------> ", e);
        }
    }

    /**
     * The page index starts from 1 and ends at NumberOfPages.
     *
     * @param pageNumber
     * @param pageRotation
     * @throws PDFNetException
     * @throws PdfPageDoesNotExistException
     */
    public void RotatePage(int pageNumber, int pageRotation) throws PDFNetException, PdfPageDoesNotExistException
    {
        if ((pageNumber <= 0 || pageNumber > document.getPageCount()))
        {
            throw new PdfPageDoesNotExistException(pageNumber);
        }

        rotatePage(document, pageNumber, pageRotation);
    }

    /**
     * rotates all pages of the document
     *
     * @param rotation
     *
     * @throws PDFNetException
     */
    public void RotateAllPages(int rotation) throws PDFNetException
    {
        int numberOfPages = document.getPageCount();
        for (int page = 1; page <= numberOfPages; page++)
        {
            rotatePage(document, page, rotation);
        }
    }

    /**
     * @param pdfDoc
     * @param pageNumber The page index starts from 1 and ends at NumberOfPages
     * @param pageRotation
     * @throws PDFNetException
     */
    private void rotatePage(PDFDoc pdfDoc, int pageNumber, int pageRotation) throws PDFNetException
    {
        Page page = pdfDoc.getPage(pageNumber);
        int currentPageRotation = page.getRotation();
        int resultingRotation = combineRotation(currentPageRotation, pageRotation);
        page.setRotation(resultingRotation);
    }

    /**
     * Get this object's document.
     *
     * @return The document.
     */
    public PDFDoc GetDocument()
    {
        return document;
    }

    /**
     * returns the resulting new rotation dependent on the current page rotation. If the resulting rotation is 360, the return value will be changed to 0
     *
     * @param currentPageRotation
     * @param pageRotation
     */
    private int combineRotation(int currentPageRotation, int pageRotation)
    {
        int degree = 0;
        switch (currentPageRotation) {
            case Page.e_0:
                degree = 0;
                break;
            case Page.e_90:
                degree = 90;
                break;
            case Page.e_180:
                degree = 180;
                break;
            case Page.e_270:
                degree = 270;
                break;
        }
        int resultingDegrees = degree + pageRotation;
        switch (resultingDegrees)
        {
            case 0: return Page.e_0;
            case 90: return Page.e_90;
            case 180: return Page.e_180;
            case 270: return Page.e_270;
            case 360: return Page.e_0;
            case 450: return Page.e_90;
            case 540: return Page.e_180;
            default: return Page.e_0;
        }
    }

    /**
     * Appends a new page with the media box, crop box and rotation of the given page. Nothing happens if the page number is negative or higher than the number of pages.
     * Exceptions thrown by the PdfNetLibrary will be quietly discarded.
     *
     * @param pageNumber The number of the page whose boxes and rotation are used
     */
    public void AddNewPage(int pageNumber) {
        if (pageNumber < 0)
            return;
        if (pageNumber > NumberOfPages())
            return;

        try {
            Page page = getPage2(pageNumber);
            Page newPage = document.pageCreate();
            newPage.setMediaBox(page.getMediaBox());
            newPage.setCropBox(page.getCropBox());
            newPage.setRotation(page.getRotation());
            document.pagePushBack(newPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * append a pdf document to this pdf document
     *
     * @param contentToAppend
     *            the PdfDocument to append
     */
    public void AppendPdfDocument(PdfDocument contentToAppend) {
        if (contentToAppend == null)
        {
            return;
        }
        try
        {
            int pagesCount = contentToAppend.NumberOfPages();
            Page[] pages = new Page[pagesCount];

            // page numbers are one-based
            for (int pageToGetIndex = 0; pageToGetIndex  < pagesCount; pageToGetIndex++)
                pages[pageToGetIndex] = contentToAppend.getPage2(pageToGetIndex + 1);

            Page[] appendedPages = document.importPages(pages);

            for (int pagesWhichWillBeAppended = 0; pagesWhichWillBeAppended < appendedPages.length; pagesWhichWillBeAppended++)
            {
                document.pagePushBack(appendedPages[pagesWhichWillBeAppended]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends a bitmap as content to the PDF document, which will be drawn over the whole page dimensions.
     *
     * Exceptions thrown by the PDF Net Library will be logged.
     *
     * @param image Bitmap that will be drawn over the whole page dimensions.
     * @throws ArgumentNullException If bitmap image is null.
     */
    public void AppendBitmap(Bitmap image) throws ArgumentNullException {
        if (image == null) {
            throw new ArgumentNullException("image");
        }

        ElementWriter writer = null;
        Page newPage = null;
        ElementBuilder builder = null;
        try {
            // Start page with the same crop box and rotation like the last one
            Page lastPage = document.getPage(NumberOfPages());
            newPage = document.pageCreate(lastPage.getCropBox());
            newPage.setRotation(lastPage.getRotation());
            float imageWidthInPoints = image.getWidth();
            float imageHeightInPoints = image.getHeight();
            float scale;

            // Convert to points
            imageWidthInPoints = MetricConversion.PixelsToPoints(imageWidthInPoints, 96);
            imageHeightInPoints = MetricConversion.PixelsToPoints(imageHeightInPoints, 96);

            float pageWidth = (float) newPage.getPageWidth();
            float pageHeight = (float) newPage.getPageHeight();

            // Check if we need to scale
            if (pageWidth < imageWidthInPoints ||
                    pageHeight < imageHeightInPoints) {
                // Calculate scale
                scale = Math.min(pageWidth / imageWidthInPoints,
                        pageHeight / imageHeightInPoints);
                imageWidthInPoints = imageWidthInPoints * scale;
                imageHeightInPoints = imageHeightInPoints * scale;
            }

            Matrix2D ctm = new Matrix2D(imageWidthInPoints,
                    0,
                    0,
                    imageHeightInPoints,
                    0,
                    pageHeight - imageHeightInPoints);

            Image pdfImage;

            builder = new ElementBuilder();

            writer = new ElementWriter();
            writer.begin(newPage);

            // Convert picture to pdfImage
            File jpegFile = AbsoluteFile.getAbsoluteInternalAppDirPath2TempFile("append_pic.jpg");
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(jpegFile);
                image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                GeneralUtils.closeQuietly(fos);
            }

            pdfImage = Image.create(document, jpegFile.getAbsolutePath());
            if (jpegFile.exists())
                jpegFile.delete();

            Element element = builder.createImage(pdfImage, ctm);
            writer.writePlacedElement(element);
            writer.end();
            document.pagePushBack(newPage);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Bitmaps.dumpBitmap(image);

            try {
                if (null != builder) {
                    builder.destroy();
                }

                if (null != writer) {
                    writer.destroy();
                }
            } catch (Exception e) {
                // errors while cleaning up are ignored
            }
        }
    }

    /**
     * adds an attachment to the pdf file
     *
     * @param filename
     *            the filename (INCLUDING the extension)
     * @param description
     *            a description text
     * @param content
     *            the raw byte content
     */
    public void AddAttachment(String filename, String description, byte[] content) throws IOException, PDFNetException {
        try {
            AttachmentWriter.addAttachment(document, filename, content, description);
        } catch (ArgumentNullException e) {
            // Missing arguments are only printed; a failure while adding the attachment is passed on.
            e.printStackTrace();
        }
    }

    /**
     * to get a list of information objects containing all file attachments to extract them from the PDF document
     *
     * @return list of information objects
     */
    public ArrayList<PdfAttachmentInformation> ExtractAttachments() {
        try {
            return AttachmentWriter.getAttachmentInformation(document);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<AnnotationInformation> extractFreehandAndTextAnnotations() throws PDFNetException, ArgumentOutOfRangeException
    {
        ArrayList<AnnotationInformation> extractedAnnotations = new ArrayList<AnnotationInformation>();
        PageIterator pageIterator = getPageIterator();
        if (pageIterator != null)
        {
            while (pageIterator.hasNext())
            {
                Page currentPage = pageIterator.next();
                int numAnnotations = currentPage.getNumAnnots();
                for (int i = 0; i < numAnnotations; i++)
                {
                    Annot currentAnnotation = currentPage.getAnnot(i);
                    if (currentAnnotation.isValid() && (currentAnnotation.getType() == Annot.e_Ink ||
                            currentAnnotation.getType() == Annot.e_FreeText))
                    {
                        Rect unrotatedRect = currentAnnotation.getRect();
                        unrotatedRect.normalize();
                        unrotatedRect = PdfNetUtils.GetUnrotatedRect(currentPage, unrotatedRect);

                        AnnotationInformation annotationToAdd = null;

                        if (currentAnnotation.getType() == Annot.e_FreeText)
                        {
                            // First look for additional annotation data within the annotation's dictionary
                            String annotationData = null;
                            {
                                DictIterator additionalInfoDictIte = currentAnnotation.getSDFObj().find("");
                                if (additionalInfoDictIte != null && additionalInfoDictIte.hasNext())
                                {
                                    annotationData = additionalInfoDictIte.value().getAsPDFText();
                                }
                            }

                            Annot annot = new FreeText(currentAnnotation);
                            annotationToAdd = new TypewriterAnnotationInformation(currentPage.getIndex(),
                                    unrotatedRect,
                                    annot.getContents(),
                                    annotationData);
                        }
                        else if (currentAnnotation.getType() == Annot.e_Ink)
                        {
                            annotationToAdd = new FreehandAnnotationInformation(currentPage.getIndex(), unrotatedRect);
                        }

                        // we want to extract only annotations, we support! this means all widget annotations will be ignored
                        extractedAnnotations.add(annotationToAdd);
                    }
                }
            }
        }
        return extractedAnnotations;
    }

    /**
     * return the number of specific annotations in the pdf file
     *
     * @param annotationType
     *
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     */
    public int GetNumberOfSpecificAnnotationsInPdf(int annotationType) throws PDFNetException, ArgumentOutOfRangeException
    {
        int numberOfFreehandAnnotations = 0;
        PageIterator pageIterator = getPageIterator();

        if (pageIterator != null)
        {
            while (pageIterator.hasNext())
            {
                Page currentPage = pageIterator.next();
                int numAnnotations = currentPage.getNumAnnots();
                for (int i = 0; i < numAnnotations; i++)
                {
                    Annot currentAnnotation = currentPage.getAnnot(i);
                    if (currentAnnotation.isValid() && currentAnnotation.getType() == annotationType)
                    {
                        numberOfFreehandAnnotations++;
                    }
                }
            }
        }
        return numberOfFreehandAnnotations;
    }

    /**
     * Get the number of pages of current document.
     *
     * @return Number of pages in the document
     */
    public int NumberOfPages()
    {
        int numberOfPages = 0;

        try
        {
            numberOfPages = document.getPageCount();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }

        return numberOfPages;
    }

    /**
     * return the number of rotated pages
     *
     * @throws PDFNetException
     * @throws ArgumentOutOfRangeException
     */
    public int GetNumberOfRotatedPagesInPdf() throws PDFNetException, ArgumentOutOfRangeException
    {
        int numberOfRotatedPages = 0;
        PageIterator pageIterator = getPageIterator();

        if (pageIterator != null)
        {
            while (pageIterator.hasNext())
            {
                int pageRotation;
                pageRotation = pageIterator.next().getRotation();
                if (pageRotation != Page.e_0)
                {
                    numberOfRotatedPages++;
                }
            }
        }

        return numberOfRotatedPages;
    }

    /**
     * Gets the text of the document.
     *
     * @return Text of the pdf document.
     *
     * @throws ArgumentOutOfRangeException If the page number is out of range.
     * @throws PDFNetException If a PDFNet related error occurred.
     * @throws PdfPageDoesNotExistException Thrown if page does not exist
     */
    public String GetText() throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        StringBuilder builder = new StringBuilder();
        int numberOfPages = NumberOfPages();
        for (int pageId = 1; pageId <= numberOfPages; pageId++) {
            builder.append(getPageText(pageId));
        }

        return builder.toString();
    }

    private String getPageText(int pageNumber) throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        Page page = getPage2(pageNumber);

        ElementReader reader = new ElementReader();

        reader.begin(page);
        String text;
        try {
            text = extractText(reader);
        } finally {
            reader.end();
        }
        return text;
    }

    /**
     * return the page size information of all pages in the document
     *
     * @return list of page information
     */
    public ArrayList<PdfPageInformation> GetPageSizes() throws PDFNetException
    {
        ArrayList<PdfPageInformation> pageSizes = new ArrayList<PdfPageInformation>();

        PageIterator pageIter = document.getPageIterator();

        while (pageIter.hasNext())
        {
            Page currentPage = pageIter.next();
            PdfPageInformation pageInformation = getPageInformation(currentPage);
            pageSizes.add(pageInformation);
        }
        return pageSizes;
    }

    /**
     * return the page size information of a page (pageNumber).
     *
     * @param pageNumber
     * @return page information about a page
     * @throws PDFNetException If PDFNet error happened
     * @throws ArgumentOutOfRangeException If the page number is out of range.
     * @throws PdfPageDoesNotExistException If the page number does not exist.
     */
    public PdfPageInformation GetPageSize(int pageNumber) throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException {
        Page page = getPage2(pageNumber);

        return getPageInformation(page);
    }

    /**
     * returns the <b>actual</b> page information of a <b>page</b>
     *
     * @param page
     * @return page information with <b>actual</b> dimensions of the page
     * @throws PDFNetException
     */
    private PdfPageInformation getPageInformation(Page page) throws PDFNetException
    {
        int rotationDegrees = 0;
        int pageRotation = page.getRotation();
        switch (pageRotation) {
            case Page.e_0:
                break;
            case Page.e_90:
                rotationDegrees = 90;
                break;
            case Page.e_180:
                rotationDegrees = 180;
                break;
            case Page.e_270:
                rotationDegrees = 270;
                break;
        }

        Rect currentBox = null;
        if (page.getCropBox() != null)
        {
            currentBox = page.getCropBox();
        }
        else
        {
            currentBox = page.getMediaBox();
        }

        PdfPageInformation pageSize = new PdfPageInformation();
        pageSize.mPageRotationInDegrees = rotationDegrees;
        pageSize.mPageSizeInPoints = new SizeD(page.getPageWidth(), page.getPageHeight());
        pageSize.mCropBoxSizeInPoints = new SizeD(Math.abs(currentBox.getX2() - currentBox.getX1()), Math.abs(currentBox.getY2() - currentBox.getY1()));

        return pageSize;
    }

    /**
     * Can be used to get the pdf/a conformance of the pdf file.
     *
     * @param tempDir
     * @param tryPdfAOne
     * @return true is the pdf file is pdf/a conform, false otherwise
     * @throws PDFNetException
     *             c.f. docs of
     *             {@link com.pdftron.pdf.pdfa.PDFACompliance}
     *             constructor
     */
    public static boolean IsPdfAConformant(String tempDir, boolean tryPdfAOne) throws PDFNetException
    {
        PDFACompliance validatorCompliance;
        validatorCompliance = new PDFACompliance(false, tempDir, null, tryPdfAOne ? 1 : 2, null, 10, false);
        return validatorCompliance.getErrorCount() == 0;
    }

    public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> searchPatterns, ArrayList<Exception> occurredExceptions)
    {
        FieldParser parser = new FieldParser(document);
        return parser.ParseDocument(searchPatterns);
    }

    public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> searchPatterns)
    {
        return ParseDocument(searchPatterns, null);
    }

    public void RemoveFields(FieldInformationCollection fieldsToRemove)
    {
        FieldParser parser = new FieldParser(document);
        parser.RemoveFields(fieldsToRemove);
    }




    //region Helpers
    private static String extractText(ElementReader reader) throws PDFNetException {
        StringBuilder builder = new StringBuilder();
        while (true) {
            Element element = reader.next();
            if (element == null) {
                break;
            }

            switch (element.getType()) {
                case Element.e_text_new_line:
                    builder.append(System.getProperty("line.separator"));
                    break;
                case Element.e_text:
                    builder.append(element.getTextString());
                    break;
                case Element.e_form:
                    reader.formBegin();
                    builder.append(extractText(reader));
                    reader.end();
                    break;
            }
        }

        return builder.toString();
    }

    /**
     * checks a permission of the document's security handler
     *
     * @return whether the security handler grants the checked permission
     */
    private boolean canModify()
    {
        return document.getSecurityHandler().getPermission(8);
    }

    public enum PdfSaveMode {
        /**
         * Causes saving the document linearized.
         */
        Linearized,

        /**
         * Causes saving the document incrementally.
         */
        Incremental,

        /**
         * Tries to auto detect the proper way of saving, currently by using the signatures of the
         * document. If a document has signatures, it's saved in incremental mode, otherwise the save
         * mode "linearized" is used.
         */
        AutoDetect
    }
    //endregion

    public PdfFormsParserResult GetFormFields()
    {
        PdfFormsParserResult parserResult = new PdfFormsParserResult();

        try {
            parserResult.mPdfForms = PdfFormsParser.ParsePdfDocument(document);
        } catch (ApplicationException | PDFNetException e) {
            e.printStackTrace();
        }

        return parserResult;
    }

    public void SetFormFields(ArrayList<PdfFormFieldValue> fieldsToFill, boolean throwOnFieldError) throws Exception
    {
        SetFormFields(fieldsToFill, throwOnFieldError, false);
    }

    public void SetFormFields(ArrayList<PdfFormFieldValue> fieldsToFill, boolean throwOnFieldError, boolean throwOnRefreshError) throws Exception
    {
        for (PdfFormFieldValue currentField : fieldsToFill)
        {
            try
            {
                PdfFormsFiller.FillPdfDocumentForm(document, currentField);
            }
            catch (Exception e)
            {
                if(throwOnFieldError)
                    throw e;
                else
                    SIGNificantLog.w("The following exception was thrown while trying to fill form field " + currentField.mKey + ": ", e);
            }
        }

        try
        {
            document.refreshFieldAppearances();
        }
        catch (Exception e)
        {
            if(throwOnRefreshError)
                throw e;
            else
                SIGNificantLog.w("The following exception was thrown while trying to refresh the appearance of form fields: ", e);
        }
    }

    /**
     * Open a {@link PDFDoc} from the given byte[].
     *
     * @param pdfDocumentRawBytes {@link byte[]} with the document
     * @param password The password.
     * @throws com.evberel.pdf.exceptions.ArgumentNullException Thrown if document raw bytes is
     *                                                     null or empty
     * @throws com.pdftron.common.PDFNetException               Error from pdf net library
     */
    private static PDFDoc openDocument(byte[] pdfDocumentRawBytes, String password) throws Exception
    {
        if ((pdfDocumentRawBytes != null) && (pdfDocumentRawBytes.length > 0))
        {
            PDFDoc document = new PDFDoc(pdfDocumentRawBytes);
            try
            {
                applyPassword(document, password);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
            return document;
        }
        throw new ArgumentNullException("pdfDocumentRawBytes", "must not be null or empty");
    }


    /**
     * Gets the PageIterator starting from first page.
     *
     * @return The {@link com.pdftron.pdf.PageIterator} starting from first page, or null if there is no document or it could not be read.
     */
    public PageIterator getPageIterator()
    {
        if (document == null) {
            return null;
        }
        try {
            return document.getPageIterator();
        } catch (PDFNetException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes a string from the encoded character table.
     *
     * @param spec offset, length, delta and rotation of the encoded characters
     * @param bitFlags low bits of the encoded characters, one byte each
     * @param reverse whether the characters are reversed
     * @param result receives the decoded string at index 0
     */
    private static void decodeShiftedString(int[] spec, String bitFlags, boolean reverse, Object[] result) {
        try {
            byte[] flags = bitFlags != null ? bitFlags.getBytes("ISO-8859-1") : null;
            String decoded;
            synchronized (CharDecoderState.lock) {
                int offset = spec[0];
                int length = spec[1];
                int delta = spec[2];
                int rotation = spec[3];
                char[] table = PdfDocument.encodedChars;
                char[] chars = new char[length];
                System.arraycopy(table, offset, chars, 0, length);
                if (flags != null) {
                    char[] unpacked = new char[length];
                    CharDecoderState.position = 0;
                    char previous = '\0';
                    while (true) {
                        int index = CharDecoderState.position;
                        if (index >= length) {
                            break;
                        }
                        if (flags[index] == 1) {
                            unpacked[index] = (char) ((chars[index] << 1) + 1 - previous);
                        } else {
                            unpacked[index] = (char) ((chars[index] << 1) - previous);
                        }
                        previous = unpacked[index];
                        index++;
                        CharDecoderState.position = index;
                    }
                    chars = unpacked;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int rest = length - rotation;
                    System.arraycopy(copy, 0, chars, rest, rotation);
                    System.arraycopy(copy, rotation, chars, 0, rest);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    CharDecoderState.position = 0;
                    while (true) {
                        int index = CharDecoderState.position;
                        if (index >= length) {
                            break;
                        }
                        reversed[index] = chars[length - index - 1];
                        index++;
                        CharDecoderState.position = index;
                    }
                    chars = reversed;
                }
                if (delta > 0) {
                    CharDecoderState.position = 0;
                    while (true) {
                        int index = CharDecoderState.position;
                        if (index >= length) {
                            break;
                        }
                        chars[index] -= spec[2];
                        index++;
                        CharDecoderState.position = index;
                    }
                }
                decoded = new String(chars);
            }
            result[0] = decoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes a string from 64 bit blocks with the block cipher key.
     *
     * @param blocks encoded blocks, two ints per block
     * @param length length of the decoded string
     * @param result receives the decoded string at index 0
     */
    private static void decodeBlockString(int[] blocks, int length, Object[] result) {
        String decoded;
        synchronized (StylusStateManager.lock) {
            char[] halves = new char[4];
            char[] chars = new char[blocks.length << 1];
            int[] key = (int[]) cipherKey.clone();
            StylusStateManager.position = 0;
            while (true) {
                int index = StylusStateManager.position;
                if (index >= blocks.length) {
                    break;
                }
                halves[0] = (char) (blocks[index] >> 16);
                halves[1] = (char) blocks[index];
                halves[2] = (char) (blocks[index + 1] >> 16);
                index++;
                halves[3] = (char) blocks[index];
                StylusStateManager.left = (halves[0] << 16) + halves[1];
                StylusStateManager.right = (halves[2] << 16) + halves[3];
                StylusStateManager.rotateKey(key);
                for (int round = 0; round < 16; round++) {
                    StylusStateManager.right = StylusStateManager.roundFunction(StylusStateManager.left ^= key[round]) ^ StylusStateManager.right;
                    int swap = StylusStateManager.left;
                    StylusStateManager.left = StylusStateManager.right;
                    StylusStateManager.right = swap;
                }
                int swap = StylusStateManager.left;
                StylusStateManager.left = StylusStateManager.right;
                StylusStateManager.right = swap;
                StylusStateManager.right = swap ^ key[16];
                StylusStateManager.left ^= key[17];
                int left = StylusStateManager.left;
                halves[0] = (char) (left >>> 16);
                halves[1] = (char) left;
                int right = StylusStateManager.right;
                halves[2] = (char) (right >>> 16);
                halves[3] = (char) right;
                StylusStateManager.rotateKey(key);
                int position = StylusStateManager.position;
                chars[position << 1] = halves[0];
                chars[(position << 1) + 1] = halves[1];
                chars[(position << 1) + 2] = halves[2];
                chars[(position << 1) + 3] = halves[3];
                StylusStateManager.position = position + 2;
            }
            decoded = new String(chars, 0, length);
        }
        result[0] = decoded;
    }

    /**
     * Currently does nothing before saving.
     */
    private void touchState() {
    }

    /**
     * Currently does nothing.
     *
     * @param fieldName name of the field
     */
    public void RemoveField(String fieldName) {
    }

    /**
     * Currently does nothing.
     *
     * @param signatureField the signature field
     */
    public void UpdateSignatureField(SignatureField signatureField) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
