// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

/**
 * The stand-in never reports availability.
 */
public abstract class LocationAvailability {

	public abstract boolean isLocationAvailable();

}
