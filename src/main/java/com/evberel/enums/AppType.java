/*
 * Enumerates the application variants, ending with a constant named unknown.
 */
package com.evberel.enums;

public enum AppType {
	SIGNificant4Android(),
	SIGNificant4AndroidAndEnroll(),
	Enroll(),
	SIGNificantSignOnPhone4Android,
	SIGNificant4AndroidStandalone,
	SIGNificantSignAnyWhere4Android,
	SIGNificant4AndroidAndSignOnPhone, unknown
}
