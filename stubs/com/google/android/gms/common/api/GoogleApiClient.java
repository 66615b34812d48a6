// Stand-in for Google Play services' location API: just what the module calls (see README).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connects at once: onConnected arrives on the main looper.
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

	public boolean isConnected() {
		return connected;
	}

}
