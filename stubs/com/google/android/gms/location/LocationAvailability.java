// Stand-in for Google Play services' location API: just what the module calls (see README).
package com.google.android.gms.location;

/**
 * The stand-in never reports availability.
 */
public abstract class LocationAvailability {

	public abstract boolean isLocationAvailable();

}
