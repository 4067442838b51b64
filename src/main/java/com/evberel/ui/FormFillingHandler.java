/*
 * Drives a form-filling bar that edits one PDF form field at a time. activateFormField selects a
 * field, shows the bar and only the editor widget for that field's type (edit text, check box,
 * radio button, or a spinner button for list and combo boxes), and loads the field's on-screen
 * value into it. The navigation methods scan the forms group's field list forward or backward,
 * skipping read-only fields and other buttons of the same radio group, and they decide whether the
 * next and previous buttons are enabled. Widgets must be set through the setters before the first
 * activation, because listeners are attached only then. The combo box dialog widgets sit in static
 * fields that the dialog code fills.
 */
package com.evberel.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.CheckString;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.TextBox;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class FormFillingHandler
{
 	private View formFillingBar = null;
 	EditText edittext = null;
 	CheckBox checkbox = null;
 	private Button spinnerButton = null;
 	private Button radiogroupPrevious = null;
 	private Button radiogroupNext = null;
 	RadioButton radiobutton = null;
 	private Button nextButton = null;
 	private Button previousButton = null;
 	private Context context = null;
 	PdfFormsGroup formsGroup = null;
 	/**
 	 * Field being edited. It keeps pointing at the last field after endFormFilling, so callers
 	 * should read it through getActiveFormField.
 	 */
 	PdfFormField activeFormField = null;
 	private Activity activity;
 	private View spinnerButtonContainer;

 	/**
 	 * Static, so they are shared by every handler instance; setupComboboxDialogListeners and
 	 * resetComboboxDialogSelection do nothing with a widget that is still null.
 	 */
 	public static RadioButton comboBoxDialogRadioButton = null;
 	public static EditText comboBoxDialogEditText = null;
 	public static ListView comboBoxDialogListView = null;

 	/**
 	 * True from the first activateFormField until endFormFilling or resetAfterRotation; it decides
 	 * whether activation runs its one-time setup.
 	 */
 	private boolean formFillingModeActive = false;
	/**
	 * Guards against registering listeners twice. A widget set after the first activation gets no
	 * listener until resetAfterRotation clears this flag.
	 */
	private boolean listenersInitialized = false;

	private FormFillingBarListener formFillingBarListener = null;

	public FormFillingHandler(Activity activity)
	{
		this.activity = activity;
	}

	public View getFormFillingBar() {
		return formFillingBar;
	}

	public void setFormFillingBar(View formFillingBar) {
		this.formFillingBar = formFillingBar;
	}

	public EditText getEdittext() {
		return edittext;
	}

	public void setEdittext(EditText edittext) {
		this.edittext = edittext;
	}

	public CheckBox getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(CheckBox checkbox) {
		this.checkbox = checkbox;
	}

	public Button getSpinnerButton() {
		return spinnerButton;
	}

	public void setSpinnerButton(Button spinnerButton) {
		this.spinnerButton = spinnerButton;
	}

	/**
	 * Spinner visibility is updated only when both this container and the spinner button are set.
	 */
	public void setmSpinnerButtonContainer(View spinnerButtonContainer) {
		this.spinnerButtonContainer = spinnerButtonContainer;
	}

	public Button getRadiogroupPrevious() {
		return radiogroupPrevious;
	}

	public void setRadiogroupPrevious(Button radiogroupPrevious) {
		this.radiogroupPrevious = radiogroupPrevious;
	}

	public Button getRadiogroupNext() {
		return radiogroupNext;
	}

	public void setRadiogroupNext(Button radiogroupNext) {
		this.radiogroupNext = radiogroupNext;
	}

	public RadioButton getRadiobutton() {
		return radiobutton;
	}

	public void setRadiobutton(RadioButton radiobutton) {
		this.radiobutton = radiobutton;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public PdfFormsGroup getFormsGroup() {
		return formsGroup;
	}

	public void setFormsGroup(PdfFormsGroup formsGroup) {
		this.formsGroup = formsGroup;
	}

	public PdfFormField getActiveFormField() {
		// Returns null outside form-filling mode even though activeFormField may still hold the
		// last edited field.
		if(formFillingModeActive)
		{
		    return activeFormField;
		}else{
            return null;
        }
	}

	public boolean isFormFillingModeActive() {
        return formFillingModeActive;
    }

	public Button getNextButton() {
		return nextButton;
	}

	public void setNextButton(Button nextButton) {
		this.nextButton = nextButton;
	}

	public Button getPreviousButton() {
		return previousButton;
	}

	public void setPreviousButton(Button previousButton) {
		this.previousButton = previousButton;
	}

	public void setFormFillingBarListener(FormFillingBarListener formFillingBarListener) {
		this.formFillingBarListener = formFillingBarListener;
	}

    /**
     * Drops state so the next activateFormField re-registers listeners on whatever widgets are set
     * then. Unlike endFormFilling, it neither saves the edit text nor deselects the field or hides
     * any views.
     */
    public void resetAfterRotation() {
        formFillingModeActive = false;
        activeFormField = null;
        formsGroup = null;
        listenersInitialized = false;
    }

	public void endFormFilling()
	{
		if(formFillingModeActive == true)
		{
			// Saving first keeps typed text in the text box before the edit text is hidden.
			saveEdittextValue();
			
			activeFormField.setSelected(false);
			
			if(edittext != null)
			{
				edittext.setVisibility(View.GONE);
				
				// Needs context to be set whenever an edit text is present.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
			}
			
			if(formFillingBar != null)
			{
				formFillingBar.setVisibility(View.GONE);
			}

            // Removes both selection dialogs (showSelectionDialog uses 59 for list boxes and 60
            // for combo boxes) so that a later activation builds them anew.
            activity.removeDialog(60);
            activity.removeDialog(59);


            formFillingModeActive = false;
		}
	}
	
	/**
	 * Returns the button after the active one in its radio group, wrapping around. For group [A,
	 * B, C] with C active, the loop finds no successor and the result falls back to A; with A
	 * active it returns B. Returns null when the active field is not a radio button.
	 */
	public PdfFormField getNextRadioButton()
	{
		PdfFormField returnValue = null;
		
		if(formsGroup != null &&
		   formsGroup.getFormFields() != null &&
		   activeFormField != null && activeFormField.getType() == PdfFormFieldType.radioButton)
		{
			com.evberel.workstepcontroller.RadioButton rb = (com.evberel.workstepcontroller.RadioButton)activeFormField;
			
			RadioButtonGroup group = formsGroup.getRadioButtonGroup(rb.getGroupName());			

			boolean buttonMatched = false;
			
			List<com.evberel.workstepcontroller.RadioButton> traversableRadioButtons = group.getRadioButtons();
			
			Iterator<com.evberel.workstepcontroller.RadioButton> it = traversableRadioButtons.iterator();
			
			// Stops at the first button after the match.
			while(it.hasNext() && returnValue == null)
			{
				com.evberel.workstepcontroller.RadioButton nextRb = it.next();
				
				if(nextRb == rb)
				{
					buttonMatched = true;
				}else{
					if(buttonMatched == true)
					{
						returnValue = nextRb;
					}
				}
			}
			
			if(returnValue == null)
			{
				returnValue = (PdfFormField)group.getRadioButtons().get(0);
			}
		}
		
		return returnValue;
	}

	/**
	 * Mirror of getNextRadioButton that walks the group from its end. For [A, B, C] with A active,
	 * it visits C, B, then A, finds nothing after the match and wraps to C.
	 */
	public PdfFormField getPreviousRadioButton()
	{
		PdfFormField returnValue = null;
		
		if(formsGroup != null &&
		   formsGroup.getFormFields() != null &&
		   activeFormField != null && activeFormField.getType() == PdfFormFieldType.radioButton)
		{
			com.evberel.workstepcontroller.RadioButton rb = (com.evberel.workstepcontroller.RadioButton)activeFormField;
			
			RadioButtonGroup group = formsGroup.getRadioButtonGroup(rb.getGroupName());			

			boolean buttonMatched = false;
			
			List<com.evberel.workstepcontroller.RadioButton> traversableRadioButtons = group.getRadioButtons();
			
			// Starting the iterator at size() places it after the last element, so previous()
			// yields the list in reverse.
			ListIterator<com.evberel.workstepcontroller.RadioButton> it = traversableRadioButtons.listIterator(group.getRadioButtons().size());
			
			while(it.hasPrevious() && returnValue == null)
			{
				com.evberel.workstepcontroller.RadioButton nextRb = it.previous();
				
				if(nextRb == rb)
				{
					buttonMatched = true;
				}else{
					if(buttonMatched == true)
					{
						returnValue = nextRb;
					}
				}
			}
			
			if(returnValue == null)
			{
				returnValue = (PdfFormField)group.getRadioButtons().get(group.getRadioButtons().size() - 1);
			}
		}		
		
		return returnValue;		
	}

	/**
	 * Returns the first editable field after the active one, or null. A radio button that follows
	 * a radio button of the same group is skipped, so one group counts as one stop. For fields
	 * [R1(g), R2(g), T] with R1 active, R2 is skipped and T is returned. If the active field is
	 * not in the list, indexOf gives -1 and the scan starts at index 0.
	 */
	public PdfFormField getNextFormField()
	{
		PdfFormField nextFormField = null;

		if(formsGroup != null && formsGroup.getFormFields() != null)
		{
			int formFieldCount = formsGroup.getFormFields().size();
			int indexOfSelectedFormField = formsGroup.getFormFields().indexOf(activeFormField);

			int nextFormFieldIndex;

			for(nextFormFieldIndex = indexOfSelectedFormField + 1;
					nextFormFieldIndex < formFieldCount;
					nextFormFieldIndex++)
			{
				nextFormField = (PdfFormField)formsGroup.getFormFields().get(nextFormFieldIndex);

				if(!nextFormField.isReadonly())
				{
					if(activeFormField.getType() != PdfFormFieldType.radioButton ||
							nextFormField.getType() != PdfFormFieldType.radioButton)
					{
						return nextFormField;
					}else{
						// Check for different radioButtongroup
						if(activeFormField.getType() == PdfFormFieldType.radioButton &&
								nextFormField.getType() == PdfFormFieldType.radioButton)
						{
							com.evberel.workstepcontroller.RadioButton rb1 = (com.evberel.workstepcontroller.RadioButton)activeFormField;
							com.evberel.workstepcontroller.RadioButton rb2 = (com.evberel.workstepcontroller.RadioButton)nextFormField;
							if(!rb1.getGroupName().equals(rb2.getGroupName()))
							{
								return nextFormField;
							}
						}
					}
				}
			}
			// Cleared because the loop may leave the last field it examined in this variable.
			nextFormField = null;
		}

		return nextFormField;
	}

	/**
	 * Backward counterpart of getNextFormField with the same skipping rules. If the active field
	 * is not in the list, the scan would start at -2, so the loop does not run and the result is
	 * null.
	 */
	public PdfFormField getPreviousFormField()
	{
		PdfFormField previousFormField = null;

		if(formsGroup != null && formsGroup.getFormFields() != null)
		{
			int indexOfSelectedFormField = formsGroup.getFormFields().indexOf(activeFormField);

			int nextFormFieldIndex;

			for(nextFormFieldIndex = indexOfSelectedFormField - 1;
					nextFormFieldIndex >= 0;
					nextFormFieldIndex--)
			{
				previousFormField = (PdfFormField)formsGroup.getFormFields().get(nextFormFieldIndex);

				if(!previousFormField.isReadonly())
				{
					if(activeFormField.getType() != PdfFormFieldType.radioButton ||
							previousFormField.getType() != PdfFormFieldType.radioButton)
					{
						return previousFormField;
					}else{
						// Check for different radioButtongroup
						if(activeFormField.getType() == PdfFormFieldType.radioButton &&
								previousFormField.getType() == PdfFormFieldType.radioButton)
						{
							com.evberel.workstepcontroller.RadioButton rb1 = (com.evberel.workstepcontroller.RadioButton)activeFormField;
							com.evberel.workstepcontroller.RadioButton rb2 = (com.evberel.workstepcontroller.RadioButton)previousFormField;
							if(!rb1.getGroupName().equals(rb2.getGroupName()))
							{
								return previousFormField;
							}
						}
					}

				}
			}
			previousFormField = null;
		}
		

		return previousFormField;
	}

	/**
	 * showSelectionDialog opens the list or combo dialog. changeChecked toggles a check box or
	 * selects a radio button. copyFormFieldValuesToScreenValues resets the on-screen values, but
	 * only when form-filling mode is being entered.
	 */
	public void activateFormField(PdfFormField pdfFormField, boolean showSelectionDialog, boolean changeChecked, boolean copyFormFieldValuesToScreenValues)
	{
		// The one edit text is shared by all text boxes, so the previous text box's value must be
		// stored before activeFormField changes.
		saveEdittextValue();

		if(activeFormField != null)
		{
			activeFormField.setSelected(false);
		}

		pdfFormField.setSelected(true);

		// Navigation then works within the activated field's own group.
		formsGroup = pdfFormField.getFormsGroup();

		activeFormField = pdfFormField;

		// True only on the activation that enters form-filling mode; it chooses how the soft
		// keyboard is shown further down.
		boolean needAnimation = !formFillingModeActive;



		if(formFillingModeActive == false)
		{
			if(copyFormFieldValuesToScreenValues)
			{
				// Done only on entry, so on-screen edits made while moving between fields are not
				// overwritten.
				formsGroup.initOnScreenValues();
			}


			if(formFillingBar != null)
			{
				formFillingBar.setVisibility(View.VISIBLE);
			}

			if(listenersInitialized == false)
			{
				// Spinner
				if(spinnerButton != null)
				{
					spinnerButton.setOnClickListener(new SpinnerButtonClickListener(this));
				}

				// Checkbox
				if(checkbox != null)
				{
					checkbox.setOnCheckedChangeListener(new CheckBoxCheckedChangeListener(this));
				}

				// Formfilling bar
				if(formFillingBar != null)
				{
					formFillingBar.setOnKeyListener(new FormFillingBarKeyListener(this));
				}

				// Edittext
				if(edittext != null)
				{
					edittext.setOnKeyListener(new EditTextKeyListener(this));
				}

				// RadioButton
				if(radiobutton != null)
				{
					radiobutton.setOnCheckedChangeListener(new RadioButtonCheckedChangeListener(this));
				}

				listenersInitialized = true;
			}
			formFillingModeActive = true;
		}

		if(changeChecked)
		{
			if(activeFormField.getType() == PdfFormFieldType.checkBox)
			{
				com.evberel.workstepcontroller.CheckBox cb = (com.evberel.workstepcontroller.CheckBox)activeFormField;
				cb.setCheckedOnScreen(!cb.isCheckedOnScreen());
			}else if(activeFormField.getType() == PdfFormFieldType.radioButton)
			{
				com.evberel.workstepcontroller.RadioButton rb = (com.evberel.workstepcontroller.RadioButton)activeFormField;
				RadioButtonGroup group = formsGroup.getRadioButtonGroup(rb.getGroupName());
				// Unchecking the whole group first leaves exactly one button of the group checked
				// on screen.
				group.uncheckAll();

				rb.setCheckedOnScreen(true);
			}
		}

		// Mirrors the on-screen state into the bar's check box; formFillingBar must be set here
		// because focus is moved to it.
		if(activeFormField.getType() == PdfFormFieldType.checkBox && checkbox != null)
		{
			checkbox.setChecked(((com.evberel.workstepcontroller.CheckBox)activeFormField).isCheckedOnScreen());
			formFillingBar.requestFocus();
		}

		if(activeFormField.getType() == PdfFormFieldType.textBox && edittext != null)
		{
			edittext.setText(((TextBox)activeFormField).getValueOnScreen());
			// Puts the cursor after the loaded text.
			edittext.setSelection(edittext.getText().length());

		}

		if(activeFormField.getType() == PdfFormFieldType.radioButton && radiobutton != null)
		{
			radiobutton.setChecked(((com.evberel.workstepcontroller.RadioButton)activeFormField).isCheckedOnScreen());
			formFillingBar.requestFocus();
		}

		updateSpinnerTitle();

		// Edittext
		if(edittext != null)
		{
			edittext.setVisibility(activeFormField.getType() == PdfFormFieldType.textBox ? View.VISIBLE : View.GONE);
		}

		if(edittext != null && context != null && activeFormField.getType() == PdfFormFieldType.textBox)
		{				
			TextBox tb = (TextBox)activeFormField;

			edittext.setSingleLine(!tb.isMultiLine());
			edittext.requestFocus();

			edittext.setSelection(edittext.getText().length());
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// On the first activation the keyboard is toggled with SHOW_FORCED; when switching
			// between fields, it is only requested for the edit text with SHOW_IMPLICIT.
			if(needAnimation)
			{
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}else{
				imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		// Checkbox
		if(checkbox != null)
		{
			checkbox.setVisibility(activeFormField.getType() == PdfFormFieldType.checkBox ? View.VISIBLE : View.GONE);
		}

		// Spinner
		if(spinnerButton != null && spinnerButtonContainer != null)
		{
			// Container and button are shown together, for list and combo boxes only.
			spinnerButtonContainer.setVisibility((activeFormField.getType() == PdfFormFieldType.listBox	|| activeFormField.getType() == PdfFormFieldType.comboBox) ? View.VISIBLE : View.GONE);
			spinnerButton.setVisibility((activeFormField.getType() == PdfFormFieldType.listBox	|| activeFormField.getType() == PdfFormFieldType.comboBox) ? View.VISIBLE : View.GONE);

		}

		// RadioButton Next
		if(radiogroupNext != null)
		{
			radiogroupNext.setVisibility(activeFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		}

		// RadioButton Previous
		if(radiogroupPrevious != null)
		{
			radiogroupPrevious.setVisibility(activeFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		}

		// RadioButton
		if(radiobutton != null)
		{
			radiobutton.setVisibility(activeFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		}

		// The active field changed, so whether a previous or next field exists must be worked out
		// again.
		enableDisableNavigationButtons();

		if(showSelectionDialog)
		{
			showSelectionDialog();
		}
	}

	/**
	 * Enables each navigation button only if an editable target exists in that direction. It needs
	 * formsGroup to be set; an empty field list leaves both buttons as they are.
	 */
	public void enableDisableNavigationButtons()
	{
		if(formsGroup.getFormFields().size() != 0)
		{
			if(previousButton != null)
			{
				PdfFormField previousFormField = getPreviousFormField();
				previousButton.setEnabled(previousFormField != null);
			}

			if(nextButton != null)
			{
				PdfFormField nextFormField = getNextFormField();
				nextButton.setEnabled(nextFormField != null);
			}
		}
	}

	/**
	 * Other field types leave the spinner text unchanged.
	 */
	public void updateSpinnerTitle()
	{
		if(activeFormField.getType() == PdfFormFieldType.listBox && spinnerButton != null)
		{
			spinnerButton.setText(((ListBox)activeFormField).getSpinnerTitle());
		}

		if(activeFormField.getType() == PdfFormFieldType.comboBox && spinnerButton != null)
		{
			spinnerButton.setText(((ComboBox)activeFormField).getSpinnerTitle());
		}
	}
	
	/**
	 * Removing the dialog before showing it makes the activity create it again for the current
	 * field instead of reusing its earlier instance.
	 */
	public void showSelectionDialog()
	{
		if(activeFormField.getType() == PdfFormFieldType.listBox && spinnerButton != null)
		{
            activity.removeDialog(59);
            activity.showDialog(59);
		}else if(activeFormField.getType() == PdfFormFieldType.comboBox && spinnerButton != null){
            activity.removeDialog(60);
            activity.showDialog(60);
		}
	}

    /**
     * Passes the typed text through CheckString.check4XMLCharacters, writes the result back into
     * the edit text, and stores it as the text box's on-screen value. Does nothing for fields of
     * other types.
     */
    private void saveEdittextValue()
    {
        if(activeFormField != null)
        {
            if(activeFormField.getType() == PdfFormFieldType.textBox && edittext != null)
            {
                TextBox tb = (TextBox)activeFormField;
                edittext.setText(CheckString.check4XMLCharacters(edittext.getText().toString()));
                tb.setValueOnScreen(edittext.getText().toString());
            }
        }
    }

	/**
	 * A missing listener or a null field is ignored.
	 */
	public void notifyChangeListener(PdfFormField formField)
	{
        if(formFillingBarListener != null && formField != null)
        {
            formFillingBarListener.onFormFieldDataChanged(formField);
        }
	}

    public void notifyCloseListener()
    {
        if(formFillingBarListener != null)
        {
            formFillingBarListener.onCloseTriggered();
        }
    }

    public void notifyNextFormFieldRequestedListener()
    {
        if(formFillingBarListener != null)
        {
            formFillingBarListener.onNextFormFieldRequested();
        }
    }

    /**
     * Reports the combo box change, shows the new choice on the spinner button, then removes
     * dialog 60 so that it is built again the next time it opens.
     */
    public void closeComboBoxDialog()
	{
        notifyChangeListener(activeFormField);
		updateSpinnerTitle();
        activity.removeDialog(60);
	}

	/**
	 * Run after the dialog code has filled the static widget fields; each widget still null is
	 * skipped.
	 */
	public void setupComboboxDialogListeners()
	{
        if(comboBoxDialogListView != null)
        {
            comboBoxDialogListView.setOnItemClickListener(new ComboBoxItemClickListener(this));
        }

		if(comboBoxDialogEditText != null)
		{
			comboBoxDialogEditText.setOnFocusChangeListener(new ComboBoxEditFocusChangeListener(this));
			comboBoxDialogEditText.addTextChangedListener(new ComboBoxEditTextWatcher(this));
            comboBoxDialogEditText.setOnClickListener(new ComboBoxEditClickListener(this));
		}

		if(comboBoxDialogRadioButton != null)
		{
			comboBoxDialogRadioButton.setOnClickListener(new ComboBoxRadioButtonClickListener(this));
		}
	}

	/**
	 * A negative position means a custom value is chosen. With position 2, only item 2 is marked
	 * selected on screen and the custom flag is set to false. With -1, no item is selected, the
	 * custom flag is set to true and the list's checked choices are cleared. Expects the list's
	 * adapter to be a FormFillingComboBoxListAdapter.
	 */
	public static void resetComboboxDialogSelection(int position)
	{
		if(comboBoxDialogListView != null)
		{
			FormFillingComboBoxListAdapter listAdapter = (FormFillingComboBoxListAdapter)comboBoxDialogListView.getAdapter();

			listAdapter.getComboBox().setCustomValueSelectedOnScreen(position < 0);

			for(int index = 0; index < listAdapter.getCount(); index++)
			{
				ListBoxItem lbi = (ListBoxItem)listAdapter.getItem(index);
				if(lbi != null)
				{
					lbi.setSelectedOnScreen(index == position);
				}
			}

			if(position < 0)
			{
				// Clearing the choices and requesting layout redraws the list with no item
				// highlighted.
				comboBoxDialogListView.clearChoices();
				comboBoxDialogListView.requestLayout();
			}
		}
	}
}
