package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.stringguard.runtime.DecryptState;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.Fonts;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener {
    private Menu mOptionsMenu;
    private static View infoView;
    private static TextView tvTitle, currentPageNumberView;

    private DocumentImageBroadcastReceiver broadcastReceiver = new DocumentImageBroadcastReceiver(this);
    // offset subtracted from every character by decryptString
    private static int sIndex;
    // control-flow counters
    private static int sFlowSeed = 1;
    private static int sFlowState;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Each entry point advances the shared counters modulo 128, so sFlowState stays within
    	// 0..127. An odd step makes the ternary yield 49, which takes the second branch.
    	int step = sFlowSeed + 105;
    	sFlowState = step % 128;
    	if ((step % 2 != 0 ? (char) 49 : 26) != 49) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
    		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
    		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions,
    				grantResults);
    		int trap = 48 / 0;
    	}
    	// sFlowSeed is rebuilt from sFlowState, so each call's step depends on the previous call.
    	// For example, sFlowState 60 gives sFlowSeed 109.
    	int nextStep = sFlowState + 49;
    	sFlowSeed = nextStep % 128;
    	int parity = nextStep % 2;


    }

    /**
     * Opens the info guide dialog only when all required permissions are granted, the app is not
     * standalone and the guide preference is on.
     */
    public void showInfoGuide() {
    	int step = sFlowSeed + 115;
    	sFlowState = step % 128;
    	int parity = step % 2;
    	boolean permissionsGranted = PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this);
    	// 52 stands for "not granted" and 87 for "granted". Only the difference from 52 is tested
    	// below.
    	byte grantedMarker = 52;
    	if (permissionsGranted) {
    		grantedMarker = 87;
    	}

    	if (grantedMarker != 52) {
    		int nextStep = sFlowState + 15;
    		sFlowSeed = nextStep % 128;
    		int nextParity = nextStep % 2;
    		if (nextParity == 0) {
    			AppContext.isStandaloneApp();
    			throw null;
    		}

    		int standalone = 0;
    		if (AppContext.isStandaloneApp()) {
    			standalone = 1;
    		}

    		// The resource default applies while the preference key has never been stored.
    		if (standalone == 0 && AppContext.mPreferences.getBoolean(this.getResources().getString(
    				R.string.pref_key_showinfoguide), this.getResources().getBoolean(R.bool.pref_default_showinfoguide))) {
    			BufferedReader reader = null;
    			InputStream stream = this.getResources().openRawResource(R.raw.infoguide);

    			try {
    				reader = new BufferedReader(new InputStreamReader(stream));
    				// The buffer is sized from available(), so the guide text is expected to come
    				// through in this one read. The bytes are decoded with the platform default
    				// charset.
    				byte[] content = new byte[stream.available()];
    				stream.read(content);
    				AppMembers.sInfoGuide = new SpannableString(new String(content));
    				// Mask 1 is Linkify.WEB_URLS, so only web addresses become clickable spans.
    				Linkify.addLinks(AppMembers.sInfoGuide, 1);
    				boolean noInfoGuide;
    				if (AppMembers.sInfoGuide == null) {
    					noInfoGuide = true;
    				} else {
    					noInfoGuide = false;
    				}

    				if (noInfoGuide != true) {
    					this.showDialog(12);
    				}

    				stream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} finally {
    				// Closing the reader also closes the raw stream on the IOException path, where
    				// the explicit close was skipped.
    				GeneralUtils.closeQuietly(reader);
    			}
    			// Returning here skips the closing counter update at the end of the method.
    			return;
    		}
    	}

    	int endStep = sFlowSeed + 121;
    	sFlowState = endStep % 128;
    	int endParity = endStep % 2;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        int step = sFlowSeed + 37;
        sFlowState = step % 128;
        if ((step % 2 != 0 ? (char) 36 : 32) != 36) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
            NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
        } else {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
            NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
            throw null;
        }
    }

    /**
     * Applies the chosen font to the text input and, when a text annotation is selected, to that
     * annotation.
     */
    public class FontSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            EditText edit = (EditText) findViewById(R.id.textinput);
            Button boldButton = (Button) findViewById(R.id.boldButton);
            Button italicButton = (Button) findViewById(R.id.italicButton);
            int style = 0;
            String[] fontnames = getResources().getStringArray(R.array.font_namesValuesArray);
            String[] fontfamilynames = getResources().getStringArray(R.array.font_familynameValuesArray);
            // Font names and family names are parallel arrays indexed by the same spinner
            // position.
            String newFontName = fontnames[position];
            String newFontFamilyName = fontfamilynames[position];

            Typeface tf;
            Typeface oldTf_bold = boldButton.getTypeface();
            Typeface oldTf_italic = italicButton.getTypeface();
            try {
                // Typeface style bits: 1 is bold and 2 is italic, so both buttons set gives 3,
                // which is bold italic.
                if (oldTf_bold != null && oldTf_bold.isBold()) {
                    style = 1;
                }
                if (oldTf_italic != null && oldTf_italic.isItalic()) {
                    style += 2;
                }
            } catch (Exception e) {
                SIGNificantLog.e("Significant", "DocumentImage, FontSelectListener, onItemSelected,"
                        + " bei italic/bold, exception: " + e.getLocalizedMessage(), e);
            }

            tf = Fonts.getFontFromFontFamilyName(newFontFamilyName, style);

            edit.setTypeface(tf);
            edit.setTag(R.id.TypefaceFontName, newFontName);
            edit.setTag(R.id.FontfamilyName, newFontFamilyName);

            //
            // if we are currently editing a TextAnnotation, test if the font was changed
            // if yes, apply the new font property
            if (AppMembers.sDocumentView.mAktTextAnno.mTypefaceString != null) {
                //nur am reellen wert ändern...
                if (!(AppMembers.sDocumentView.isAktTextAnnotationSelected()
                        && AppMembers.sDocumentView.mAktTextAnno.mTypefaceString.equalsIgnoreCase(newFontName))) {
                    // This test is repeated because the outer condition also passes when no
                    // annotation is selected.
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        if (!(newFontFamilyName == null || newFontFamilyName.isEmpty())) {
                            // The modification time is stamped only for a real family change. A
                            // differing font name within the same family still re-applies the
                            // typeface.
                            if (!newFontFamilyName.equals(AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName)) {
                                AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                            }
                        }
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(tf);
                        AppMembers.sDocumentView.mAktTextAnno.mTypefaceString = newFontName;
                        AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName = newFontFamilyName;
                        // Text rects depend on the typeface, so they are rebuilt before the
                        // redraw.
                        AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            } //else: Typeface in TextAnnotation object is null -> why?!?
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public class FontSizeSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int fontSizePoints = 0;
            int[] fontSizeValues = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);

            // A negative or out-of-range position falls back to the default annotation font size.
            if ((position >= 0) && (fontSizeValues.length > position)) {
                fontSizePoints = fontSizeValues[position];
            } else {
                fontSizePoints = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
            }

            if ((AppMembers.sDocumentView.getCurView() != null)) {
                // Sizes are compared after rounding to whole pixels, so a selection that rounds to
                // the current size changes nothing.
                if (!(AppMembers.sDocumentView.isAktTextAnnotationSelected() &&
                    Math.round(AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) ==
                    Math.round(Calculate.Points2Pixel(fontSizePoints,
                        WorkstepDocumentHandler.mWorkstepDocument.getCurrentDPI())))
                    ) {
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        float newDocTextSize = Calculate.Points2Pixel(fontSizePoints, AppMembers.sDocumentView.getCurView().mDPI);
                        // Differences under 0.1 px are treated as unchanged and do not stamp the
                        // modification time.
                        if (Math.abs(newDocTextSize - AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) >= 0.1) {
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                        }
                        AppMembers.sDocumentView.mAktTextAnno.mDocTextSize = newDocTextSize;
                        // The paint uses screen size, which is document size times the current
                        // zoom. For example, 20 px at scale 1.5 gives 30.
                        AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize = AppMembers.sDocumentView.mAktTextAnno.mDocTextSize * TouchImageView
                                .getScaleFromMatrix(AppMembers.sDocumentView.getCurMatrix());
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setTextSize(AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize);
                        AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                        AppMembers.sDocumentView.invalidate();
                    }
                }
                // else: nothing to do, because we already have the new preference in our TouchImageView
            }
            // else: no document file
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public class FontColorSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            EditText editTextInput = (EditText) findViewById(R.id.textinput);

            int[] AndroidColors = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
            // The position must lie inside the predefined palette array.
            int newColorSelected = AndroidColors[position];

            editTextInput.setTextColor(newColorSelected);

            //
            // if we are currently editing a TextAnnotation, test if the color was changed
            // if yes, apply the new color property
            if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null) {
                //nur am reellen wert ändern...
                if (!(AppMembers.sDocumentView.isAktTextAnnotationSelected()
                        && AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor() == newColorSelected)) {
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        // The time is stamped only when the color actually differs from the
                        // annotation's current paint color.
                        if (newColorSelected != AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor()) {
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                        }
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setColor(newColorSelected);
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            } //else: Textpaint in TextAnnotation object is null! why?!?
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // decodes an obfuscated string and stores it in result[0]
    private static void decryptString(boolean reverse, String encoded, int rotation, int length, int offset, Object[] result) {
        char[] chars;
        if (encoded != null) {
            chars = encoded.toCharArray();
        } else {
            chars = null;
        }
        // DecryptState fields are static and shared, so the whole decode holds their lock.
        synchronized(DecryptState.lock) {
            DecryptState.index = 0;
            char[] decoded = new char[length];

            while(true) {
                if (DecryptState.index < length) {
                    DecryptState.current = chars[DecryptState.index];
                    // Every character is shifted by offset minus sIndex, so initDecryptKey must
                    // run first.
                    decoded[DecryptState.index] = (char)(DecryptState.current + offset - sIndex);
                    ++DecryptState.index;
                    continue;
                }

                // Rotates left by rotation places. For example, "abcde" with rotation 2 becomes
                // "cdeab".
                if (rotation > 0) {
                    DecryptState.rotation = rotation;
                    char[] rotated = new char[length];
                    System.arraycopy(decoded, 0, rotated, 0, length);
                    System.arraycopy(rotated, 0, decoded, length - DecryptState.rotation, DecryptState.rotation);
                    System.arraycopy(rotated, DecryptState.rotation, decoded, 0, length - DecryptState.rotation);
                }

                // Reversal is applied after the rotation, so swapping the order changes the
                // result.
                if (reverse) {
                    char[] reversed = new char[length];
                    DecryptState.index = 0;

                    while(true) {
                        if (DecryptState.index >= length) {
                            decoded = reversed;
                            break;
                        }

                        reversed[DecryptState.index] = decoded[length - DecryptState.index - 1];
                        ++DecryptState.index;
                    }
                }

                String decodedString = new String(decoded);
                result[0] = decodedString;
                return;
            }
        }
    }

    /**
     * Sets the per-character offset used by decryptString.
     */
    static void initDecryptKey() {
        sIndex = 166;
    }
}
