package com.evberel.signature;

import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public interface IBinding {

	public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError;

	public Element toElement() throws ParserConfigurationException, FactoryConfigurationError;


	/**
	 * Returns null for a null binding and for any failure while building or printing the document.
	 * Callers cannot tell the two apart.
	 */
	public static String toString(IBinding binding) {
		if (binding != null) {
            try {
                XMLOutputter outputter = new XMLOutputter();
                return outputter.outputString(binding.toJDomDocument());
            } catch (Exception ignore) {
            }
        }
		return null;
	}

	/**
	 * Parses a binding object from an XML string as it would be returned by
	 * {@link #toString(IBinding)}.
	 * @param bindingXmlString A string representing either a HashBinding,
	 *                         MultiBinding or a TransactionBinding. If null
	 *                         is passed, null is returned.
     * @return The parsed binding object or null.
	 */
	public static IBinding getBindingFromString(String bindingXmlString) {

		// A null string makes the StringReader constructor throw NullPointerException. That
		// exception is caught here, so null is returned.
		try {
			SAXBuilder jdomBuilder = new SAXBuilder();
			// external entities and DTDs resolve to empty content
			jdomBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document jdomDocument = jdomBuilder.build(new StringReader(
					bindingXmlString));
			String tempName = jdomDocument.getRootElement().getName();
			 // Root names must match the element names the bindings write, such as "HashBinding".
			 // Any other root name falls through and yields null.
			 switch (tempName) {
				case "MultiBinding": {
					return SignOnPhoneMultiBinding
							.FromXmlElement(jdomDocument.getRootElement());
				}
				case "HashBinding": {
					return SignOnPhoneHashBinding.FromXmlElement(jdomDocument
							.getRootElement());
				}
				case "TransactionBinding": {
					return SignOnPhoneTransactionBinding
							.FromXmlElement(jdomDocument.getRootElement());
				}
			}
		} catch (Exception e) {
			// nothing to be done
		}
		return null;
	}

}
