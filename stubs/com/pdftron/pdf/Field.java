// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.Obj;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A form field, seen through one of its dictionaries: either the field dictionary itself or one of
 * its widget annotations. Type, flags and value are read through the /Parent chain as the PDF
 * standard inherits them.
 */
public class Field {

    public static final int e_button = 0;
    public static final int e_check = 1;
    public static final int e_radio = 2;
    public static final int e_text = 3;
    public static final int e_choice = 4;
    public static final int e_signature = 5;
    private static final int NO_FIELD = -1;

    public static final int e_read_only = 0;
    public static final int e_required = 1;
    public static final int e_multiline = 2;
    public static final int e_password = 3;
    public static final int e_file_select = 4;
    public static final int e_combo = 5;
    public static final int e_edit = 6;
    public static final int e_multiselect = 7;
    public static final int e_radios_in_unison = 8;
    public static final int e_no_toggle_to_off = 9;

    /** bits of the field flags (/Ff) for the flag numbers above */
    private static final int[] FLAG_BITS = {
            1, 1 << 1, 1 << 12, 1 << 13, 1 << 20, 1 << 17, 1 << 18, 1 << 21, 1 << 25, 1 << 14};

    private static final String OFF = "Off";

    private final Obj obj;
    private final COSDictionary dict;
    private final COSDictionary fieldDict;

    /**
     * @param obj a field dictionary or a widget annotation of a field
     */
    public Field(Obj obj) {
        this.obj = obj;
        this.dict = obj != null && obj.getCOSBase() instanceof COSDictionary ? (COSDictionary) obj.getCOSBase() : new COSDictionary();
        COSBase parent = dict.getDictionaryObject(COSName.PARENT);
        this.fieldDict = !dict.containsKey(COSName.T) && !dict.containsKey(COSName.FT) && parent instanceof COSDictionary
                ? (COSDictionary) parent : dict;
    }

    public int getType() throws PDFNetException {
        COSBase type = inherited(COSName.FT);
        if (!(type instanceof COSName)) {
            return NO_FIELD;
        }
        String name = ((COSName) type).getName();
        if ("Btn".equals(name)) {
            int flags = flags();
            if ((flags & (1 << 16)) != 0) {
                return e_button;
            }
            return (flags & (1 << 15)) != 0 ? e_radio : e_check;
        }
        if ("Tx".equals(name)) {
            return e_text;
        }
        if ("Ch".equals(name)) {
            return e_choice;
        }
        if ("Sig".equals(name)) {
            return e_signature;
        }
        return NO_FIELD;
    }

    /** @param flag one of e_read_only, e_required, e_multiline, ... */
    public boolean getFlag(int flag) throws PDFNetException {
        if (flag < 0 || flag >= FLAG_BITS.length) {
            throw new PDFNetException("Unknown field flag " + flag);
        }
        return (flags() & FLAG_BITS[flag]) != 0;
    }

    /** @return the fully qualified name (partial names joined by dots), null if this is no field */
    public String getName() throws PDFNetException {
        if (!fieldDict.containsKey(COSName.T) && inherited(COSName.FT) == null) {
            return null;
        }
        return fullName(fieldDict);
    }

    /** @return the value as text (a list of values joined by ", "), empty if there is none */
    public String getValueAsString() throws PDFNetException {
        return asText(inherited(COSName.V));
    }

    public String getDefaultValueAsString() throws PDFNetException {
        return asText(inherited(COSName.DV));
    }

    /**
     * @return for a check box or radio button widget whether it is on (the field value is the
     *         widget's on state); for a field whether its value is set and not Off
     */
    public boolean getValueAsBool() throws PDFNetException {
        COSBase value = inherited(COSName.V);
        String state = value instanceof COSName ? ((COSName) value).getName() : null;
        String onState = onState(dict);
        if (onState != null) {
            if (state == null) {
                COSName appearanceState = dict.getCOSName(COSName.AS);
                return appearanceState != null && onState.equals(appearanceState.getName());
            }
            return onState.equals(state);
        }
        if (value instanceof COSString) {
            return "true".equalsIgnoreCase(((COSString) value).getString());
        }
        return state != null && !OFF.equals(state);
    }

    /** @return the maximum length of a text field, -1 if it has none */
    public int getMaxLen() throws PDFNetException {
        COSBase maxLen = inherited(COSName.MAX_LEN);
        return maxLen instanceof COSNumber ? ((COSNumber) maxLen).intValue() : -1;
    }

    /**
     * Sets the value of a text or choice field; for a check box or radio button the value is the
     * name of the state to set.
     */
    public void setValue(String value) throws PDFNetException {
        int type = getType();
        if (type == e_check || type == e_radio) {
            setButtonState(value == null || value.isEmpty() ? OFF : value);
            return;
        }
        fieldDict.setItem(COSName.V, new COSString(value == null ? "" : value));
        if (type == e_choice) {
            fieldDict.removeItem(COSName.I);
        }
    }

