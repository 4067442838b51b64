package com.evberel.helper.listeners;

import android.location.Location;

/**
 * Keeps the last location reported by the location updates, for the geo data of a transaction.
 * Latitude, longitude and accuracy are null until a location has been set.
 */
public class MyLocationListener
{
	private Location mLocation;

	public synchronized void setLocation(Location location)
	{
		mLocation = location;
	}

	public synchronized void resetLocation()
	{
		mLocation = null;
	}

	public synchronized Double getLatitude()
	{
		return mLocation != null ? mLocation.getLatitude() : null;
	}

	public synchronized Double getLongitude()
	{
		return mLocation != null ? mLocation.getLongitude() : null;
	}

	public synchronized Double getAccuracy()
	{
		return (mLocation != null && mLocation.hasAccuracy()) ? (double) mLocation.getAccuracy() : null;
	}
}
