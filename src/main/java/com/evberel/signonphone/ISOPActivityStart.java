package com.evberel.signonphone;

/**
 * A SignOnPhone screen that, once the needed permissions are granted, starts the activity that
 * fits the connection (online, desktop, eSAW …).
 */
public interface ISOPActivityStart
{
	/**
	 * @return whether an activity was started
	 */
	boolean startCorrectActivity(boolean swMajorVersionGreater, boolean isCustomPPTypeDevice);
}
