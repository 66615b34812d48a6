// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

import android.app.PendingIntent;

/**
 * A circle, with the intent that its enter and exit are sent with and whether the device is inside.
 */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1;

	String requestId;
	double latitude;
	double longitude;
	float radius;
	PendingIntent intent;
	boolean inside;

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Geofences here never expire, whatever the duration.
	 */
	public static class Builder {

		private Geofence geofence = new Geofence();

		public Builder setRequestId(String requestId) {
			geofence.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			geofence.latitude = latitude;
			geofence.longitude = longitude;
			geofence.radius = radius;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Builder setExpirationDuration(long duration) {
			return this;
		}

		public Geofence build() {
			return geofence;
		}

	}

}
