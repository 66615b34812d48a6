// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {

	private Location location;

	public LocationResult(Location location) {
		this.location = location;
	}

	public Location getLastLocation() {
		return location;
	}

}
