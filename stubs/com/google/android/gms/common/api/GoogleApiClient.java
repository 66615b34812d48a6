// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once: onConnected arrives on the main looper. Disconnecting drops the location
 * updates asked through it.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {

		void onConnected(Bundle bundle);

		void onConnectionSuspended(int cause);

	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);

	}

	public static class Builder {

		private Context context;
		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The API is ignored, where Play services refuses calls to APIs that were not added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}

	}

	private Context context;
	private ConnectionCallbacks callbacks;
	private boolean connecting;
	private boolean connected;

	/**
	 * This is not part of the public client. Listeners registered through LocationServices are
	 * kept here for disconnect to remove.
	 */
	public final List<LocationListener> listeners = new ArrayList<LocationListener>();

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if(connecting || connected) {
			return;
		}

		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		for(LocationListener listener : listeners) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
		}
		listeners.clear();
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

}
