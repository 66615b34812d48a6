/*
 * Wraps a location-services client built with the given callbacks. Each construction replaces the
 * static client, so connect, isConnected and getClient all act on the most recently built one.
 */
package app.location;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Holds the one client of the location API. Built with GeolocationManager's callbacks.
 */
class GoogleConnection {

	/**
	 * Static, so it is shared by every instance; it is null until the first construction.
	 */
	private static GoogleApiClient client;

	GoogleConnection(Context context, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
		client = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(callbacks)
				.addOnConnectionFailedListener(listener)
				.build();
	}

	public void connect() {
		client.connect();
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public static GoogleApiClient getClient() {
		return client;
	}

}
