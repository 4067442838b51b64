/*
 * Holds the values sent with a licence request: email, product name, version and release date,
 * client identifier, IP address, and whether a new licence may be created. The constructor sets
 * every field once and the getters only read them back. Nothing here checks or converts the
 * values, so null or empty strings pass through unchanged.
 */
package com.evberel.webservice;

/**
 * The parameters of the License service's GetLicense_v1 operation.
 */
public class GetLicense_v1Request
{
	private final String email;
	private final String productString;
	private final String productVersionString;
	private final String productReleaseDate;
	private final String clientIdentifier;
	private final String ipAddress;
	private final boolean createLicenseAllowed;

	public GetLicense_v1Request(String email, String productString, String productVersionString, String productReleaseDate,
			String clientIdentifier, String ipAddress, boolean createLicenseAllowed)
	{
		this.email = email;
		this.productString = productString;
		this.productVersionString = productVersionString;
		this.productReleaseDate = productReleaseDate;
		this.clientIdentifier = clientIdentifier;
		this.ipAddress = ipAddress;
		this.createLicenseAllowed = createLicenseAllowed;
	}

	public String getEmail()
	{
		return email;
	}

	public String getProductString()
	{
		return productString;
	}

	public String getProductVersionString()
	{
		return productVersionString;
	}

	public String getProductReleaseDate()
	{
		return productReleaseDate;
	}

	public String getClientIdentifier()
	{
		return clientIdentifier;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public boolean isCreateLicenseAllowed()
	{
		return createLicenseAllowed;
	}
}
