package com.evberel.enums;

/**
 * What an authentication dialog asks the credentials for.
 */
public enum AuthentificationDialogType
{
	SessionAuthentification,
	AppSessionAuthentification,
	SignOnPhoneAuthentifcation
}
