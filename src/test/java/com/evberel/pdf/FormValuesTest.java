/*
 * Builds a small AcroForm with PDFBox on the first page of the demo contract, then round-trips
 * values through the SDK. The parse helper reads every field into a map keyed by field id, the
 * value helpers build the typed PdfFormFieldValue objects the filler takes, and the filled file is
 * parsed again and compared. Radio buttons get ids made of the group name,
 * "#EvberelIndexSeparator#" and the widget's zero-based index. Refusal checks call SetFormFields
 * with true and expect one exception class per bad value; with false, a refused value is skipped
 * while the others are still written.
 */
package com.evberel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberel.handler.StandaloneWorkstepHandler;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldNotFoundException;
import com.evberel.pdf.exceptions.PdfFormsFillingFieldReadonlyException;
import com.evberel.pdf.forms.*;
import com.evberel.testing.Host;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.form.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Form values as form filling writes them into a PDF (the standalone fill through
 * StandaloneWorkstepHandler.setFormFields, PdfFormsFiller) and reads them back (PdfFormsParser):
 * every value kind, the radio button ids the parser builds, and the values the filler refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class FormValuesTest {

    @BeforeClass
    public static void host() {
        // Runs once before any test of the class.
        Host.installKeyStore();
    }

    /**
     * A fresh folder per test; because newFile throws on an existing name, formPdf can be called
     * only once in a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The demo contract with a form: text, read-only text, check box, combo, list and a radio group of two. */
    private File formPdf() throws Exception {
        // Reloads the contract on every call, so each test starts from a file without earlier
        // changes.
        PDDocument doc = PDDocument.load(new File("src/main/res/raw/demo_contract.pdf"));
        PDPage page = doc.getPage(0);
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);

        place(form, page, new PDTextField(form), "name", 700);
        // The value "R-1" is set straight in the field's dictionary before the field is made
        // read-only; later checks expect it to stay.
        PDTextField reference = (PDTextField) place(form, page, new PDTextField(form), "reference", 670);
        reference.getCOSObject().setString(COSName.V, "R-1");
        reference.setReadOnly(true);
        PDCheckBox agree = (PDCheckBox) place(form, page, new PDCheckBox(form), "agree", 640);
        // A check box needs a normal appearance with an on state, here "Yes", before it can show
        // as checked.
        states(doc, agree.getWidgets().get(0), "Yes");
        PDComboBox city = (PDComboBox) place(form, page, new PDComboBox(form), "city", 610);
        city.setOptions(Arrays.asList("Berlin", "Hamburg"));
        PDListBox extras = (PDListBox) place(form, page, new PDListBox(form), "extras", 560);
        extras.setMultiSelect(true);
        // "Delivery and assembly" begins with the text of "Delivery", which the whole-value test
        // relies on.
        extras.setOptions(Arrays.asList("Insurance", "Delivery", "Assembly", "Delivery and assembly"));

        // The radio group is built by hand with two widgets. Card is added first at index 0 and
        // cash second at index 1, and the parser turns these into the ids ending in #0 and #1.
        PDRadioButton pay = new PDRadioButton(form);
        pay.setPartialName("pay");
        form.getFields().add(pay);
        PDAnnotationWidget card = new PDAnnotationWidget(), cash = new PDAnnotationWidget();
        pay.setWidgets(Arrays.asList(card, cash));
        place(page, card, 50, 520);
        place(page, cash, 120, 520);
        states(doc, card, "card");
        states(doc, cash, "cash");

        File file = folder.newFile("form.pdf");
        // Saved before closing, because the tests only read the file, not this in-memory document.
        doc.save(file);
        doc.close();
        return file;
    }

    /**
     * Names the field, adds it to the form's top-level fields and places its first widget at x 50
     * and the given y.
     */
    private static PDTerminalField place(PDAcroForm form, PDPage page, PDTerminalField field, String name, float y)
            throws Exception {
        field.setPartialName(name);
        form.getFields().add(field);
        place(page, field.getWidgets().get(0), 50, y);
        return field;
    }

    private static void place(PDPage page, PDAnnotationWidget widget, float x, float y) throws Exception {
        // Every widget gets a 60 by 20 rectangle whose lower-left corner is at x, y.
        widget.setRectangle(new PDRectangle(x, y, 60, 20));
        widget.setPage(page);
        page.getAnnotations().add(widget);
    }

    /** Normal appearances for the on state and Off, as a check box or radio widget has them. */
    private static void states(PDDocument doc, PDAnnotationWidget widget, String on) {
        // The normal dictionary maps the on-state name and Off to empty streams; the parsed radio
        // value is expected to be that on name, such as "cash", rather than Off.
        COSDictionary normal = new COSDictionary(), appearance = new COSDictionary();
        normal.setItem(COSName.getPDFName(on), new PDAppearanceStream(doc));
        normal.setItem(COSName.Off, new PDAppearanceStream(doc));
        appearance.setItem(COSName.N, normal);
        widget.getCOSObject().setItem(COSName.AP, appearance);
    }

    private static HashMap<String, PdfForm> parse(File file) throws Exception {
        PdfDocument document = new PdfDocument(file.getAbsolutePath(), null);
        HashMap<String, PdfForm> byId = new HashMap<String, PdfForm>();
        // Fields are keyed by mId; if two fields shared an id, only the last one would stay in the
        // map.
        for (PdfForm form : document.GetFormFields().mPdfForms) {
            byId.put(form.mId, form);
        }
        // The document is closed before returning, while the map of parsed fields is still used
        // afterwards.
        document.Close();
        return byId;
    }

    /**
     * Sets the key on the given object and returns that same object with its own type, so callers
     * can go on to set typed fields.
     */
    private static <T extends PdfFormFieldValue> T value(T value, String key) {
        value.mKey = key;
        return value;
    }

    private static PdfFormFieldValueString text(String key, String text) {
        PdfFormFieldValueString value = value(new PdfFormFieldValueString(), key);
        value.mValue = text;
        return value;
    }

    private static PdfFormFieldValueRadioButton radio(String id) {
        PdfFormFieldValueRadioButton value = value(new PdfFormFieldValueRadioButton(), id);
        // For a radio value, both the key and the selected id are the button's id.
        value.mSelectedRadioButtonId = id;
        return value;
    }

    @Test
    public void valuesOfEveryKindAreWrittenAndParsedBack() throws Exception {
        File source = formPdf();
        HashMap<String, PdfForm> before = parse(source);
        // Index 1 is cash, because the widgets were added in the order card, cash.
        PdfFormRadioButton cashButton = (PdfFormRadioButton) before.get("pay#EvberelIndexSeparator#1");
        assertEquals("cash", cashButton.mValue);       // the on state, not Off
        assertFalse(cashButton.mIsChecked);

        // built as FormFillingHandler.standaloneFillFormsGroup builds them from the changed fields
        ArrayList<PdfFormFieldValue> values = new ArrayList<PdfFormFieldValue>();
        values.add(text("name", "Jane Doe"));
        PdfFormFieldValueBool check = value(new PdfFormFieldValueBool(), "agree");
        check.mValue = true;
        values.add(check);
        PdfFormFieldValueComboBox combo = value(new PdfFormFieldValueComboBox(), "city");
        combo.mValue = "Hamburg";
        values.add(combo);
        PdfFormFieldValueListBox list = value(new PdfFormFieldValueListBox(), "extras");
        list.mSelectedItems = new ArrayList<String>(Arrays.asList("Insurance", "Assembly"));
        values.add(list);
        values.add(radio(cashButton.mId));

        File filled = new File(folder.getRoot(), "filled.pdf");
        // The document first goes through getTextAnnotatedDocument with an empty list, and then
        // setFormFields writes the values into filled.pdf.
        PdfDocument document = StandaloneWorkstepHandler.getTextAnnotatedDocument(source, null, true, new ArrayList());
        StandaloneWorkstepHandler.setFormFields(document, null, true, values, true, filled);

        HashMap<String, PdfForm> after = parse(filled);
        assertEquals("Jane Doe", ((PdfFormTextField) after.get("name")).mValue);
        assertTrue(((PdfFormCheckBox) after.get("agree")).mIsChecked);
        PdfFormComboBox city = (PdfFormComboBox) after.get("city");
        assertEquals("Hamburg", city.mValue);
        // Combo items follow the order of the options: Berlin at 0, Hamburg at 1.
        assertFalse(city.mItems.get(0).mIsSelected);
        assertTrue(city.mItems.get(1).mIsSelected);
        PdfFormListBox extras = (PdfFormListBox) after.get("extras");
        assertTrue(extras.mIsMultiselect);
        // List items: Insurance 0, Delivery 1, Assembly 2; only Insurance and Assembly were
        // selected.
        assertTrue(extras.mItems.get(0).mIsSelected);
        assertFalse(extras.mItems.get(1).mIsSelected);
        assertTrue(extras.mItems.get(2).mIsSelected);
        // Selecting cash leaves card unchecked in the same group.
        assertFalse(((PdfFormRadioButton) after.get("pay#EvberelIndexSeparator#0")).mIsChecked);
        assertTrue(((PdfFormRadioButton) after.get("pay#EvberelIndexSeparator#1")).mIsChecked);
        // The read-only flag survives filling.
        assertTrue(after.get("reference").mIsReadonly);
    }

    @Test
    public void aListEntryIsSelectedOnlyByItsWholeValue() throws Exception {
        PdfFormFieldValueListBox list = value(new PdfFormFieldValueListBox(), "extras");
        list.mSelectedItems = new ArrayList<String>(Arrays.asList("Delivery and assembly"));
        File filled = new File(folder.getRoot(), "filled.pdf");
        StandaloneWorkstepHandler.setFormFields(new PdfDocument(formPdf().getAbsolutePath(), null), null, true,
                new ArrayList<PdfFormFieldValue>(Arrays.asList(list)), true, filled);

        PdfFormListBox extras = (PdfFormListBox) parse(filled).get("extras");
        // Item 1, "Delivery", stays unselected even though the chosen value begins with it; only
        // item 3 matches the whole text.
        assertFalse(extras.mItems.get(1).mIsSelected);
        assertTrue(extras.mItems.get(3).mIsSelected);
    }

    /**
     * Passes only when SetFormFields throws exactly the expected class; fail throws an
     * AssertionError, which is not an Exception, so it escapes the catch and fails the test.
     */
    private static void assertRefused(PdfDocument document, PdfFormFieldValue value, Class<? extends Exception> expected) {
        try {
            document.SetFormFields(new ArrayList<PdfFormFieldValue>(Arrays.asList(value)), true);
            fail(value.mKey + " was written");
        } catch (Exception e) {
            // The key is used as the message, so a failure names the value concerned.
            assertEquals(value.mKey, expected, e.getClass());
        }
    }

    @Test
    public void readOnlyUnknownAndOutOfGroupValuesAreRefused() throws Exception {
        PdfDocument document = new PdfDocument(formPdf().getAbsolutePath(), null);

        assertRefused(document, text("reference", "R-2"), PdfFormsFillingFieldReadonlyException.class);
        assertRefused(document, text("surname", "Doe"), PdfFormsFillingFieldNotFoundException.class);
        // Index 2 lies past the last button of the group.
        assertRefused(document, radio("pay#EvberelIndexSeparator#2"), PdfFormsFillingFieldNotFoundException.class); // two buttons
        // An index that is not a number matches no button either.
        assertRefused(document, radio("pay#EvberelIndexSeparator#first"), PdfFormsFillingFieldNotFoundException.class);
        document.Close();
    }

    @Test
    public void withoutThrowingARefusedValueDoesNotStopTheOthers() throws Exception {
        File source = formPdf();
        PdfDocument document = new PdfDocument(source.getAbsolutePath(), null);
        // With false, the read-only "reference" value is dropped without an exception, and "name"
        // is still written.
        document.SetFormFields(new ArrayList<PdfFormFieldValue>(Arrays.asList(text("reference", "R-2"), text("name", "Jane Doe"))), false);
        File saved = new File(folder.getRoot(), "saved.pdf");
        document.SaveToFile(saved);
        document.Close();

        HashMap<String, PdfForm> after = parse(saved);
        // "reference" keeps the value it was given when the form was built.
        assertEquals("R-1", ((PdfFormTextField) after.get("reference")).mValue);
        assertEquals("Jane Doe", ((PdfFormTextField) after.get("name")).mValue);
    }
}
