// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Does the device's work with Android's own LocationManager.
 */
public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final SettingsApi SettingsApi = new SettingsApi();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void follow(GoogleApiClient client, android.location.LocationListener listener, Looper looper) {
		LocationManager manager = manager(client);
		for(String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 0, 0, listener, looper);
		}
	}

	private static PendingResult<Status> success() {
		return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
	}

	public static class FusedLocationProviderApi {

		/**
		 * The newest last known location of the enabled providers, or null.
		 */
		public Location getLastLocation(GoogleApiClient client) {
			Location last = null;
			LocationManager manager = manager(client);
			for(String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if(location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			return last;
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationCallback callback, Looper looper) {
			android.location.LocationListener listener = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					callback.onLocationResult(new LocationResult(location));
				}
			};
			client.listeners.add(listener);
			follow(client, listener, looper);
		}

	}

	public static class SettingsApi {

		public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
			LocationManager manager = manager(client);
			int code = manager.getAllProviders().isEmpty() ? LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE
					: manager.isLocationEnabled() ? LocationSettingsStatusCodes.SUCCESS
					: LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
			return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
		}

	}

	/**
	 * Follows the locations of the last client's device, and sends a geofence's intent when they
	 * cross its circle. An added geofence replaces the one of the same id.
	 */
	public static class GeofencingApi {

		private GoogleApiClient client;
		private LinkedHashMap<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();

		public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
			// Geofences are tied to the last client here, and another client clears them all. Play
			// services keeps an app's geofences until they are removed or expire, whatever client
			// added them.
			if(this.client != client) {
				this.client = client;
				geofences.clear();
				follow(client, new android.location.LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						cross(location);
					}
				}, Looper.getMainLooper());
			}

			for(Geofence geofence : request.geofences) {
				geofence.intent = intent;
				geofences.put(geofence.getRequestId(), geofence);
			}
			// Success comes back even with location off, where Play services reports the geofence
			// service unavailable.
			return success();
		}

		public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
			geofences.keySet().removeAll(ids);
			return success();
		}

		public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
			for(Iterator<Geofence> i = geofences.values().iterator(); i.hasNext(); ) {
				if(i.next().intent.equals(intent)) {
					i.remove();
				}
			}
			return success();
		}

		private void cross(Location location) {
			for(Geofence geofence : new ArrayList<Geofence>(geofences.values())) {
				float[] distance = new float[1];
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);

				boolean inside = distance[0] <= geofence.radius;
				if(inside != geofence.inside) {
					geofence.inside = inside;
					// Enter and exit are both sent whatever transition types the geofence was
					// built with, where Play services sends only the types asked for.
					GeofencingEvent.send(client.getContext(), geofence, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
				}
			}
		}

	}

}
