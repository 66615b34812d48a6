// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

import java.util.ArrayList;

public class GeofencingRequest {

	final ArrayList<Geofence> geofences = new ArrayList<Geofence>();

	public static class Builder {

		private GeofencingRequest request = new GeofencingRequest();

		public Builder addGeofence(Geofence geofence) {
			request.geofences.add(geofence);
			return this;
		}

		/**
		 * An empty request builds here, where Play services throws.
		 */
		public GeofencingRequest build() {
			return request;
		}

	}

}
