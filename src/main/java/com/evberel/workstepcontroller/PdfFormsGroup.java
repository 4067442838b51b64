package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

/**
 * A group of form fields filled in and sent together (pdfFormsGroup element of pdfForms; the
 * FillFormsGroup task of the workstep has the group's id). Its radio buttons are grouped by their
 * group name.
 */
public class PdfFormsGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "pdfFormsGroup";
	public static final String XmlNameId = "id";

	private String mId;
	private boolean mEnabled;
	private ArrayList<PdfFormField> mFormFields = new ArrayList<PdfFormField>();
	private ArrayList<RadioButtonGroup> mRadioButtonGroups = new ArrayList<RadioButtonGroup>();

	public String getId() { return mId; }
	public void setId(String id) { mId = id; }
	public boolean isEnabled() { return mEnabled; }
	public void setEnabled(boolean enabled) { mEnabled = enabled; }
	public ArrayList<PdfFormField> getFormFields() { return mFormFields; }
	public void setFormFields(ArrayList<PdfFormField> formFields) { mFormFields = formFields; }
	public void setRadioButtonGroups(ArrayList<RadioButtonGroup> groups) { mRadioButtonGroups = groups; }

	/** A group that can no longer be filled in (it is not enabled) counts as finished. */
	public boolean isFinished()
	{
		return !mEnabled;
	}

	public PdfFormField getFirstFormField()
	{
		return mFormFields == null || mFormFields.isEmpty() ? null : mFormFields.get(0);
	}

	/** The radio button group with this name, or null. */
	public RadioButtonGroup getRadioButtonGroup(String name)
	{
		for (RadioButtonGroup group : mRadioButtonGroups)
		{
			if (group.getId() == null ? name == null : group.getId().equals(name))
				return group;
		}
		return null;
	}

	/** Starts editing: every field's on-screen value is set back to its value. */
	public void initOnScreenValues()
	{
		for (PdfFormField field : mFormFields)
			field.initOnScreenValue();
	}

	public boolean hasChangedOnScreen()
	{
		for (PdfFormField field : mFormFields)
		{
			if (field.hasChangedOnScreen())
				return true;
		}
		return false;
	}

	/**
	 * Reads a pdfFormsGroup element: the id attribute (enabled unless the attribute enabled is 0)
	 * and its textBox, checkBox, radioButton, listBox and comboBox children in document order.
	 */
	public static PdfFormsGroup FromXmlElement(Element groupElement)
			throws InvalidWorkstepinformationException, UnsupportedWorkstepinformationException
	{
		if (!groupElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing pdfFormsGroup: Wrong Root Element found: " + groupElement.getName());
		PdfFormsGroup group = new PdfFormsGroup();
		group.mId = groupElement.getAttributeValue(XmlNameId);
		group.mEnabled = !"0".equals(groupElement.getAttributeValue("enabled"));
		for (Element fieldElement : groupElement.getChildren())
		{
			PdfFormField field;
			String name = fieldElement.getName();
			if (name.equals(TextBox.XmlRootNode))
				field = TextBox.FromXmlElement(fieldElement);
			else if (name.equals(CheckBox.XmlRootNode))
				field = CheckBox.FromXmlElement(fieldElement);
			else if (name.equals(RadioButton.XmlRootNode))
				field = RadioButton.FromXmlElement(fieldElement);
			else if (name.equals(ListBox.XmlRootNode))
				field = ListBox.FromXmlElement(fieldElement);
			else if (name.equals(ComboBox.XmlRootNode))
				field = ComboBox.FromXmlElement(fieldElement);
			else
				throw new UnsupportedWorkstepinformationException("Parsing pdfFormsGroup: unknown field " + name);
			field.setFormsGroup(group);
			group.mFormFields.add(field);
			if (field instanceof RadioButton)
			{
				RadioButton radioButton = (RadioButton) field;
				RadioButtonGroup radioGroup = group.getRadioButtonGroup(radioButton.getGroupName());
				if (radioGroup == null)
				{
					radioGroup = new RadioButtonGroup(radioButton.getGroupName());
					group.mRadioButtonGroups.add(radioGroup);
				}
				radioGroup.addRadioButton(radioButton);
			}
		}
		group.initOnScreenValues();
		return group;
	}

	/**
	 * The group as sent with FillFormsGroup: the values taken on screen become the fields'
	 * values, and each field whose value differs from the loaded one is written.
	 */
	public Element toXmlElement()
	{
		Element groupElement = new Element(XmlRootNode);
		groupElement.setAttribute(new Attribute(XmlNameId, mId));
		for (PdfFormField field : mFormFields)
		{
			field.persistOnScreenValue();
			Element fieldElement = field.toXmlElement();
			if (fieldElement != null)
				groupElement.addContent(fieldElement);
		}
		return groupElement;
	}

	public PdfFormsGroup getDeepCopy()
	{
		PdfFormsGroup copy = new PdfFormsGroup();
		copy.mId = mId;
		copy.mEnabled = mEnabled;
		for (PdfFormField field : mFormFields)
		{
			PdfFormField fieldCopy = field.getDeepCopy(copy);
			copy.mFormFields.add(fieldCopy);
			if (fieldCopy instanceof RadioButton)
			{
				RadioButton radioButton = (RadioButton) fieldCopy;
				RadioButtonGroup radioGroup = copy.getRadioButtonGroup(radioButton.getGroupName());
				if (radioGroup == null)
				{
					radioGroup = new RadioButtonGroup(radioButton.getGroupName());
					copy.mRadioButtonGroups.add(radioGroup);
				}
				radioGroup.addRadioButton(radioButton);
			}
		}
		return copy;
	}
}
