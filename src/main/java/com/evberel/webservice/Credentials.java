package com.evberel.webservice;

/**
 * A user name and password pair for the server's authentication (basic or NTLM).
 */
public class Credentials
{
	private String username;
	private String password;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