    /**
     * Turns a check box or radio button on or off. On a widget of a radio button group this
     * selects that widget.
     */
    public void setValue(boolean value) throws PDFNetException {
        int type = getType();
        if (type != e_check && type != e_radio) {
            throw new PDFNetException("The field is no check box or radio button");
        }
        if (!value) {
            setButtonState(OFF);
            return;
        }
        String onState = onState(dict);
        if (onState == null) {
            for (COSDictionary widget : widgets()) {
                onState = onState(widget);
                if (onState != null) {
                    break;
                }
            }
        }
        setButtonState(onState == null ? "Yes" : onState);
    }

    /** Sets the value to the given object, for example an array of the selected list entries. */
    public void setValue(Obj value) throws PDFNetException {
        fieldDict.setItem(COSName.V, value.getCOSBase());
        if (getType() == e_choice) {
            fieldDict.removeItem(COSName.I);
        }
    }

    /** Builds the appearance of the field's widgets anew from its value. */
    public void refreshAppearance() throws PDFNetException {
        PDFDoc doc = obj.getDoc();
        COSDictionary acroFormDictionary = doc.acroFormDictionary(false);
        if (acroFormDictionary != null) {
            PDAcroForm acroForm = new PDAcroForm(doc.pdDocument(), acroFormDictionary);
            for (PDField field : acroForm.getFieldTree()) {
                if (field.getCOSObject() == fieldDict) {
                    try {
                        acroForm.refreshAppearances(Collections.singletonList(field));
                    } catch (java.io.IOException | RuntimeException e) {
                        throw new PDFNetException("The appearance of the field could not be built", e);
                    }
                    return;
                }
            }
        }
        throw new PDFNetException("The field is not part of the document's form");
    }

    /** @return the value of the key in this dictionary or the nearest parent, null if none has it */
    public Obj findInheritedAttribute(String key) throws PDFNetException {
        COSBase value = inherited(COSName.getPDFName(key));
        return value == null ? null : new Obj(obj.getDoc(), value);
    }

    public Obj getSDFObj() throws PDFNetException {
        return obj;
    }

    /** @return the partial names (/T) of the dictionary and its parents, joined by dots */
    static String fullName(COSDictionary node) {
        StringBuilder name = new StringBuilder();
        for (int depth = 0; node != null && depth < 64; depth++) {
            String partial = node.getString(COSName.T);
            if (partial != null) {
                name.insert(0, name.length() == 0 ? partial : partial + ".");
            }
            COSBase parent = node.getDictionaryObject(COSName.PARENT);
            node = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return name.toString();
    }

    private COSBase inherited(COSName key) {
        COSDictionary node = dict;
        for (int depth = 0; node != null && depth < 64; depth++) {
            COSBase value = node.getDictionaryObject(key);
            if (value != null) {
                return value;
            }
            COSBase parent = node.getDictionaryObject(COSName.PARENT);
            node = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return null;
    }

    private int flags() {
        COSBase flags = inherited(COSName.FF);
        return flags instanceof COSNumber ? ((COSNumber) flags).intValue() : 0;
    }

    /** @return the widgets of the field: its kids without name, or the field itself */
    private List<COSDictionary> widgets() {
        List<COSDictionary> widgets = new ArrayList<>();
        COSArray kids = fieldDict.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary && !((COSDictionary) kid).containsKey(COSName.T)) {
                    widgets.add((COSDictionary) kid);
                }
            }
        }
        if (widgets.isEmpty()) {
            widgets.add(fieldDict);
        }
        return widgets;
    }

    /** Sets the field value to the state and every widget's appearance state to match it. */
    private void setButtonState(String state) {
        fieldDict.setItem(COSName.V, COSName.getPDFName(state));
        for (COSDictionary widget : widgets()) {
            String onState = onState(widget);
            if (onState != null) {
                widget.setItem(COSName.AS, COSName.getPDFName(onState.equals(state) ? state : OFF));
            }
        }
    }

    /** @return the name of the widget's on state (the appearance state that is not Off), or null */
    private static String onState(COSDictionary widget) {
        COSBase ap = widget.getDictionaryObject(COSName.AP);
        if (!(ap instanceof COSDictionary)) {
            return null;
        }
        COSName[] kinds = {COSName.N, COSName.D};
        for (COSName kind : kinds) {
            COSBase states = ((COSDictionary) ap).getDictionaryObject(kind);
            if (states instanceof COSDictionary && !(states instanceof com.tom_roush.pdfbox.cos.COSStream)) {
                for (COSName state : ((COSDictionary) states).keySet()) {
                    if (!OFF.equals(state.getName())) {
                        return state.getName();
                    }
                }
            }
        }
        return null;
    }

    private static String asText(COSBase value) {
        if (value instanceof COSString) {
            return ((COSString) value).getString();
        }
        if (value instanceof COSName) {
            return ((COSName) value).getName();
        }
        if (value instanceof COSArray) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((COSArray) value).size(); i++) {
                String entry = asText(((COSArray) value).getObject(i));
                if (!entry.isEmpty()) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(entry);
                }
            }
            return text.toString();
        }
        return "";
    }
}
