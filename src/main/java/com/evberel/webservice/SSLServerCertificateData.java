package com.evberel.webservice;

/**
 * The server certificate an SDK user sets for SSL connections: the raw resource holding it and
 * the password that opens it.
 */
public class SSLServerCertificateData
{
	public int mCertificateResourceId;
	public String mCertificatePassword;
}
