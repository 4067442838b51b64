package com.evberel.helper;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;

import com.evberel.handler.FileHandler;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.template.FormFieldDefinition;
import com.evberel.webservice.FileContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class XmlHandling {
	public static final String XML_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/**
	 * This function stores an XML string in a file, with a specific name for debug purposes
	 * @param sXml xml file as string
	 * @param sFolder Subfolder of the external storage directory for xml file
	 * @param sFileName new name of xml file
	 */
	public static void stringToXmlFileWithFileName(
			final String sXml, final String sFolder, final String sFileName) {

		if (PermissionsHandler.sharedInstance().hasStoragePermission()) {
			final String sPath;
			sPath = Environment.getExternalStorageDirectory().toString() + File.separator + sFolder;

			SIGNificantLog.d("XmlHandling, stringToXmlFileWithFileName, saving debug file to " + sPath);

			File fPath = new File(sPath);
			final Boolean bPathExists = fPath.exists();
			if(!bPathExists){
				boolean mkDirs = fPath.mkdirs();
				SIGNificantLog.d("XmlHandling, stringToXmlFileWithFileName, mkdirs ging "+ mkDirs+ "");
			}
			writeUTF8String2File(fPath, sFileName, sXml);
		}
		else {
			SIGNificantLog.w("XmlHandling has not saved the xml to a file, "
					+ "because the WRITE_EXTERNAL_STORAGE permission wasn't granted!");
		}
	}

	/**
	 * This function converts a JDOM Element to a string; nothing is written to a file
	 * @param eSvg xml file as Element
	 * @param sFolder unused
	 * @param sFileName unused
	 */
	public static void elementToXmlFileWithFileName(
		final Element eSvg, final String sFolder, final String sFileName) {
		elementToString(eSvg);
	}

	/**
	 * This function stores an XML in form of a JDOM Element in a file, with a absoulute path and file name
	 * @param xml xml file as Element
	 * @param sPath absolute path in file system for file
	 * @param sFileName new name of xml file
	 */
	public static void ElementToXmlFileWithAbsoultePathAndFileName(
		final Element xml, final String sPath, final String sFileName) {
		final String xmlAsStringXml = elementToString(xml);

		File fPath = new File(sPath);
		final Boolean bPathExists = fPath.exists(); 
		if(!bPathExists){
			boolean mkDirs = fPath.mkdirs();
			SIGNificantLog.d("XmlHandling, ElementToXmlFileWithAbsoultePathAndFileName, mkdirs ging "+ mkDirs+ "");
		}
		writeUTF8String2File(fPath, sFileName, xmlAsStringXml);
	}

	/**
	 * This function writes an XML in form of a string to a path and filename
	 * @param fPath file system path
	 * @param sFileName File Name
	 * @param sXml XML as string
	 */
    private static void writeUTF8String2File(File fPath, final String sFileName,
			final String sXml) {
		if(fPath.exists()){
			try {

				File fFile = new File(fPath, sFileName);
				FileHandler.writeFile(fFile, sXml.getBytes("UTF-8"));
				
				SIGNificantLog.d("XmlHandling, writeUTF8String2File, habe datei " + fFile + " gespeichert!");
				
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				SIGNificantLog.e("Significant","XmlHandling, writeUTF8String2File, FileNotFoundException " + fPath + "/" + sFileName, e);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				SIGNificantLog.e("Significant","XmlHandling, writeUTF8String2File, UnsupportedEncodingException " + fPath + "/" + sFileName, e);
			}
			catch (IOException e) {
				e.printStackTrace();
				SIGNificantLog.e("Significant","XmlHandling, writeUTF8String2File, IOException " + fPath + "/" + sFileName, e);
			}
		}
		else {
			SIGNificantLog.e("Significant","XmlHandling, writeUTF8String2File, unable to create directory " + fPath.toString(), null);
		}
	}

	/**
	 * This function iterates through a list of attributes and merges them to a another list
	 * @param oTarget target list
	 * @param oSource source list
	 */
	public static void mergeAttributes(final List<Attribute> oTarget, final List<Attribute> oSource) {
		for (final Attribute oSrc : oSource)
		{
			final Attribute oSrcClone = oSrc.clone();
			boolean bDoAdd = true;
			for (final Attribute oTar : oTarget)
			{
				if (oTar.getName().equalsIgnoreCase(oSrcClone.getName())) {
					bDoAdd = false;
					break;
				}
			}
			if (bDoAdd) oTarget.add(oSrcClone);
		}
	}

	/**
	 * This function extracts the root of an xml and returns it
	 * @param sXml xml as string
	 */
	public static Element FromXmlString(final String sXml) {
		final SAXBuilder oParser = new SAXBuilder();
		Document oDoc;
		try {
			oDoc = oParser.build(new StringReader(sXml));
			return FromXmlDoc(oDoc);
		} catch (JDOMException | IOException e) {
			
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * This function extracts the root of an xml and returns it
	 * @param oDoc xml as document
	 */
	public static Element FromXmlDoc(final Document oDoc) {
		try {
			final Element eRoot = oDoc.getRootElement();
			if ( null != eRoot 
					&& eRoot.isRootElement() ) 
			{
				return eRoot;
			}
			else throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
		} catch (Exception e) {
			 
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This function loads an xml as string from a StringReader an returns as JDOM Element. If an error occures, null will be returned
	 * @param oStringReader xml as string in StringReader
	 * @return XML as JDOM Element object
	 */
	public static Element LoadXmlFromFile(final StringReader oStringReader) {
		final SAXBuilder builder 		= new SAXBuilder();
		try    {
			Document document 		= builder.build(oStringReader);
			return document.getRootElement();
		}
		catch( JDOMException | IOException err )  {
			
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * This function loads an xml from an InputStream an returns as JDOM Element. If an error occures, null will be returned
	 * @param oInputStream xml as InputStream
	 * @return XML as JDOM Element object
	 */
	public static Element LoadXmlFromFile( final InputStream oInputStream ) {
		return LoadXmlConfigFromFile( oInputStream );
	}
	
	/**
	 * This function loads an xml from an InputStream and returns its root. If an error occures, null will be returned
	 * @param oInputStream xml as InputStream
	 * @return XML as JDOM Element object
	 */
	public static Element LoadXmlConfigFromFile( final InputStream oInputStream ) {
		final SAXBuilder builder 		= new SAXBuilder();
		try    {
			Document document 		= builder.build(oInputStream);
			return document.getRootElement();
		}
		catch( JDOMException | IOException err )  {
			
			err.printStackTrace();
			return null;
		}
	}
	/**
	 * This function loads an xml as string from a FileContainer and returns as JDOM Element. If an error occures, null will be returned
	 * @param oFileContainer container holding the xml content
	 *  @return XML as JDOM Element object
	 */
	public static Element LoadXmlFromFilecontainer( final FileContainer  oFileContainer) {
		
		if (null == oFileContainer) return null; 
			final SAXBuilder builder 		= new SAXBuilder();
			try    {
				Document document 		= builder.build(new ByteArrayInputStream(oFileContainer.getSourceFileContent()));
				return FromXmlDoc(document); 
			}
			catch( JDOMException | IOException err )  {
				
				err.printStackTrace();
				return null;
			}
	}
	
	
	/**
	 * This function formats Element to a string
	 * @param oRoot xml as Element
	 * @return XML as string
	 */
	public static String elementToString(Element oRoot){
		if (null != oRoot) {
	        XMLOutputter oOutputter = new XMLOutputter();
	        oOutputter.setFormat(Format.getPrettyFormat());
	        return oOutputter.outputString(oRoot);
		}
		else return null;
	}

	/**
	 * This function formats ArrayList of Elements to a string
	 * @param oiElements xml as ArrayList of Element
	 * @return XML as string
	 */
	public static String elementsToString(ArrayList<Element> oiElements){
		
		if (null != oiElements) { 
	        XMLOutputter oOutputter = new XMLOutputter();
	        oOutputter.setFormat(Format.getPrettyFormat());
	        return oOutputter.outputString(oiElements);
		}
		else return null;
	}

	/**
	 * This function extracts the default value for time to live from XML
	 * @param is				 xml InputStream
	 * @param iWorkstepLivetime default worksteplivetime if it is not set in xml
	 * @return the time to live in minutes
	 */
	public static int getTimeToLiveFromConfigXML(InputStream is, int iWorkstepLivetime) {
		try{
			Element eRoot = LoadXmlConfigFromFile(is);
			Element eTimeToLive = eRoot.getChild("WorkstepTimeToLiveInMinutes");
			iWorkstepLivetime = Integer.valueOf(eTimeToLive.getTextTrim()).intValue();

		}catch(Exception exc){
			SIGNificantLog.e("Significant","DocumentImage, getTimeToLiveFromConfigXML: Error reading file: " + exc.toString(), exc);
		}
		return iWorkstepLivetime;
	}



	/**
	 * Saves form values to the template xml
	 * @param bundle            Bundle containing all the formfield definitions
	 * @param bundleClassLoader ClassLoader set on the bundle before reading it
	 * @param inputfile         Orignial template
	 * @param outputfile        New xml file containing both xml informations from template and formfields
	 * @param workstepLabel     Label of the Workstep
	 * @param timeToLive_min    Sign time-to-live
	 */
	public static void patchTemplateXml(
			Bundle bundle, ClassLoader bundleClassLoader, File inputfile, File outputfile, String workstepLabel, int timeToLive_min)
			throws Exception
	{
		// Work with a copy of the original input
		FileHandler.copyUsingGoogleCommonLibrary(inputfile, outputfile);

		InputStream inputStream = new FileInputStream(outputfile);
		final Element xmlDoc = XmlHandling.LoadXmlConfigFromFile(inputStream);
		inputStream.close();

		bundle.setClassLoader(bundleClassLoader);
		if (xmlDoc != null) {
			Element xmlRoot = xmlDoc;


			// Update Workstep Label
			if (workstepLabel != null) {
				final Element titleElement = xmlRoot.getChild("WorkstepLabel");
				if (titleElement != null)
					titleElement.setText(workstepLabel);
			}

			// Update Time to Live
			if (timeToLive_min >= 0) {
				final Element ttlElement = xmlRoot.getChild("WorkstepTimeToLiveInMinutes");
				if (ttlElement != null)
					ttlElement.setText(Integer.toString(timeToLive_min));
			}

			// Update all the formfields from the pdf template
			Element pdfFormsElement = xmlRoot.getChild("pdfForms");
			if (pdfFormsElement != null) {
				List<Element> pdfFormGroups = pdfFormsElement.getChildren("pdfFormsGroup");

				if (pdfFormGroups != null) {
					for (Element pdfFormGroup : pdfFormGroups) {
						List<Element> formFieldElements = pdfFormGroup.getChildren();

						for (Element formFieldElement : formFieldElements) {
							String name = formFieldElement.getAttributeValue("id");
							if (name != null) {

								Parcelable fieldParcel = bundle.getParcelable(name);
								if (null != fieldParcel && fieldParcel.getClass() == FormFieldDefinition.class) {

									FormFieldDefinition field = (FormFieldDefinition) fieldParcel;

									Element isReadOnly = formFieldElement.getChild("isReadonly");

									if (isReadOnly != null)
										isReadOnly.setText(field.getReadOnly() ? "1" : "0");

									if (formFieldElement.getName().equalsIgnoreCase("textBox")) {
										final Element value = formFieldElement.getChild("value");
										if (value != null)
											value.setText(field.getValue());
									} else if (formFieldElement.getName().equalsIgnoreCase("checkBox")) {
										final Element isChecked = formFieldElement.getChild("isChecked");
										isChecked.setText(field.getValue());
									} else if (formFieldElement.getName().equalsIgnoreCase("radioButton")) {

										// first unset group members
										final String sGroupName = formFieldElement.getChildTextTrim("groupName");
										if (null != sGroupName && !sGroupName.equals("")) {
											for (final Element oChild : formFieldElements) {
												if (oChild.getName().equalsIgnoreCase("radioButton")) {
													final String sInnerGroupName = oChild.getChildTextTrim("groupName");
													if (sInnerGroupName.equals(sGroupName)) {
														final Element oIsReadOnly = oChild.getChild("isReadonly");
														if (null != oIsReadOnly) {
															oIsReadOnly.setText(field.getReadOnly() ? "1" : "0");
														}
														final Element oIsChecked = oChild.getChild("isChecked");
														if (null != oIsChecked) {
															oIsChecked.setText("0");
														}
													}
												}
											}
										}
										final Element isChecked = formFieldElement.getChild("isChecked");
										isChecked.setText(field.getValue());
									} else if (formFieldElement.getName().equalsIgnoreCase("listBox")) {

										final String[] sValues = field.getValue().split("\u00b0\u00b0\u00b0");

										final Element eMultiSelect = formFieldElement.getChild("isMultiSelect");
										boolean bMultiSelect =
												(null != eMultiSelect)
														&& !eMultiSelect.getTextTrim().equals("0");

										if (null != sValues && sValues.length > 0) {
											List<Element> iItems = null;
											final Element eItems = formFieldElement.getChild("items");
											if (null != eItems) iItems = eItems.getChildren("item");

											if (null != iItems) { // listbox
												if (bMultiSelect) {
													// first deselect everything
													for (final Element eSingleItem : iItems) {
														eSingleItem.setAttribute("isSelected", "0");
													}

													for (final String sValue : sValues) {
														for (final Element eItem : iItems) {
															final String sItemValue = eItem.getAttributeValue("value");
															if (sItemValue.equals(sValue)) {
																eItem.setAttribute("isSelected", "1");
																break;
															}
														}
													}
												} else {
													if (sValues.length > 1)
														SIGNificantLog.i("Significant", "createDocumentFromTemplate, updateFormFields: More than 1 values detected for a single selection listbox!");

													for (final Element eItem : iItems) {
														final String sItemValue = eItem.getAttributeValue("value");
														if (sItemValue.equals(sValues[0])) {
															eItem.setAttribute("isSelected", "1");
														} else eItem.setAttribute("isSelected", "0");
													}
												}
											}
										}
									} else if (formFieldElement.getName().equalsIgnoreCase("comboBox")) {
										List<Element> iItems = null;
										final Element eItems = formFieldElement.getChild("items");
										if (null != eItems) iItems = eItems.getChildren("item");
										final Element eCBValue = formFieldElement.getChild("value");
										final Element eIsEditable = formFieldElement.getChild("isEditable");

										if (null != eCBValue) {
											if (null != iItems) {
												boolean bSelected = false;
												for (final Element eItem : iItems) {
													final String sAttrValue = eItem.getAttributeValue("value");
													if (sAttrValue.equals(field.getValue())) {
														eItem.setAttribute("isSelected", "1");
														eCBValue.setText(field.getValue());
														bSelected = true;
													} else eItem.setAttribute("isSelected", "0");
												}
												if (!bSelected) {
													// combobox was not editable and
													// value was not valid,
													// let stay text unchanged
													if (!eIsEditable.getTextTrim().equals("0")) {
														eCBValue.setText(field.getValue());
													}
												}
											} else if (!eIsEditable.getTextTrim().equals("0")) {
												eCBValue.setText(field.getValue());
											}
										}
									}
								}
							}
						}
					}
				}
			}


			XmlHandling.ElementToXmlFileWithAbsoultePathAndFileName(xmlRoot, outputfile.getParent(), outputfile.getName());
		}
	}

}
