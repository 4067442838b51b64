package com.evberel.enums;

/**
 * The ad-hoc policies a workstep's policy may grant (AdhocPolicies element).
 */
public enum AdhocPolicyTypes
{
	AllowModificationsAfterSignature
}
