package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

/**
 * Builds the XML payload that sets a license's active state for one client device.
 */
public class UpdateLicenseActiveStateConfiguration
{
	// Root tag for the UpdateLicenseActiveStateConfiguration
	public static final String XmlRootNode = "UpdateLicenseActiveStateConfiguration";

	public static final String XmlNameEmail = "Email";
	public static final String XmlNameProductString = "ProductString";
	public static final String XmlNameProductVersionString = "ProductVersionString";
	public static final String XmlNameProductReleaseDate = "ProductReleaseDate";
	public static final String XmlNameClientIdentifier = "ClientIdentifier";
	public static final String XmlNameActiveState = "ActiveState";
	/**
	 * This is the literal form buildXmlElement gives ActiveState when activeState is false.
	 */
	public static final String XmlContentActiveStateDisabled = "<ActiveState>0</ActiveState>";

	public static String PLATFORM_ID = "Android";

	/**
	 * ******************************************************************
	 * 
	 * Member variable(s)
	 * 
	 * *******************************************************************
	 */

	/**
	 * The unique id of the client device.
	 */
	private String clientIdentifier;

	/**
	 * The E-Mail address.
	 */
	private String email;

	/**
	 * The active state
	 */
	private boolean activeState;

	/**
	 * The productString identifies the product.
	 */
	private String productString;

	/**
	 * The product version string.
	 */
	private String productVersionString;

	/**
	 * The product release date.
	 */
	private String productReleaseDate;

	/**
	 * ******************************************************************
	 * 
	 * Constructor(s)
	 * 
	 * ******************************************************************
	 * 
	 * @param clientIdentifier
	 *            The unique id of the client device.
	 * @param email
	 *            The E-Mail address.
	 * @param productString
	 *            The productString identifies the product.
	 * @param productVersionString
	 *            The product version string.
	 * @param productReleaseDate
	 *            The product release date.
	 * @param activeState
	 *            The active state.
	 */
	public UpdateLicenseActiveStateConfiguration (String clientIdentifier,
												  String email,
												  String productString,
												  String productVersionString,
												  String productReleaseDate,
												  boolean activeState)
	{
		// All parameters are Strings except activeState, so the argument order must be checked by
		// position against the parameter list.
		super();

		// Save the configuration values
		this.clientIdentifier = clientIdentifier;
		this.email = email;
		this.activeState = activeState;
		this.productString = productString;
		this.productVersionString = productVersionString;
		this.productReleaseDate = productReleaseDate;
	}



	/**
	 * Returns the XML element for this UpdateLicenseActiveStateConfiguration object
	 * 
	 * @return XML element for this UpdateLicenseActiveStateConfiguration object
	 */
	private Element buildXmlElement ()
	{
		// The element order is Email, ProductString, ProductVersionString, ProductReleaseDate,
		// ClientIdentifier, ActiveState. This differs from the constructor's parameter order.
		Element updateLicenseInfoControlConfiguration =  new Element(UpdateLicenseActiveStateConfiguration.XmlRootNode);

		Element emailElement = new Element(UpdateLicenseActiveStateConfiguration.XmlNameEmail);
		emailElement.setText(this.email);
		updateLicenseInfoControlConfiguration.addContent(emailElement);

		Element productStringElement = new Element(UpdateLicenseActiveStateConfiguration.XmlNameProductString);
		productStringElement.setText(this.productString);
		updateLicenseInfoControlConfiguration.addContent(productStringElement);

		Element productVersionStringElement = new Element(UpdateLicenseActiveStateConfiguration.XmlNameProductVersionString);
		productVersionStringElement.setText(this.productVersionString);
		updateLicenseInfoControlConfiguration.addContent(productVersionStringElement);

		Element productReleaseDateElement = new Element(UpdateLicenseActiveStateConfiguration.XmlNameProductReleaseDate);
		productReleaseDateElement.setText(this.productReleaseDate);
		updateLicenseInfoControlConfiguration.addContent(productReleaseDateElement);

		Element clientIdentifierElement = new Element(UpdateLicenseActiveStateConfiguration.XmlNameClientIdentifier);
		clientIdentifierElement.setText(this.clientIdentifier);
		updateLicenseInfoControlConfiguration.addContent(clientIdentifierElement);

		Element activeStateElement = new Element(UpdateLicenseActiveStateConfiguration.XmlNameActiveState);
		// The boolean is written as "1" or "0", not "true" or "false".
		activeStateElement.setText(this.activeState ? "1" : "0");
		updateLicenseInfoControlConfiguration.addContent(activeStateElement);

		return updateLicenseInfoControlConfiguration;
	}

	/**
	 * ******************************************************************
	 * 
	 * Returns the XML string representation of the
	 * UpdateLicenseActiveStateConfiguration.
	 * 
	 * @return XML string representation of the
	 *         UpdateLicenseActiveStateConfiguration
	 * 
	 *         *******************************************************************
	 */
	public String toXMLString ()
	{
		return XmlHandling.elementToString(buildXmlElement());
	}

}
