/*
 * Builds a PDF FreeText annotation of the TextTypeWriter kind from a stored rectangle, text,
 * alignment, font, name and date, and appends it to a page of a PDFNet document. The constructor
 * and setters fill the fields, and AddAnnotationToPdf reads them once it is called. It creates the
 * annotation, draws wrapped text into an appearance stream through an ElementWriter and
 * ElementBuilder, and fills the DS, RC and NM entries. It then attaches the stream and pushes the
 * annotation onto the page. writeTextLine and translateForRotation place each wrapped line
 * according to the page rotation, and mPageNumber comes from AnnotationConfiguration.
 */
package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.obfuscation.strings.DecryptState;
import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.ColorSpace;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Font;
import com.pdftron.pdf.GState;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.FreeText;
import com.pdftron.sdf.Obj;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.TypewriterAnnotationMissingFontException;
import com.evberel.signature.WorkstepDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class TypewriterAnnotationConfiguration extends AnnotationConfiguration {

    /**
     * Constants read only by decryptString; shortStrings is consulted only when byteStrings is
     * null.
     */
    private static int stringKeyOffset = -1517751196;
    private static short[] shortStrings;
    private static int stringKeyBase = -1442041989;
    private static byte[] byteStrings = {2, 0, -46, 45, 47, -35, -54, 53, -6, 0, 0};
    private static int seedOffset = 117;

    /**
     * Unnormalized page rectangle; AddAnnotationToPdf works on a normalized copy, so the stored
     * value is left as given.
     */
    private Rect position;
    private String text;
    private Layout.Alignment textAlign;
    private TypewriterAnnotationFont textFont;
    private String name;
    private Date date;

    public TypewriterAnnotationConfiguration(Rect position, String text, Layout.Alignment textAlign, TypewriterAnnotationFont font, String name, Date date) {
        super();
        this.position = position;
        this.text = text;
        this.textAlign = textAlign;
        this.textFont = font;
        this.name = name;
        this.date = date;
    }   

    public Rect getPosition() {

    	
            return position;
       
    }

    public void setPosition(Rect position) {
        this.position = position;
    }

    /**
     * If PDFNet refuses to build the Rect, the stack trace is printed and the previous position
     * stays in place.
     */
    public void setPosition(double x1, double y1, double x2, double y2) {
		try {
			this.position = new Rect(x1, y1, x2,y2);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}

    }
    
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {

    	
            return this.text;
       
    }

    public void setTextAlign(Layout.Alignment textAlign) {
        this.textAlign = textAlign;
    }

    public Layout.Alignment getTextAlign() {

    	
            return textAlign;
       
    }

    public void setTextFont(TypewriterAnnotationFont textFont) {
        this.textFont = textFont;

    }

    public TypewriterAnnotationFont getTextFont() {

    	
            return textFont;
       
    }


    public String getName() {

    	
            return this.name;
       
    }

    public void setName(String name) {
        this.name = name;

    }

    @Override
    public void AddAnnotationToPdf(PDFDoc pdf, WorkstepDocument document)
            throws PDFNetException, PdfPageDoesNotExistException, TypewriterAnnotationMissingFontException, ArgumentOutOfRangeException {

        // A null document is ignored silently, while a missing page or font raises an exception.
        if (pdf == null) {
            return;
        }
		
        Page page = pdf.getPage(mPageNumber);
        if (page == null) {
            throw new PdfPageDoesNotExistException(mPageNumber);
        }

        if (textFont == null) {
            throw new TypewriterAnnotationMissingFontException();
        }
		
		// Copying the rectangle keeps normalize() from changing the stored position.
		Rect annotRect = new Rect(this.position.getX1(), this.position.getY1(), this.position.getX2(), this.position.getY2());
		annotRect.normalize();
		// The wrap width is taken before rotation, so it measures along the text direction of the
		// unrotated rectangle.
		double width = annotRect.getWidth();
		try {
			// If the rotation helper throws, the normalized but unrotated rectangle is used.
			annotRect = PdfNetUtils.GetRotationRect(page, annotRect);
		} catch (ArgumentOutOfRangeException e1) {
			
			e1.printStackTrace();
		}
		annotRect.getHeight();
		
		FreeText freeTextAnnot = FreeText.create(pdf, annotRect);
		ElementWriter writerBody = new ElementWriter();
		ElementBuilder builderBody = new ElementBuilder();

		// The writer must be begun before any element is written and ended only after
		// createTextEnd.
		writerBody.begin(pdf); // begin writing the appearance stream
		builderBody.reset(); // reset the ElementBuilder

		// begin Text		
		Font font = textFont.toTrueCIDFont(pdf);				
		// The font size given here governs every later text run and the leading.
		Element elementBody = builderBody.createTextBegin(font, textFont.getFontSize());				

		// text color
		ColorPt indentColor = textFont.getColorPt();

		// offset of the first baseline from the top, taken from the font ascent
		double fontDescent = Math.abs(font.getAscent()) / 1000 * textFont.getFontSize();
		
		Matrix2D rotMatrix = new Matrix2D(1,0,0,1,1,1);
		
		int rotFactor = page.getRotation();
		// The baseline origin is put in the corner that is the visual top-left for each rotation;
		// at 0 degrees that is x1 with y2 minus the ascent offset, and any other rotation value
		// throws.
		switch(rotFactor) {
		case Page.e_0:
			rotMatrix.translate(annotRect.getX1(), annotRect.getY2() - fontDescent);
			break;
		case Page.e_90:
			rotMatrix.translate(annotRect.getX1() + fontDescent, annotRect.getY1());
			break;
		case Page.e_180:
			rotMatrix.translate(annotRect.getX2(), annotRect.getY1() + fontDescent);
			break;
		case Page.e_270:
			rotMatrix.translate(annotRect.getX2() - fontDescent, annotRect.getY2());
			break;
		default:
			throw new ArgumentOutOfRangeException();
		}
		elementBody.setTextMatrix(PdfNetUtils.updateRotationMatrix(page,rotMatrix));

		// set leading and fill color
		GState elementBodyGraphicState = elementBody.getGState();
		// One unit more than the font size, so 12 pt gives a leading of 13; writeTextLine also
		// shifts each row by rowCounter times this value.
		float leading = (float) (textFont.getFontSize() + 1);
		elementBodyGraphicState.setLeading(leading);

		elementBodyGraphicState.setFillColorSpace(ColorSpace.createDeviceRGB());
		elementBodyGraphicState.setFillColor(indentColor);
		writerBody.writeElement(elementBody);

		// With empty or null text, only the text begin and end elements are written.
		if (!TextUtils.isEmpty(text)) {
			// Splitting on \r\n or \n makes Windows and Unix line breaks both start a new row.
			String[] lines = text.split("\\r?\\n");
			int rowCounter = 0;
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) { // we don't want a new line for the first line. A
								// Text has already started
					writerBody.writeElement(builderBody.createTextNewLine()); // new
																				// line
					rowCounter++;
				}
				// parse text (a real processor should take all matching
				// whitespace)
				String[] words = lines[i].split(" ");
				// Holds the words that already fit on the current row.
				String newLine = "";
				for (int w = 0; w < words.length; w++) {
					String currWord = words[w];

					// The candidate row is the current row plus a space and the next word, and it
					// is measured as a whole.
					String currWordForMeasurement = newLine ;
					if (w!=0 && newLine.length() > 0) {
						currWordForMeasurement += " ";
					}
					currWordForMeasurement += currWord;
					Element chunk = builderBody.createUnicodeTextRun(currWordForMeasurement);
					boolean lastWord = w == words.length - 1;
					// When the candidate reaches the width, the current row is written and a new
					// row starts; otherwise the word is kept, and on the last word the row is
					// written.
					if (chunk.getTextLength() >= width) {
						// if current word was the first work check if it's just to long
						if(currWord != null && currWord.equals(currWordForMeasurement)) {
							// we have an overbound word, lets check char by char
							String currentString = "";
							// This runs only when the word alone is too wide. It finds the first
							// prefix that reaches the width and keeps the characters before it.
							// Example: if "abcd" first exceeds the width, then newLine is "abc"
							// and words[w] becomes "d..." for the next pass.
							for(int c=0;c<currWord.length();c++) {
								currentString = currentString + currWord.charAt(c);
								chunk = builderBody.createTextRun(currentString);
								if(chunk.getTextLength() >= width) {
									// This forces at least one character onto the row, so a word
									// whose first letter is already too wide still makes progress.
									if(c==0) {
										c++;
									}
									newLine = currWord.substring(0,c);
									words[w] = currWord.substring(c);
									
									break;
								}
							}
						}
						// The row built so far (or the split prefix) is written, and rowCounter
						// then moves to the next row.
						writeTextLine(page,builderBody, writerBody, newLine,width, rowCounter, leading);							
						writerBody.writeElement(builderBody.createTextNewLine());
						rowCounter++;
						if(!TextUtils.isEmpty(currWord)) {
							if (!TextUtils.isEmpty(newLine)) {
								// Stepping w back makes the same word, or its remaining part, be
								// measured again on the new row.
								w--; // redo this word (or the rest of it) on the next line
							}
							
						}else {
							w--; // redo this to capture the empty word and go on
						}
							
						newLine = "";
					} else if(lastWord) {
						// last word, write the line
						newLine  = currWordForMeasurement;
						// The last word of a source line is written here, since no further word
						// will trigger a write.
						writeTextLine(page,builderBody, writerBody, newLine,width, rowCounter, leading);
						newLine = "";
					} else {
						newLine  = currWordForMeasurement;
						
					}
				}

				
			}

		}

		// The text elements must be flushed before the finished stream is returned by end().
		writerBody.flush();


		// RC gets an XHTML body whose style repeats the DS font values; DS is a plain style string
		// such as "font: X; font-size: 12pt; ...".
		String xmlDSString = "<?xml version=\"1.0\"?><body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:APIVersion=\"Acrobat:9.5.3\" xfa:spec=\"2.0.2\"  style=\"font-family:";		
		StringBuilder DS = new StringBuilder();
		DS.append("font: ");
		DS.append(textFont.getFontFamilyName());
		xmlDSString += textFont.getFontFamilyName();
		DS.append("; font-size: ");
		xmlDSString += "; font-size: ";
		DS.append(String.valueOf(textFont.getFontSize()));
		xmlDSString += String.valueOf(textFont.getFontSize());
		DS.append("pt; font-weight: ");
		xmlDSString += "pt; font-weight: ";
		DS.append(textFont.isFontStyleBold() ? "bold" : "normal");
		xmlDSString += textFont.isFontStyleBold() ? "bold" : "normal";
		DS.append("; font-style: ");
		xmlDSString += "; font-style: ";
		DS.append(textFont.isFontStyleItalic() ? "italic" : "normal");
		xmlDSString += textFont.isFontStyleItalic() ? "italic" : "normal";
		DS.append("; text-align: ");
		// Only DS receives text-align. Center and opposite alignment map to Center and Right, and
		// every other value maps to Left.
		switch (textAlign) {
			case ALIGN_CENTER:
				DS.append("Center");
				break;
			case ALIGN_OPPOSITE:
				DS.append("Right");
				break;
			default:
				DS.append("Left");
				break;
		}


		// color info for the DS and RC strings
		String redHex = Integer.toHexString(Color.red(textFont.getTextColor()));
		// Pads to two hex digits: "a" becomes ("00a").substring(1) = "0a", and "ff" becomes
		// ("00ff").substring(2) = "ff".
		redHex = ("00" + redHex).substring(redHex.length());
		String greenHex = Integer.toHexString(Color.green(textFont.getTextColor()));
		greenHex = ("00" + greenHex).substring(greenHex.length());
		String blueHex = Integer.toHexString(Color.blue(textFont.getTextColor()));
		blueHex = ("00" + blueHex).substring(blueHex.length());
		DS.append("; color:#").append(redHex).append(greenHex).append(blueHex);
		xmlDSString += "; color:#";
		xmlDSString += redHex;
		xmlDSString += greenHex;
		xmlDSString += blueHex;
		xmlDSString += "; font-stretch:normal\"";

		//end the text
		xmlDSString += "><p>";
		// The text is HTML-encoded so that characters like < or & do not break the XHTML.
		xmlDSString += TextUtils.isEmpty(this.text) ? "" : TextUtils.htmlEncode(this.text);
		xmlDSString += "</p></body>";
		String dsString = DS.toString();

		Obj annotObj = freeTextAnnot.getSDFObj();
		long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
		Object[] firstKey = new Object[1];
		// The dictionary key is produced at runtime by decryptString from platform calls and
		// constants, then interned before use.
		decryptString((short) View.combineMeasuredStates(0, 0), 1517751196 - Drawable.resolveOpacity(0, 0),
				(byte) ((android.os.Process.myPid() >> 22) - 9), 1442042073 - TextUtils.getCapsMode("", 0, 0),
				-113 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1), firstKey);
		annotObj.putName(((String) firstKey[0]).intern(), "TextTypeWriter");
		annotObj.putString("DS", dsString);
		annotObj.putString("RC", xmlDSString);
		annotObj.putString("NM", TextUtils.isEmpty(name) ? "" : name);
		// The DA entry is erased, so the annotation carries its styling only through DS, RC and
		// the appearance stream.
		annotObj.erase("DA");

		
		// end Text
		writerBody.writeElement(builderBody.createTextEnd());

		freeTextAnnot.setContents(this.text);
		// The border is solid with zero width, so no frame is drawn around the text.
		freeTextAnnot.setBorderStyle(new Annot.BorderStyle(Annot.BorderStyle.e_solid, 0, 0, 0));
		freeTextAnnot.setIntentName(com.pdftron.pdf.annots.FreeText.e_FreeTextTypeWriter);

		// end() returns the stream object, and its dictionary is filled in below before being set
		// as the appearance.
		Obj apObjE = writerBody.end(); // save changes to the appearance stream

		// The form's BBox equals the annotation rectangle, which is the rotated rectangle used to
		// create it.
		Rect apBBox = freeTextAnnot.getRect();
		
		long elapsedNanos = SystemClock.elapsedRealtimeNanos();
		Object[] secondKey = new Object[1];
		// Like the first key, this key and the next are built by decryptString and interned before
		// they name Form and XObject entries.
		decryptString((short) (android.os.Process.myPid() >> 22), 1517751198 - ImageFormat.getBitsPerPixel(0),
				(byte) ((ViewConfiguration.getJumpTapTimeout() >> 16) - 40),
				1442042073 - (elapsedNanos < 0L ? -1 : elapsedNanos == 0L ? 0 : 1),
				(android.os.Process.myPid() >> 22) - 110, secondKey);
		apObjE.putName(((String) secondKey[0]).intern(), "Form");
		apObjE.putNumber("FormType", 1);
		long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
		long threadTime = SystemClock.currentThreadTimeMillis();
		Object[] thirdKey = new Object[1];
		decryptString((short) (TextUtils.indexOf("", '0') + 1), Color.red(0) + 1517751196,
				(byte) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) - 9),
				1442042074 - (zoomTimeout < 0L ? -1 : zoomTimeout == 0L ? 0 : 1),
				-112 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1), thirdKey);
		apObjE.putName(((String) thirdKey[0]).intern(), "XObject");
		apObjE.putRect("BBox", apBBox.getX1(), apBBox.getY1(), apBBox.getX2(), apBBox.getY2());
		
		freeTextAnnot.setAppearance(apObjE);
		freeTextAnnot.setFlag(6, true);
		// The date is read in UTC; Calendar months start at 0, so one is added to get 1 to 12.
		if(date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.setTimeZone(new SimpleTimeZone(0, "UTC")); // change this if we don't want to use UTC
			freeTextAnnot.setDate(new com.pdftron.pdf.Date((short)c.get(Calendar.YEAR), (byte)(c.get(Calendar.MONTH)+1), (byte)c.get(Calendar.DAY_OF_MONTH), (byte)c.get(Calendar.HOUR_OF_DAY), (byte)c.get(Calendar.MINUTE), (byte)c.get(Calendar.SECOND)));
		}
		
		// The annotation appears on the page only after this push.
		page.annotPushBack(freeTextAnnot); // add the annotation to the page

	}

    /**
     * Builds one text run, offsets it for alignment and row, writes it, and then restores its
     * matrix.
     */
    private void writeTextLine (Page page, ElementBuilder builderBody, ElementWriter writerBody, String currentString, double width, int rowCounter, float leading) throws PDFNetException, ArgumentOutOfRangeException{
    	Element chunk = builderBody.createUnicodeTextRun(currentString);
		Matrix2D matrix = chunk.getTextMatrix();
		// This copy of the text matrix is put back after writing, so the offset applied for this
		// row does not build up into later runs.
		Matrix2D lastMatrix = new Matrix2D(matrix.getA(), matrix.getB(),matrix.getC(), matrix.getD(),matrix.getH(), matrix.getV());
		double translateDX = 0;
		// Example: width 200 with a run length of 120 gives 40 for center and 80 for opposite;
		// left stays at 0.
		switch (textAlign) {
			case ALIGN_CENTER:
				// move text in center
				translateDX = (width - chunk.getTextLength()) / 2;
				break;
			case ALIGN_OPPOSITE:
				translateDX = width - chunk.getTextLength();
				break;
			default:
				break;
		}
			

		// The row offset grows by one leading per row: row 2 at leading 13 moves by 26.
		translateForRotation(page,translateDX, rowCounter * leading,matrix);
		chunk.setTextMatrix(matrix);
		writerBody.writeElement(chunk);
		chunk.setTextMatrix(lastMatrix);
    }
    
    private void translateForRotation(Page page, double transX, double transY, Matrix2D matrix) throws ArgumentOutOfRangeException, PDFNetException {
    
    	// Maps (along-text, down) offsets into page axes per rotation; at 0 degrees rows move down
    	// in y, at 90 they move along x, and unknown rotations throw.
    	switch(page.getRotation()) {
			case Page.e_0:
				matrix.translate(transX, -transY);
				break;
			case Page.e_90:
				matrix.translate(transY, transX);
				break;
			case Page.e_180:
				matrix.translate(-transX, transY);
				break;
			case Page.e_270:
				matrix.translate(-transY, -transX);
				break;
			default:
				throw new ArgumentOutOfRangeException();
		}	
          	    
    }

    // Decodes an obfuscated string from the encrypted data into out[0]
    private static void decryptString(short shift, int start, byte mask, int firstChar, int lengthSeed, Object[] out) {
        String result;
        // Every step reads and writes static DecryptState fields, so the whole decoding runs under
        // its lock.
        synchronized (DecryptState.lock) {
            StringBuilder sb = new StringBuilder();
            int base = seedOffset;
            // A computed length of -1 means the real length is read from the table at start plus
            // stringKeyOffset.
            int length = lengthSeed + base;
            boolean lengthStored = length == -1;

            if (lengthStored) {
                byte[] bytes = byteStrings;
                if (bytes != null) {
                    length = (byte) (bytes[stringKeyOffset + start] + base);
                } else {
                    length = (short) (shortStrings[stringKeyOffset + start] + base);
                }
            }

            if (length > 0) {
                // Decoding reads the table backward, starting at the last entry of this string.
                DecryptState.index = start + length - 2 + stringKeyOffset + (lengthStored ? 1 : 0);
                // The first character comes straight from firstChar plus stringKeyBase, without
                // the table.
                sb.append(DecryptState.current = (char) (firstChar + stringKeyBase));
                DecryptState.previous = DecryptState.current;
                DecryptState.step = 1;
                while (DecryptState.step < length) {
                    byte[] bytes = byteStrings;
                    if (bytes != null) {
                        byte value = bytes[DecryptState.index--];
                        // Each later character adds the previous character to the table value
                        // shifted by shift and XORed with mask.
                        DecryptState.current = (char) (DecryptState.previous + ((byte) (value + shift) ^ mask));
                    } else {
                        short value = shortStrings[DecryptState.index--];
                        DecryptState.current = (char) (DecryptState.previous + ((short) (value + shift) ^ mask));
                    }
                    sb.append(DecryptState.current);
                    DecryptState.previous = DecryptState.current;
                    DecryptState.step++;
                }
            }
            result = sb.toString();
        }
        // The string is written to out[0] after the lock is released; a length of 0 or less yields
        // an empty string.
        out[0] = result;
    }
}
