package com.evberel.helper;

import android.content.res.Resources;
import android.graphics.Typeface;

import com.evberel.signature_sdk.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Fonts
{
    /**
     * Helper function to load a font from the app's resources, copy
     * it to the cache directory, and then return the new font object.
     * @param resourceId the raw resource id of the font
     * @return the loaded typeface, or null if reading the font failed
     */
    private static Typeface loadFontFromResource(int resourceId) {
        InputStream fontStream = null;

        try {
            fontStream = AppContext.mResources.openRawResource(resourceId);
        } catch(Resources.NotFoundException e) {
            SIGNificantLog.e("Could not find font in resources!", e);
        }

        BufferedOutputStream bufferedOutputStream = null;
        Typeface typeface = null;
        // Typeface.createFromFile needs a file path, so the raw resource is copied to the cache
        // directory. The timestamp makes the name differ between calls in different milliseconds.
        String fontFilePath = AppContext.mContext.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";
        try
        {
            // The buffer is sized from available(). The loop keeps reading until read returns 0 or
            // -1.
            byte[] buffer = new byte[fontStream.available()];
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(
                    fontFilePath));
            int readAvailableBytes;

            while ((readAvailableBytes = fontStream.read(buffer)) > 0) {
                bufferedOutputStream.write(buffer, 0, readAvailableBytes);
            }
            bufferedOutputStream.flush();

            typeface = Typeface.createFromFile(fontFilePath);
            File file = new File(fontFilePath);
            // The temporary copy is removed once the Typeface has been created from it.
            file.delete();
            SIGNificantLog.d("Successfully loaded font.");
        }
        catch (IOException e)
        {
            SIGNificantLog.e("Error reading in font!", e);
            // Any IOException gives null, and the finally block still closes the output stream.
            return null;
        }
        finally
        {
            GeneralUtils.closeQuietly(bufferedOutputStream);
            GeneralUtils.closeQuietly(fontStream);
        }

        return typeface;
    }

    /**
     * Maps Typeface style constants to bold/italic flags. NORMAL and any unknown value give the
     * regular face.
     */
    private static int getFontResIdForStyle(String fontFamily, int style)
    {
        int fontId;
        switch (style)
        {
            case Typeface.BOLD:
                fontId = getFontResId(fontFamily, true,
                        false);
                break;
            case Typeface.ITALIC:
                fontId = getFontResId(fontFamily, false,
                        true);
                break;
            case Typeface.BOLD_ITALIC:
                fontId = getFontResId(fontFamily, true,
                        true);
                break;
            default:
                fontId = getFontResId(fontFamily, false, false);
        }
        return fontId;
    }

    /**
     * Names match font_familynameValuesArray case-insensitively by index 0, 1, 2, so the array
     * order must follow these branches. Unknown names fall back to roboto_regular, and fontFamily
     * must not be null.
     */
    public static int getFontResId(String fontFamily,
                                   boolean isBold,
                                   boolean isItalic)
    {
        String[] fontFamilyNames = AppContext.mResources.getStringArray(R.array.font_familynameValuesArray);
        int resourceId = R.raw.roboto_regular;
        if (fontFamily.equalsIgnoreCase(fontFamilyNames[0]))
        {
            // Noto Serif
            if (isBold)
            {
                if (isItalic)
                {
                    resourceId = R.raw.noto_serif_bold_italic;
                } else
                {
                    resourceId = R.raw.noto_serif_bold;
                }
            } else
            {
                if (isItalic)
                {
                    resourceId = R.raw.noto_serif_italic;
                } else
                {
                    resourceId = R.raw.noto_serif_regular;
                }
            }
        } else if (fontFamily.equalsIgnoreCase(fontFamilyNames[1]))
        {
            // Roboto
            if (isBold)
            {
                if (isItalic)
                {
                    resourceId = R.raw.roboto_bold_italic;
                } else
                {
                    resourceId = R.raw.roboto_bold;
                }
            } else
            {
                if (isItalic)
                {
                    resourceId = R.raw.roboto_italic;
                } else
                {
                    resourceId = R.raw.roboto_regular;
                }
            }
        } else if (fontFamily.equalsIgnoreCase(fontFamilyNames[2]))
        {
            // Courier Prime
            if (isBold)
            {
                if (isItalic)
                {
                    resourceId = R.raw.courier_prime_bold_italic;
                } else
                {
                    resourceId = R.raw.courier_prime_bold;
                }
            } else
            {
                if (isItalic)
                {
                    resourceId = R.raw.courier_prime_italic;
                } else
                {
                    resourceId = R.raw.courier_prime;
                }
            }
        }
        return resourceId;
    }

    /**
     * Loads the font from the app's resources, identified by the fontFamily (name of the family), bold and italic.
     * @param fontFamily the font family name
     * @param isBold whether effect BOLD should be applied
     * @param isItalic whether effect ITALIC should be applied
     * @return the typeface of the font in {@code fontFamily} with the effects bold and italic
     */
    public static Typeface getFontFromFontFamilyName(String fontFamily,
                                                     boolean isBold,
                                                     boolean isItalic)
    {
        return loadFontFromResource(getFontResId(fontFamily, isBold, isItalic));
    }

    /**
     * Loads the font from the app's resources, identified by the given fontfamily and the given textStyle.
     * @param fontFamily The font family name.
     * @param textStyle The text style (bold, italic, bold and italic)
     * @return The typeface of the font in {@code fontFamily} with the given textStyle
     */
    public static Typeface getFontFromFontFamilyName(String fontFamily, int textStyle)
    {
        return loadFontFromResource(getFontResIdForStyle(fontFamily, textStyle));
    }
}
