// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

/**
 * Every request is served by all enabled providers, whatever its priority.
 */
public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_LOW_POWER = 104;

	public LocationRequest setPriority(int priority) {
		return this;
	}

}
