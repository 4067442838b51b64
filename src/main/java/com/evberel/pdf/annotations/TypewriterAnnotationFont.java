/*
 * Holds the colour, family, size, bold and italic settings for typewriter annotation text and
 * turns them into PDFTron objects. toTrueCIDFont builds a CID TrueType font from a raw app
 * resource chosen by Fonts. toFont maps the family and style to a built-in font type code. Both
 * then scan the document's cross-reference table for an embedded font dictionary with the same
 * name and buffer size, and return it in place of the new font. getColorPt converts the packed
 * Android colour into a four-component ColorPt.
 */
package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import com.cipher.runtime.StringCipher;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.Font;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.Obj;
import com.pdftron.sdf.SDFDoc;
import com.evberel.helper.AppContext;
import com.evberel.helper.Fonts;
import com.evberel.signature_sdk.R;

import java.io.InputStream;

public class TypewriterAnnotationFont {
	// FIELDS
	private int textColor;
	private String fontFamilyName;
	private double fontSize;
	private boolean fontStyleBold;
	private boolean fontStyleItalic;

	// CONSTRUCTOR
	public TypewriterAnnotationFont(int textColor, String fontFamilyName,
			double fontSize, boolean fontStyleBold, boolean fontStyleItalic) {
		this.textColor = textColor;
		this.fontFamilyName = fontFamilyName;
		this.fontSize = fontSize;
		this.fontStyleBold = fontStyleBold;
		this.fontStyleItalic = fontStyleItalic;
	}

	// GETTER/SETTER
	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public String getFontFamilyName() {
		return fontFamilyName;
	}

	public void setFontFamilyName(String fontFamilyname) {
		this.fontFamilyName = fontFamilyname;
	}

