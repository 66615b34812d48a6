// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

/**
 * Location on or off is all that the stand-in checks, whatever the requests.
 */
public class LocationSettingsRequest {

	public static class Builder {

		public Builder addLocationRequest(LocationRequest request) {
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest();
		}

	}

}
