package com.evberel.enums;

/**
 * The kinds of PDF form fields of a forms group.
 */
public enum PdfFormFieldType
{
	textBox,
	checkBox,
	radioButton,
	comboBox,
	listBox
}