	public double getFontSize() {
		return fontSize;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isFontStyleBold() {
		return fontStyleBold;
	}

	public void setFontStyleBold(boolean fontStyleBold) {
		this.fontStyleBold = fontStyleBold;
	}

	public boolean isFontStyleItalic() {
		return fontStyleItalic;
	}

	public void setFontStyleItalic(boolean fontStyleItalic) {
		this.fontStyleItalic = fontStyleItalic;
	}

	/*CORE*/
	// PDFTRON
	public Font toTrueCIDFont(PDFDoc pdfdoc) {
		// Resolves the raw resource holding the font file for this family and style; its stream is
		// read into a new CID TrueType font in pdfdoc.
		int fontresid = Fonts.getFontResId(fontFamilyName, fontStyleBold,
				fontStyleItalic);

		Font font = null;
		try {
			InputStream inputStream = AppContext.mResources.openRawResource(fontresid);
			font = Font.createCIDTrueTypeFont(pdfdoc, inputStream, true, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Prefer an equal embedded font that already exists in the document
		try {
			SDFDoc doc = pdfdoc.getSDFDoc();
			int size = (int) doc.xRefSize();
			// Object number 0 heads the PDF free list, so the scan starts at 1; xRefSize bounds
			// the object numbers in the document.
			for (int i = 1; i < size; i++) {
				Obj obj = doc.getObj(i);
				if (obj != null && !obj.isFree()) {
					if (!obj.isDict())
						continue;

					DictIterator it = null;

					int j = 1 - View.combineMeasuredStates(0, 0);
					String[] Array = new String[1];
					decodeString("", j, Array);
					// The key comes from decodeString; dictionaries without it are skipped, and
					// only those whose value names Font are kept.
					it = obj.find(Array[0].intern());
					if (!it.hasNext())
						continue;

					if (!"Font".equals(it.value().getName()))
						continue;

					Font reconstructedFont = new Font(obj);

					// If creation above failed, font is null here, so this comparison throws, the
					// outer catch ends the scan, and null is returned.
					if (!reconstructedFont.isEmbedded() || 
							reconstructedFont.getEmbeddedFontBufSize() != font.getEmbeddedFontBufSize())
						continue;

					// A match needs embedded data, an equal buffer size and an equal name; the
					// existing dictionary is returned instead of the font just created.
					if (reconstructedFont.getName().equals(font.getName())) {
						return reconstructedFont;
					}
				}
			}
		} catch (java.lang.Exception e) {}

		return font;
	}

	public Font toFont(PDFDoc pdfdoc) {
		String[] fontFamilyNames = AppContext.mResources
				.getStringArray(R.array.font_familynameValuesArray);

		// The type code is 4 times the family position, plus 1 for bold, plus 2 for italic; for
		// example, the second family in bold italic gives 4 + 1 + 2 = 7. A family matching none of
		// the first three entries keeps 0.
		int type = 0;

		if (fontFamilyName.equalsIgnoreCase(fontFamilyNames[0])) {
			if (fontStyleBold) {
				if (fontStyleItalic) {
					type = 3;
				} else {
					type = 1;
				}
			} else {
				if (fontStyleItalic) {
					type = 2;
				} else {
					type = 0;
				}
			}
		}

		else if (fontFamilyName.equalsIgnoreCase(fontFamilyNames[1])) {
			if (fontStyleBold) {
				if (fontStyleItalic) {
					type = 7;
				} else {
					type = 5;
				}
			} else {
				if (fontStyleItalic) {
					type = 6;
				} else {
					type = 4;
				}
			}
		}

		else if (fontFamilyName.equalsIgnoreCase(fontFamilyNames[2])) {
				if (fontStyleBold) {
					if (fontStyleItalic) {
						type = 11;
					} else {
						type = 9;
					}
				} else {
					if (fontStyleItalic) {
						type = 10;
					} else {
						type = 8;
					}
				}
		}

		Font font = null;
		try {
			font = Font.create(pdfdoc, type);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Prefer an equal embedded font that already exists in the document
		try {
			SDFDoc sdfdoc = pdfdoc.getSDFDoc();
			int size = (int) sdfdoc.xRefSize();

			for (int i = 1; i < size; i++) {
				Obj obj = sdfdoc.getObj(i);
				if (obj != null) {
					if (obj.isFree()) {
						continue;
					}
					if (!obj.isDict()) {
						continue;
					}
					DictIterator it = null;
					int k = Long.compare(SystemClock.currentThreadTimeMillis(), -1L);
					String[] Array = new String[1];
					decodeString("", k, Array);
					it = obj.find(Array[0].intern());
					if (!it.hasNext()) {
						continue;
					}
					if (!"Font".equals(it.value().getName())) {
						continue;
					}
					// Uses the same match rule as toTrueCIDFont, written as one condition.
					Font reconstructedFont = new Font(obj);
					if (reconstructedFont.isEmbedded()
							&& reconstructedFont.getEmbeddedFontBufSize() == font.getEmbeddedFontBufSize()
							&& reconstructedFont.getName().equals(font.getName())) {
						return reconstructedFont;
					}
				}
			}
		} catch (java.lang.Exception e) {}

		return font;
	}

	public ColorPt getColorPt() {
		ColorPt colorPt = null;

		try {
			// Each 0–255 channel is scaled to 0–1, so 128 gives about 0.502; alpha goes in the
			// fourth component.
			double red = Color.red(textColor) / 255.0;
			double green = Color.green(textColor) / 255.0;
			double blue = Color.blue(textColor) / 255.0;
			double alpha = Color.alpha(textColor) / 255.0;

			colorPt = new ColorPt(red, green, blue, alpha);
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		// Null is returned if ColorPt construction throws.
		return colorPt;
	}

	
	/**
	 * Key passed to StringCipher.decode and mixed into each character by decodeString.
	 */
	private static long sDecodeKey = 2065649371882595259L;

	// Decodes an obfuscated string and stores the result in args[0]
	private static void decodeString(String string, int length, Object[] args) {
      char[] chars = (string != null ? string.toCharArray() : null);
      String res;
      // StringCipher keeps index and offset in static fields, so the whole pass runs under its
      // shared lock.
      synchronized (StringCipher.LOCK) {
      chars = StringCipher.decode(sDecodeKey, chars, length);
      StringCipher.index = 4;
      while (StringCipher.index < chars.length) {
      StringCipher.offset = StringCipher.index - 4;
      // From position 4 on, each character is XORed with one of the first four characters and with
      // its offset times the key; the first four are then dropped from the result.
      chars[StringCipher.index] = (char)(chars[StringCipher.index] ^ chars[StringCipher.index % 4] ^ StringCipher.offset * sDecodeKey);
      ++StringCipher.index; }
      res = new String(chars, 4, chars.length - 4);
      }
      args[0] = res;
	}
}
