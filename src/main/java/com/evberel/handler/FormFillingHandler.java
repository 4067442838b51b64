package com.evberel.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormFieldValueBool;
import com.evberel.pdf.forms.PdfFormFieldValueComboBox;
import com.evberel.pdf.forms.PdfFormFieldValueListBox;
import com.evberel.pdf.forms.PdfFormFieldValueRadioButton;
import com.evberel.pdf.forms.PdfFormFieldValueString;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Cares about: inner logic of the form filling process -> done on the, at the top
 * of the screen floating, editing bar.
 * 
 */
public class FormFillingHandler {
	private View formFillingBar = null;
	private EditText edittext = null;
	private CheckBox checkbox = null;
	private Button spinnerButton = null;
	private View spinnerButtonContainer;
	private Button radiogroupPrevious = null;
	private Button radiogroupNext = null;
	private RadioButton radiobutton = null;
	private Button nextButton = null;
	private Button previousButton = null;
	private ImageButton skipButton = null;

	private PdfFormsGroup formsGroup = null;
	private PdfFormField activeFormField = null;
	private boolean formFillingModeActive = false;
	private boolean listenersAttached = false;	

    private static FormFillingHandler instance;

    public static void initializeFormFillingHandler() {
        // Without a current activity no instance is created, so sharedInstance can return null.
        if (AppContext.mCurrentActivity == null) {
            return;
        }

        instance = new FormFillingHandler();

        // All bar views are looked up in the current document image, so the instance is tied to
        // that view tree until onDestroy.
        instance.setEdittext((EditText) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingEdittext));
        instance.setCheckbox((android.widget.CheckBox) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingCheckbox));
        instance.setSpinnerButtonContainer(AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSpinnerButtonContainer));
        instance.setSpinnerButton((Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSpinnerButton));
        instance.setFormFillingBar(AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingBar));
        instance.setRadiogroupNext((Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiogroupNext));
        instance.setRadiogroupPrevious((Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiogroupPrevious));
        instance.setRadiobutton((RadioButton) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingRadiobutton));
        instance.setNextButton((Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingNext));
        instance.setPreviousButton((Button) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingPrevious));
        instance.setSkipButton((ImageButton) AppContext.mCurrentDocumentImage.findViewById(R.id.FormFillingSkip));
    }

    public static FormFillingHandler sharedInstance() {
        if (instance == null) {
            FormFillingHandler.initializeFormFillingHandler();
        }

        return instance;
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

	public void setSpinnerButtonContainer(View spinnerButtonContainer) {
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

	public PdfFormsGroup getFormsGroup() {
		return formsGroup;
	}

	public void setFormsGroup(PdfFormsGroup formsGroup) {
		this.formsGroup = formsGroup;
	}

	public PdfFormField getActiveFormField() {
		// The field is only reported while the mode is active. After endFormFilling this returns
		// null.
		return formFillingModeActive ? activeFormField : null;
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

	public ImageButton getSkipButton() {
		return skipButton;
	}

	public void setSkipButton(ImageButton skipButton) {
		this.skipButton = skipButton;
	}

	public Button getPreviousButton() {
		return previousButton;
	}

	public void setPreviousButton(Button previousButton) {
		this.previousButton = previousButton;
	}

	/**
	 * After this, the next activation goes through beginFormFilling again and reattaches all
	 * listeners.
	 */
	public void resetAfterRotation() {
		this.formFillingModeActive = false;
		this.activeFormField = null;
		this.formsGroup = null;
		this.listenersAttached = false;
	}

	/**
	 * Sets up the formFilling mode (show the formFillingPanel, attach the
	 * listeners after a screenrotation the reused formPanel needs the listener
	 * again when it is opened)
	 * 
	 * @param initOnScreen
	 *            -> whether on screen values should be set.
	 */
	private void beginFormFilling(boolean initOnScreen) {
		// If the workstep tasks or the group id are missing, form filling mode stays inactive.
		// getActiveFormField then returns null and the next activation tries to begin again.
		if(WorkstepDocumentHandler.mWorkstepDocument == null || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo == null || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo == null || WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks == null)
			return;
		
		// before the formfilling begins, let the SdkHandler know, that the formFilling starts
		if(formsGroup != null && formsGroup.getId() != null)
		{
			// onWillStartTask is sent before the on-screen values are initialised and before the
			// bar is shown.
			Task formTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(formsGroup.getId());			
			SdkEventListenerWrapper.sharedInstance().onWillStartTask(formTask);			
		}
		else
		{
			// form id is null, so something went badly wrong
			return;
		}
		
		// initOnScreenValues is also what endFormFillingMode uses to undo edits, so passing true
		// starts the session without any earlier unsaved on-screen changes.
		if (initOnScreen)
			formsGroup.initOnScreenValues();

		if (formFillingBar != null)
			formFillingBar.setVisibility(View.VISIBLE);

		// this should only be attached first. after a rotation -> the dialog is
		// reused
		if (!listenersAttached)
			// attach listeners for the submitButton in the formFillingPanel bar
			attachListeners();

		formFillingModeActive = true;
	}

	/**
	 * terminates the formfillingMode: unset the data, remove from the activity,
	 * as well hide the panel
	 */
	public void endFormFilling() {
		if (formFillingModeActive == false) {
			return;
		}

		// The typed text must be copied into the text box before the edit text is cleared further
		// down, or the last input would be lost.
		commitTextBoxValue();

		if (activeFormField != null) {
			activeFormField.setSelected(false);
		}

		if (edittext != null) {
			edittext.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) AppContext.mContext
			.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(AppContext.mCurrentActivity.getWindow().getDecorView().getWindowToken(), 0);
		}
		
		if (formFillingBar != null) {
			formFillingBar.setVisibility(View.GONE);
		}

        // remove combobox dialog (if any)
    	AppContext.mCurrentActivity.removeDialog(60);
		// remove listbox list-selection dialog (if any)
    	AppContext.mCurrentActivity.removeDialog(59);
		
		// activeFormField is cleared but formsGroup is kept. endFormFillingMode reads the group
		// after this call to decide between submit, auto step and revert.
		formFillingModeActive = false;
		activeFormField = null;
		edittext.setText(null);
	
	}
	
	/**
	 * If the active formfield is a radiobutton, this method will return the next radiobutton of the same group.
	 * If the end of the group is reached, it will return the first radiobutton of this group again.
	 * You can use this method to iterate the radiobuttons.
	 * If the active formfield is not a radiobutton, this method will return null;
	 * @return
	 */	
	public PdfFormField getNextRadioButton() {
		if (formsGroup == null || formsGroup.getFormFields() == null)
			return null;
		
		if (activeFormField == null || activeFormField.getType() != PdfFormFieldType.radioButton)
			return null;
		
		com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton) activeFormField;
		RadioButtonGroup group = formsGroup.getRadioButtonGroup(radioButton.getGroupName());
		boolean foundItself = false;
		
		// Buttons are matched by identity. With buttons a, b, c and c active, the loop ends
		// without a match after c, so the method wraps to a. A group of one returns the active
		// button itself.
		for(com.evberel.workstepcontroller.RadioButton radio : group.getRadioButtons())
		{
			if(radio == radioButton)
			{
				foundItself = true;
				continue;
			}
			
			if(foundItself)
				return radio;
		}
		
		// last radiobutton has been reached -> return to the first one
		return group.getRadioButtons().get(0);

	}
	
	/**
	 * If the active formfield is a radiobutton, this method will return the previous radiobutton of the same group.
	 * If the start the group is reached, it will return the last radiobutton of this group again.
	 * You can use this method to iterate the radiobuttons in the reverse order.
	 * If the active formfield is not a radiobutton, this method will return null;
	 * @return
	 */
	public PdfFormField getPreviousRadioButton() {
		if (formsGroup == null || formsGroup.getFormFields() == null)
			return null;
			
		if (activeFormField == null || activeFormField.getType() != PdfFormFieldType.radioButton)
			return null;
			
		com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton) activeFormField;
		RadioButtonGroup group = formsGroup.getRadioButtonGroup(radioButton.getGroupName());
		boolean foundItself = false;
		
		// The iterator starts past the last element and walks backwards. With a, b, c and a
		// active, nothing follows a, so the method wraps to c.
		ListIterator<com.evberel.workstepcontroller.RadioButton> it = group.getRadioButtons().listIterator(group.getRadioButtons().size());
		while(it.hasPrevious())
		{
			com.evberel.workstepcontroller.RadioButton radio = it.previous();
			if(radio == radioButton)
			{
				foundItself = true;
				continue;
			}
			
			if(foundItself)
				return radio;
		}
		
		// top reached -> return from bottom
		return group.getRadioButtons().get(group.getRadioButtons().size() - 1);
	}

	/**
	 * Iterates through the current formsGroup starting at the currently active
	 * form field and returns the next form field in the group that is not readonly
	 * 
	 * @return <code>null</code>, if there isn't a next editable form field.
	 */
	public PdfFormField getNextFormField() {
		if (formsGroup == null || formsGroup.getFormFields() == null)
			return null;

		// Scan starts right after the active field. For example, with 5 fields and the active one
		// at index 2, indexes 3 and 4 are checked. If the active field is not in the list, indexOf
		// gives -1 and the scan starts at index 0.
		for (int i = formsGroup.getFormFields().size(), j = formsGroup
		.getFormFields().indexOf(activeFormField); ++j < i;) {

			PdfFormField formField = formsGroup.getFormFields().get(j);
			if (formField.isReadonly())
				continue;

			// in case of radiobuttons we need some check to avoid handling of
			// more than 1 radiobutton of the same group
			if (activeFormField.getType() == PdfFormFieldType.radioButton
					&& formField.getType() == PdfFormFieldType.radioButton) {
				if (activeFormField.getType() == PdfFormFieldType.radioButton
						&& formField.getType() == PdfFormFieldType.radioButton) {
					com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton) activeFormField;
					com.evberel.workstepcontroller.RadioButton curRadioButton = (com.evberel.workstepcontroller.RadioButton) formField;
					if (!activeRadioButton.getGroupName().equals(curRadioButton.getGroupName()))
						return formField;
				}
				continue;
			}
			return formField;
		}
		// last formfield -> no next one available
		return null;
	}

	/**
	 * Iterates through the current formsGroup starting at the currently active
	 * form field and returns the previous form field in the group that is not readonly
	 * 
	 * @return <code>null</code>, if there isn't a previous editable form field.
	 */
	public PdfFormField getPreviousFormField() {
		if (formsGroup == null || formsGroup.getFormFields() == null)
			return null;

		// Scan goes backwards from just before the active field. Active at index 2 checks 1, then
		// 0. Active not in the list gives -2 at once and returns null.
		for (int j = formsGroup.getFormFields().indexOf(activeFormField); --j >= 0;) {

			PdfFormField formField = formsGroup.getFormFields().get(j);
			if (formField.isReadonly())
				continue;

			// in case of radiobuttons we need some check to avoid handling of
			// more than 1 radiobutton of the same group
			if (activeFormField.getType() == PdfFormFieldType.radioButton
					&& formField.getType() == PdfFormFieldType.radioButton) {
				if (activeFormField.getType() == PdfFormFieldType.radioButton
						&& formField.getType() == PdfFormFieldType.radioButton) {
					com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton) activeFormField;
					com.evberel.workstepcontroller.RadioButton curRadioButton = (com.evberel.workstepcontroller.RadioButton) formField;
					if (!activeRadioButton.getGroupName().equals(
							curRadioButton.getGroupName()))
						return formField;
				}
				continue;
			}
			return formField;
		}
		// first formfield -> no previous one available
		return null;
	}

	/**
	 * Activates the next form field given. 
	 * @param formField
	 *            The form field to activate
	 * @param openDialog
	 *            Open the dialog, if not already shown. (For Listbox/Combobox)
	 * @param toggleCheckbox
	 *            Invert the value from the checkbox (e.g., From activating next
	 *            field event)
	 * @param initOnScreen
	 *            Whether on screen values should be set when form filling begins.
	 */
	public void activateFormField(PdfFormField formField, boolean openDialog,
			boolean toggleCheckbox, boolean initOnScreen) {
		// The previous text box must get its text before the edit text is overwritten with the new
		// field's value below.
		commitTextBoxValue();

		if (activeFormField != null) {
			activeFormField.setSelected(false);
		}

		formField.setSelected(true);
		// The forms group is always taken from the field, so activating a field of another group
		// switches the current group as well.
		formsGroup = formField.getFormsGroup();
		activeFormField = formField;

		// Form filling is only begun on the first activation. Later activations in the same
		// session reuse the bar and its listeners.
		if (formFillingModeActive == false)
			beginFormFilling(initOnScreen);

		if (toggleCheckbox) {
			if (activeFormField.getType() == PdfFormFieldType.checkBox) {
				com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox) activeFormField;
				checkbox.setCheckedOnScreen(!checkbox.isCheckedOnScreen());
			} else if (activeFormField.getType() == PdfFormFieldType.radioButton) {
				// Checking a radio button first unchecks the whole group, so at most one button of
				// a group is checked on screen.
				com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton) activeFormField;
				RadioButtonGroup group = formsGroup.getRadioButtonGroup(radioButton.getGroupName());
				group.uncheckAll();
				radioButton.setCheckedOnScreen(true);
			}
		}

		if (activeFormField.getType() == PdfFormFieldType.checkBox && checkbox != null) {
			// setChecked on the bar widget fires the attached change listener when the state
			// differs, which writes the same value back and redraws the document view.
			checkbox.setChecked(((com.evberel.workstepcontroller.CheckBox) activeFormField).isCheckedOnScreen());
			formFillingBar.requestFocus();
		}
		if (activeFormField.getType() == PdfFormFieldType.textBox && edittext != null) {
			edittext.setText(((TextBox) activeFormField).getValueOnScreen());
			edittext.setSelection(edittext.getText().length());
		}
		if (activeFormField.getType() == PdfFormFieldType.radioButton && radiobutton != null) {
			radiobutton.setChecked(((com.evberel.workstepcontroller.RadioButton) activeFormField).isCheckedOnScreen());
			formFillingBar.requestFocus();
		}

		updateSpinnerTitle();

		if (edittext != null) {
			edittext.setVisibility(activeFormField.getType() == PdfFormFieldType.textBox ? View.VISIBLE
					: View.GONE);
		}
		
		if (edittext != null && activeFormField.getType() == PdfFormFieldType.textBox) {
			TextBox textBox = (TextBox)activeFormField;
			// The password and multi-line bits are set or cleared on every activation, so a flag
			// left by the previous text box does not carry over to the next one.
			int inputType = edittext.getInputType();
			if (textBox.isPassword())
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			else
				inputType &= ~(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			if (textBox.isMultiLine())
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			else
				inputType &= ~(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			
			edittext.setInputType(inputType);
			// setFilters replaces the whole filter array. A max length of 0 or less installs an
			// empty array and removes the limit of the previous field.
			if (textBox.getMaxLength() > 0)
				edittext.setFilters( new InputFilter[] { new InputFilter.LengthFilter(textBox.getMaxLength()) } );
			else
				edittext.setFilters( new InputFilter[] {} );
			
			edittext.requestFocus();
			edittext.setSelection(edittext.getText().length());
			InputMethodManager imm = (InputMethodManager) AppContext.mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			imm.showSoftInput(edittext,InputMethodManager.SHOW_IMPLICIT); 
			}
		
		if (checkbox != null) {
			checkbox.setVisibility(activeFormField.getType() == PdfFormFieldType.checkBox ? View.VISIBLE
					: View.GONE);
		}

		// hide spinner, when no entries exists
		if (spinnerButton != null && spinnerButtonContainer != null) {
			boolean visible = false;
			if (activeFormField.getType() == PdfFormFieldType.listBox && !((ListBox) activeFormField).isEmpty())
				visible = true;
			else if (activeFormField.getType() == PdfFormFieldType.comboBox &&	!((ComboBox) activeFormField).isEmpty())
				visible = true;
	
			if (visible) {
				spinnerButtonContainer.setVisibility(View.VISIBLE);
				spinnerButton.setVisibility(View.VISIBLE);
			} else {
				spinnerButtonContainer.setVisibility(View.GONE);
				spinnerButton.setVisibility(View.GONE);
			}
		}

		// The radio group arrows and the radio widget are shown only for radio buttons, so they
		// are hidden again when moving to any other type.
		if (radiogroupNext != null)
			radiogroupNext.setVisibility(activeFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		if (radiogroupPrevious != null)
			radiogroupPrevious.setVisibility(activeFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);
		if (radiobutton != null)
			radiobutton.setVisibility(activeFormField.getType() == PdfFormFieldType.radioButton ? View.VISIBLE : View.GONE);

		enableDisableNavigationButtons();
		
		// we got a new FormField -> it could happen, that the skip formfield button has to be de-/activated at this point
		if(formsGroup != null)
			skipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(formsGroup.getId()));

		// The selection dialog is opened last, after the bar reflects the new field.
		if (openDialog) {
			showSelectionDialog();
		}
	}

	/**
	 * En/disable navigation buttons
	 */
	public void enableDisableNavigationButtons() {
		// no more fields -> disable "Next"/"Previous" buttons.
		if (formsGroup == null || formsGroup.getFormFields() == null
				|| formsGroup.getFormFields().size() == 0)
			return;

		// The enabled state uses the same scans as the navigation itself, so a disabled button
		// means the matching step would return null.
		if (previousButton != null)
			previousButton.setEnabled(getPreviousFormField() != null);

		if (nextButton != null)
			nextButton.setEnabled(getNextFormField() != null);
	}

	/** Set the button title of the listbox/combobox (spinner). */
	public void updateSpinnerTitle() {
		// activeFormField must be set before this is called. The spinner title only changes for
		// list and combo boxes.
		if (activeFormField.getType() == PdfFormFieldType.listBox
				&& spinnerButton != null)
			spinnerButton
					.setText(((ListBox) activeFormField).getSpinnerTitle());
		if (activeFormField.getType() == PdfFormFieldType.comboBox
				&& spinnerButton != null)
			spinnerButton
					.setText(((ComboBox) activeFormField).getSpinnerTitle());
	}

	/**
	 * Fulfill initialization of the formFillingBar. (Set change listeners)
	 */
	private void attachListeners() {
		if (spinnerButton != null) {
			// All listeners read activeFormField when the event fires, so this one set serves
			// every field the bar shows.
			spinnerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showSelectionDialog();
				}
			});
		}

		if (checkbox != null) {
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// A check change while another field type is active is ignored.
					if (activeFormField.getType() == PdfFormFieldType.checkBox) {
						((com.evberel.workstepcontroller.CheckBox) activeFormField)
								.setCheckedOnScreen(isChecked);
						notifyChangeListener(activeFormField);
					}
				}
			});
		}

		if (formFillingBar != null) {
			formFillingBar.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Space toggles a check box or checks a radio button from the bar itself.
					// Returning false below lets the event continue to the normal handling.
					if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_SPACE) {
						if (activeFormField.getType() == PdfFormFieldType.checkBox) {
							com.evberel.workstepcontroller.CheckBox activeCheckbox = (com.evberel.workstepcontroller.CheckBox) activeFormField;
							activeCheckbox.setCheckedOnScreen(!activeCheckbox
									.isCheckedOnScreen());
							checkbox.setChecked(activeCheckbox.isCheckedOnScreen());
							notifyChangeListener(activeFormField);
						} else if (activeFormField.getType() == PdfFormFieldType.radioButton) {
							((com.evberel.workstepcontroller.RadioButton) activeFormField).setCheckedOnScreen(true);
							radiobutton.setChecked(true);

							notifyChangeListener(activeFormField);
						}
					} else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
						if (getNextFormField() != null)
							notifyNextFormFieldRequestedListener();
						else
							notifyCloseListener();
					}
					return false;
				}
			});
		}

		if (edittext != null) {
			edittext.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter only moves on while the text has at most one line, so text with
					// several lines keeps Enter for line breaks.
					if (event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER
							&& edittext.getLineCount() <= 1) {
						if (getNextFormField() != null)
							notifyNextFormFieldRequestedListener();
						else
							notifyCloseListener();
					}
					return false;
				}
			});
		}

		if (radiobutton != null) {
			radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					if (activeFormField.getType() == PdfFormFieldType.radioButton) {
						com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton) activeFormField;
						// Only checking unchecks the rest of the group. Unchecking the active
						// button leaves the other buttons as they are.
						if (radiobutton.isChecked()) {
							RadioButtonGroup group = formsGroup.getRadioButtonGroup(activeRadioButton.getGroupName());
							group.uncheckAll();
						}

						activeRadioButton.setCheckedOnScreen(radiobutton.isChecked());
						notifyChangeListener(activeFormField);
					}
				}
			});
		}

		listenersAttached = true;
	}

	/** Show list-selection dialog (if applicable) */
	public void showSelectionDialog() {
		// Dialog 59 serves list boxes and 60 combo boxes. Removing it first makes Activity build
		// the dialog anew for the current field instead of reusing the cached one. An empty box
		// removes the dialog without showing it.
		if (activeFormField.getType() == PdfFormFieldType.listBox && spinnerButton != null) {
            AppContext.mCurrentActivity.removeDialog(59);
            if (!((ListBox) activeFormField).isEmpty())
            	AppContext.mCurrentActivity.showDialog(59);
		} else if (activeFormField.getType() == PdfFormFieldType.comboBox && spinnerButton != null) {
            AppContext.mCurrentActivity.removeDialog(60);
            if (!((ComboBox) activeFormField).isEmpty())
            	AppContext.mCurrentActivity.showDialog(60);
		}
	}

	/** Set value from edit-text to the active edit-box. (Before activation of new field) */
	private void commitTextBoxValue() {
		// Nothing is committed when no field is active or the active one is not a text box.
		if (activeFormField == null)
			return;
		if (activeFormField.getType() == PdfFormFieldType.textBox && edittext != null) {
			TextBox textBox = (TextBox) activeFormField;
			// The text passes through check4XMLCharacters and is written back into the edit text,
			// so the screen shows the same value that the text box stores.
			edittext.setText(CheckString.check4XMLCharacters(edittext.getText().toString()));
			textBox.setValueOnScreen(edittext.getText().toString());
		}
	}

	/** 
	 * Calls the onFormFieldDataChanged
	 * @param activeEditBoxPage the form field whose data changed
	 */
	public void notifyChangeListener(PdfFormField activeEditBoxPage) {
		// A null field is ignored.
		if(activeEditBoxPage != null)
			onFormFieldDataChanged(activeEditBoxPage);
	}

	/**
	 * When a form panel gets closed the default action is to submit the group
	 * so this the same call.
	 */
	public void notifyCloseListener() {
		onCloseTriggered();
	}

	/**
	 * When we request a next formField to be active (Enter or Tab we handle it
	 * the same)
	 */
	public void notifyNextFormFieldRequestedListener() {
		onNextFormFieldRequested();
	}

	/** Close combobox (via set new value), when dialog item is clicked */
	public void closeComboBoxDialog() {
		notifyChangeListener(activeFormField);
		updateSpinnerTitle();
		AppContext.mCurrentActivity.removeDialog(60);
	}

	/** Setup eventlisteners (will change when the dialog popup onscreen again) */
	public void setupComboboxDialogListeners() {
		// The dialog views live in the static fields below. This must be called again whenever
		// they are replaced, or the new views have no listeners.
		if (comboBoxDialogListView != null)
        comboBoxDialogListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Picking a list item selects only that item and turns off the custom
                        // value before the dialog closes.
                        FormFillingHandler.resetComboboxDialogSelection(position);
                        
                        if (comboBoxDialogRadioButton != null)
                            comboBoxDialogRadioButton.setChecked(false);
                        
                        if (comboBoxDialogEditText != null)
                            comboBoxDialogEditText.clearFocus();
                        
                        closeComboBoxDialog();
                    }
                });
		
        if (comboBoxDialogEditText != null) {
        comboBoxDialogEditText.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus)
                            return;
                        if (comboBoxDialogEditText != null)
                            comboBoxDialogEditText.setSelection(comboBoxDialogEditText.getText().length());

                        if (comboBoxDialogRadioButton != null)
                            comboBoxDialogRadioButton.setChecked(true);

                        // Focusing the custom text selects the custom value (-1) and clears every
                        // list item.
                        FormFillingHandler.resetComboboxDialogSelection(-1);
                    }
                });
        comboBoxDialogEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                        ((FormFillingComboBoxListAdapter) comboBoxDialogListView.getAdapter())
                                .getComboBox().setCustomValueOnScreen(comboBoxDialogEditText.getText().toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
        comboBoxDialogEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (comboBoxDialogRadioButton != null)
                            comboBoxDialogRadioButton.setChecked(true);
                        FormFillingHandler.resetComboboxDialogSelection(-1);
                    }
                });
        }
        if (comboBoxDialogRadioButton != null) {
        	comboBoxDialogRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormFillingHandler.resetComboboxDialogSelection(-1);
                        // The radio closes the dialog only when a custom value has already been
                        // entered. Otherwise it just selects the empty custom entry.
                        if (((ComboBox) activeFormField).getCustomValueOnScreen() != null
                                && ((ComboBox) activeFormField).getCustomValueOnScreen()
                                        .length() > 0)
                            closeComboBoxDialog();
                    }
        	});
        }
	}

	// ComboBoxDialog
	public static ListView comboBoxDialogListView = null;
	public static EditText comboBoxDialogEditText = null;
	public static RadioButton comboBoxDialogRadioButton = null;

	/**
	 * Reset all selections in the list, set the selection of the given
	 * position
	 */
	public static void resetComboboxDialogSelection(int position) {
		if (comboBoxDialogListView == null)
			return;
		FormFillingComboBoxListAdapter arrayAdapter = (FormFillingComboBoxListAdapter) comboBoxDialogListView
				.getAdapter();
		// position < 0 means the custom value. Otherwise exactly the item at position is selected.
		// For example, position 2 of 4 items selects item 2 only and turns the custom value off.
		arrayAdapter.getComboBox().setCustomValueSelectedOnScreen(position < 0); // custom value selected, when no list position given
		for (int i = 0; i < arrayAdapter.getCount(); ++i) {
			ListBoxItem item = (ListBoxItem) arrayAdapter.getItem(i);
			if (item != null) {
				item.setSelectedOnScreen(i == position);
			}
		}
		
        // List choices are cleared only for the custom value, so no list row stays highlighted.
        if (position < 0) {
            comboBoxDialogListView.clearChoices();
            comboBoxDialogListView.requestLayout();            
        }
	}

    /** Exit form-filling mode (and commit or rollback changes) */
    public static boolean endFormFillingMode(boolean ok) {
        // Returns false without any effect when no handler exists or form filling is not active.
        if (instance != null && instance.isFormFillingModeActive()) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.unsetAktPdfFormField();
                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();                                       
            }
            FormFillingHandler.sharedInstance().endFormFilling();
            // endFormFilling has already copied the edit text into the active text box, so
            // hasChangedOnScreen below also sees text typed just before closing. The forms group
            // stays set after endFormFilling, which is why it can still be read here.
            PdfFormsGroup previousFormsGroup = FormFillingHandler.sharedInstance().getFormsGroup();        
            
            // show actions-toolbar (if not already visible)
            if (AppContext.mCurrentDocumentImage != null)
                AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);
  
            // ok with changes submits the group. ok without changes only advances auto stepping.
            // Cancel (ok false) resets the on-screen values of the group to undo the edits.
            if (previousFormsGroup != null) {
                if (ok && previousFormsGroup.hasChangedOnScreen()) {
                submitFormsGroup(previousFormsGroup, WorkstepDocumentHandler.mWorkstepDocument);
                }
                else if(ok && !previousFormsGroup.hasChangedOnScreen()) {
                	// nothing has changed, nothing to do, but we have to update the autostepping
                	AutoSteppingHandler.autoStepNext();
                }
                else if (!ok) {
                	FormFillingHandler.sharedInstance().getFormsGroup().initOnScreenValues(); // reverse changes
                }
            }
            
            // update thumbnails        
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            
            // didFinishTask is sent only when the group was confirmed, not when it was cancelled
            // or skipped.
            if(ok)
            {
            	Task formTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(previousFormsGroup.getId());
            	SdkEventListenerWrapper.sharedInstance().didFinishTask(formTask);
            }

        return true;
        }       
        return false;
    }

    /**
     * Does the fillForms... call offline.
     * 
     * The request data is stored in the workstep document, so the call can be
     * executed when the device is online again.
     * @param workstepWebserviceRequestData
     */
    public static void offlineFillFormsGroup(WorkstepWebserviceRequestData workstepWebserviceRequestData)
    {
    	// The key of the pair is the doc ref number and the value is the page. The view state of
    	// the current page is saved before the request is applied.
    	SIGNificantDataPair<Integer, Integer> refAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, refAndPage.getValue(), refAndPage.getKey());
        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
        // Transaction information is only generated outside the standalone app.
        if(!AppContext.isStandaloneApp())
        	workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
    	WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);        
        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineFillFormsGroup(workstepWebserviceRequestData.mFormsGroup);
        // map the task states to the confirm-reading rectangles
        ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();              
        WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, true);
        AppMembers.sOfflineResult =  WebServiceResult.FilledFormsGroup_v1;

        // In the standalone app the result is handled later by standaloneFillFormsGroup, after the
        // PDF has been rewritten.
        if(!AppContext.isStandaloneApp())
        {
            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
        }
 	
    }
    
    /**
     * this is the PdfDocument Tool - version to fill the forms group. 
     * 
     * <ul><li>perform the document changes, </li>
     * 	   <li>the icon - thumbnail and </li>
     * 	   <li>the rendering in the currentBitmap and </li>
     * 	   <li>save the changes in the modifiedWorkstepDocumentTree.</li></ul>
     * 
     * @param webserviceRequest the fillForms(...) call from ws-api
     */
    public static void standaloneFillFormsGroup(WorkstepWebserviceRequestData webserviceRequest)
    {
    	// get the path to the pdf file that needs to be modified
		final File standaloneWorkstepFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
		// The source file is taken from the last offline file name before any name is popped
		// below.
		final File pdfFile = new File(standaloneWorkstepFilePath, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
		
		// perform the actual form filling
		offlineFillFormsGroup(webserviceRequest);
		// perform the text annotations as well, and render them into the forms group document
		TextAnnotateHandler.offlineTextAnnotate(webserviceRequest, WorkstepDocumentHandler.mWorkstepDocument);
		// The annotations are copied, so later changes to the view's list do not reach the
		// background thread.
		final ArrayList textAnnotations = new ArrayList(webserviceRequest.mTextAnnotations);
		
		// With annotations, the last file name is popped, so the filled PDF below is written under
		// the name that remains last instead of under an additional one.
		if(!textAnnotations.isEmpty()) // pop the document name, if we changed the document - so we don't create several documents
			WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();	
		
		// show a progress dialog while the document is transformed
		Bundle arguments = new Bundle();
		arguments.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogFillFormsTitle));
		arguments.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogFillFormsMessage));
		arguments.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
		arguments.putBoolean("progress_dialog_cancelable", false);
		
		// Dialog 55 is the non-cancelable progress spinner. It is removed both on success and on
		// failure.
		AppContext.mCurrentActivity.showDialog(55, arguments);
		
		// transfer the formFields to not iterate over the FormsGroupobject we need to iterate over the formFields to set the result into the pdf document
		final ArrayList<PdfFormField> formFields = webserviceRequest.mFormsGroup.getFormFields();
		
		// here we go - not blocking the ui thread
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				PdfDocument currentPdfDocument = null;
				try
				{
					String password = WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword;
					currentPdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(pdfFile, password, true, textAnnotations);					
										
					ArrayList<PdfFormFieldValue> fieldValues = new ArrayList<PdfFormFieldValue>();
					PdfFormFieldValue formFieldValue = null;
					// transform the pdfFormFields from the forms group to the right
					// PdfFormFieldResults with the key = id (to find the right
					// formFieldFormType and result = currently onScreenValue
					for (PdfFormField formField : formFields) {
						// Only fields that have changed and are not readonly are written into the
						// PDF.
						if(formField.hasChanged() == false || formField.isReadonly())
							continue;

						if (formField instanceof TextBox) {
							formFieldValue = new PdfFormFieldValueString();
				                ((PdfFormFieldValueString) formFieldValue).mValue = ((TextBox) formField).getValue();							
						} else if (formField instanceof com.evberel.workstepcontroller.RadioButton) {
							formFieldValue = new PdfFormFieldValueRadioButton();
				                ((PdfFormFieldValueRadioButton)formFieldValue).mSelectedRadioButtonId = formField.getId();
						} else if (formField instanceof ListBox) {
							formFieldValue = new PdfFormFieldValueListBox();
							ArrayList<ListBoxItem> items = ((ListBox) formField).getItems();
							ArrayList<ListBoxItem> checkedItems = new ArrayList<ListBoxItem>();
							ArrayList<String> checkedIds = new ArrayList<String>();
							for (ListBoxItem item : items)
								if (item.isSelected())
									checkedIds.add(item.getValue());
							((PdfFormFieldValueListBox)formFieldValue).mSelectedItems = checkedIds;							
						} else if (formField instanceof ComboBox) {
							formFieldValue = new PdfFormFieldValueComboBox();
							// A combo box writes its custom value when that is selected. Otherwise
							// it writes the value of the last selected item, or "" when none is
							// selected.
							String selectedValue = "";
							if (((ComboBox) formField).isCustomValueSelected())
								selectedValue = ((ComboBox) formField).getCustomValue();
							else {
								for (ListBoxItem item : ((ComboBox) formField).getItems())
									if (item.isSelected())
										selectedValue = item.getValue();
							}
								((PdfFormFieldValueComboBox) formFieldValue).mValue = selectedValue;
						} else if (formField instanceof com.evberel.workstepcontroller.CheckBox) {
							formFieldValue = new PdfFormFieldValueBool();
							((PdfFormFieldValueBool)formFieldValue).mValue = ((com.evberel.workstepcontroller.CheckBox) formField)
									.isChecked();
						}
						
						formFieldValue.mKey = formField.getId();
						fieldValues.add(formFieldValue);
					}
					// filled pdf saved into last offline file name
									
					final File destinationFile = new File(standaloneWorkstepFilePath, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
		
					// do the actual form filling and save the result as the pop'd file name
					StandaloneWorkstepHandler.setFormFields(currentPdfDocument, password, true, fieldValues, true, destinationFile);
					
					//for the thumbnails
					currentPdfDocument = new PdfDocument(destinationFile.getAbsolutePath(), password);					
					int documentIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
					BitmapReference bref = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(documentIndex);
					String path = bref.getPath2File();
					
					// The page argument is one more than the document index. For example, index 0
					// renders page 1.
					currentPdfDocument.RenderPage(documentIndex + 1, bref.getDPI(), true, path);
					currentPdfDocument.Close();
					currentPdfDocument = null;
					
					// Run this back on the UI Thread
					AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {							
							// remove progress dialog
							AppContext.mCurrentActivity.removeDialog(55);
							// The result, the thumbnails and the dialog removal run on the UI
							// thread after rendering has finished.
							DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
							// update thumbnails        
					        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
					            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
						}
					});
				} catch(Exception e) {
					e.printStackTrace();
					if (currentPdfDocument != null) {
						try {
							currentPdfDocument.Close();
						} catch (Exception closeException) {
							closeException.printStackTrace();
						}
						currentPdfDocument = null;
					}
					
					AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// remove progress dialog
							AppContext.mCurrentActivity.removeDialog(55);
							Bundle arguments = new Bundle();
							arguments.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
							arguments.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_fillforms_standalone_workstep));
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, arguments);
						}
					});
					
					// if the error occurs, while we are in autostepping mode, we have to immediately stop it.
					if(AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
						AutoSteppingHandler.autoStepCanceled();
					
					// undo the last taskstate to go back to the state before this function was called
					AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The task state was already changed by offlineFillFormsGroup before
							// the thread started. Undoing it returns to the state before this
							// call.
							WorkstepDocumentHandler.undoWorkstep_v1();
							
						}
					});
					
			
				}
			}			
		});
		
		thread.start();
	
    }
    
    /**
     * Submits the FormsGroup to the server with an asyncTask, or fills it
     * offline / standalone.
     * 
     * @param group
     * @param workstepDocument
     */
    private static void submitFormsGroup(PdfFormsGroup group, WorkstepDocument workstepDocument)
    {
        if(workstepDocument == null)
        {
                return;
        }       

        WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
        workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
        workstepWebserviceRequestData.mFormsGroup = group;
        workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

        // Online and not syncable goes to the server. Offline or syncable documents are filled
        // locally, standalone or offline.
        if(!AppMembers.sIsOffline && workstepDocument.isNotSyncable())
        {
                // Any earlier web service task is removed before a new one is created.
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                SIGNificantLog.d("FillFormsGroup_v1, start des backgroundtasks!");

                // The offline result is cleared, so a result left from an earlier offline fill is
                // not mixed up with this call.
                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

                // The auth headers are set before they are copied into the shared web service
                // below.
                WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);

                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
                // the transaction information is built from the workstep document
                TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());
                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFillFormsMessage);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFillFormsTitle);				

                ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
                workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);

                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

                DocumentImage.mAsyncWebServiceTask.execute(workstepWebserviceRequestData.mWebServiceCall);
        }
        /**
         * if we are in offline mode, or the document is syncable, the standalone or offline method will be called
         */
        else
        {	        	
            if(AppContext.isStandaloneApp())
            {
            	standaloneFillFormsGroup(workstepWebserviceRequestData);
            }
            else
            {
            	// Outside the standalone app, text annotations are applied before the form values.
            	// The standalone path applies them after.
            	TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
            	offlineFillFormsGroup(workstepWebserviceRequestData);
           	}
        }
    }

    public static boolean skipFormsGroup() {
    	// Skipping ends with ok false, so the group's edits are reverted. Auto stepping advances
    	// even when form filling was not active.
    	boolean endFormfillingdSuccessfully = FormFillingHandler.endFormFillingMode(false);
    	AutoSteppingHandler.autoStepNext();
    	return endFormfillingdSuccessfully;
    }
    
    /**
     * Checks whether the forms group of the given task has an editable (not readonly) field
     * @return true, if there is at least one editable form field
     */
    public static boolean hasTaskEditableForm(Task task)
    {
    	PdfFormsGroup formsGroup = getFormsGroupByTask(task);
    	
    	if (formsGroup == null)
            return false;
    	
        // Check for readonly fields
    	boolean hasNonReadonlyFields = false;
        // A group without fields counts as having no editable field.
        for (PdfFormField formField : formsGroup.getFormFields()) {
        	if (formField.isReadonly() == false) {
        		hasNonReadonlyFields = true;
        		break;
        	}
        }
        
        return hasNonReadonlyFields;
    }
    
    
    public static PdfFormsGroup getFormsGroupByTask(Task task)
    {
    	PdfFormsGroup formsGroup = null;
    	
        if (WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms != null
                && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
            // Check if forms-group has the ID of the task
            for (PdfFormsGroup group : WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPdfForms
                    .getPdfFormsGroups()) {
                // The first group whose id equals the task id wins. The method returns null when
                // the workstep info or its forms are missing.
                if (group.getId().equals(task.mID)) {
                	formsGroup = group;
                    break;
                }
            }
        }
        
        return formsGroup;
    }
    
    /**
     * Gets the, for the given task information, needed pageNumber and docRefNumber
     * @param task
     * @param openForm
     * @param skipReadonlyGroup skip the forms group, if it has no editable form field
     * @return the first value is the docRefNumber, the second one the pageNumber
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(Task task, boolean openForm, boolean skipReadonlyGroup) {
        // default for docRef and page
        int docRefNumber = 1;
        int pageNumber = 0;

        // A disabled task or a locked document never starts form filling. It only switches to the
        // task's page when it is not already shown.
        if(!task.mIsEnabled || SdkManager.sharedInstance().isDocumentLocked())
        {
        	// The default page value -1 never equals pageNumber - 1 for a page of 1 or more, so
        	// without a document view the page is always set.
        	SIGNificantDataPair<Integer, Integer> refAndPage = new SIGNificantDataPair<Integer, Integer>(1,-1);
            if (AppMembers.sDocumentView != null) {
                refAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            }
            
        	pageNumber = task.getCorrespondingPage();
        	// The task page counts from 1 and the pair value from 0. For example, task page 3
        	// matches a current value of 2 and no switch happens.
        	if (refAndPage.getValue() != pageNumber - 1) {
        		AppContext.getDocumentImage().setPageBitmap(pageNumber - 1, task.getDocRefNumber(), ZoomMode.FullPage);
        	}
        	return new SIGNificantDataPair<Integer,Integer>(docRefNumber, pageNumber);
        }
        
        PdfFormsGroup formsGroup = FormFillingHandler.getFormsGroupByTask(task);		
        
        // Without a group, the defaults doc ref 1 and page 0 are returned.
        if (formsGroup != null) {
            PdfFormField activeFormField = null;

            // Go through form fields and check if there is one that is editable
            for (PdfFormField pdfFormField : formsGroup.getFormFields()) {
                if (pdfFormField.isReadonly() == false) {
                    activeFormField = pdfFormField;
                    break;
                }
            }

            // Navigate corresponding page
            if (activeFormField != null) {
                // The first editable field is activated with its selection dialog opened. The
                // returned doc ref and page come from the group's first field, which may be
                // readonly.
                FormFillingHandler.activateFormFillingMode(activeFormField, true, false, true);

                // Set docRef and page
                docRefNumber = formsGroup.getFirstFormField()
                        .getDocRefNumber();
                pageNumber = formsGroup.getFirstFormField().getPositionPage();
            } else if (skipReadonlyGroup) {
            	skipFormsGroup();
            } else {
                PdfFormField targetFormField = formsGroup.getFirstFormField();

                // Check if bitmap reference has changed
                int targetDocIndex = WorkstepDocumentHandler.mWorkstepDocument
                        .getDocumentIndexForPageIndexInDocReference(
                        		targetFormField.getPositionPageIndex(),
                        		targetFormField.getDocRefNumber());
                if (AppMembers.sDocumentView.getCurrentItem() != targetDocIndex) {
                    AppContext.getDocumentImage().setPageBitmap(targetFormField.getPositionPageIndex(), targetFormField.getDocRefNumber(), ZoomMode.FullKeep);
                }

                // Navigate to form field
                AppMembers.sDocumentView.navigateToRect(targetFormField.getScreenRect());
            }

        }

        return new SIGNificantDataPair<Integer, Integer>(docRefNumber, pageNumber);
    }
    
    /**
     * Activate form field
     * @param pdfFormField
     * @param openDialog
     * @param toggleCheckbox
     * @param initOnScreen
     */
    public static void activateFormFillingMode(PdfFormField pdfFormField, boolean openDialog,
            boolean toggleCheckbox, boolean initOnScreen) {
        // The thumbnails are hidden even when the call then returns early for a null field or a
        // locked document.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            // disable thumbnail-view
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }
        
        // A null field does nothing more. This is how Next or Previous at the end of a group stays
        // on the current field.
        if (pdfFormField == null)
            return;

        // Do not enable formfilling mode if document is locked (signed) to
        // avoid reading-/form-filling-mode enabled at the same time.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            return;
        }

        // hide action- and navigation-bar anyway
        if (AppContext.mCurrentDocumentImage != null)
            AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);

        
        // Check if bitmap reference has changed
        int targetDocIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pdfFormField.getPositionPageIndex(), pdfFormField.getDocRefNumber());
        // The page bitmap is only replaced when the target field lies on another document index.
        if (AppMembers.sDocumentView.getCurrentItem() != targetDocIndex) {
            AppContext.getDocumentImage().setPageBitmap(pdfFormField.getPositionPageIndex(), pdfFormField.getDocRefNumber(), ZoomMode.FullKeep);
        }

        // Navigate to form field
        AppMembers.sDocumentView.navigateToRect(pdfFormField.getScreenRect());
        if (AppMembers.sDocumentView.getCurView() != null) {
            AppMembers.sDocumentView.getCurView().mAktZoomMode = ZoomMode.FullKeep;
        }

        if (AppMembers.sDocumentView.getAktPdfFormField() != pdfFormField) {
            AppMembers.sDocumentView.setAktPdfFormField(pdfFormField);
        }

        // This uses instance directly, so initializeFormFillingHandler must already have created
        // it.
        instance.activateFormField(pdfFormField, openDialog, toggleCheckbox, initOnScreen);
    }
	
	
	
    /** Call after every init of the main-view */
    public static void init(DocumentImage documentImage) {
    	// This is called after every creation of the main view, because the buttons are new view
    	// objects each time.
    	View cancelButton = (ImageButton) documentImage.findViewById(R.id.FormFillingCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
        
                @Override
                public void onClick(View v) {
                    // cancelling the form filling also stops the auto stepping
                    AutoSteppingHandler.autoStepCanceled();
                    SdkManager.sharedInstance().endFormFillingMode(false);
                }
            });
        }
        View okButton = (ImageButton) documentImage.findViewById(R.id.FormFillingOk);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	SdkManager.sharedInstance().endFormFillingMode(true);
                }
            });
        }
        View skipButton = (ImageButton) documentImage.findViewById(R.id.FormFillingSkip);
        if (skipButton != null){
        	skipButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v){
        			SdkManager.sharedInstance().skipFormsGroup();
        		}
        	});
        }
        View nextButton = (Button) documentImage.findViewById(R.id.FormFillingNext);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormFillingHandler.onNextFormFieldRequested();
                }
            });
        }
        View previousButton = (Button) documentImage.findViewById(R.id.FormFillingPrevious);
        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PdfFormField formField = instance.getPreviousFormField();
                    if(formField != null)
                    		AppMembers.sDocumentView.setAktPdfFormField(formField);
                    // When there is no previous field, the null is passed on, and
                    // activateFormFillingMode then only hides the thumbnails.
                    FormFillingHandler.activateFormFillingMode(formField, true,false,true);
                }
            });
        }
        View radioNextButton = (Button) documentImage.findViewById(R.id.FormFillingRadiogroupNext);
        if (radioNextButton != null) {
            radioNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	PdfFormField formField = instance.getNextRadioButton();
                	FormFillingHandler.activateFormFillingMode(formField, true,false,true);
                }
            });
        }
        View radioPrevButton = (Button) documentImage.findViewById(R.id.FormFillingRadiogroupPrevious);
        if (radioPrevButton != null) {
            radioPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	PdfFormField formField = instance.getPreviousRadioButton();
                	FormFillingHandler.activateFormFillingMode(formField, true,false,true);
                }
            });
        }
    }       

    public static void onDestroy() {
        // The next sharedInstance call builds a new handler from the then current document image.
        instance = null;
    }
    
    public static void onFormFieldDataChanged(PdfFormField field) {
    	// Any data change only redraws the document view.
    	AppMembers.sDocumentView.invalidate();
    }
    
    public static void onCloseTriggered() {
    	// Closing the bar confirms the group, the same as the OK button.
    	SdkManager.sharedInstance().endFormFillingMode(true);
    }
    
    public static void onNextFormFieldRequested() {
        // A null next field is passed on, and activateFormFillingMode then returns without
        // changing the active field.
        PdfFormField field = FormFillingHandler.sharedInstance().getNextFormField();
        if (field != null)
                AppMembers.sDocumentView.setAktPdfFormField(field);
        FormFillingHandler.activateFormFillingMode(field, true, false, true);
    }
}
