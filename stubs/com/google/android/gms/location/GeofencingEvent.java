// Stand-in for Google Play services' location API (see README).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * One transition of one geofence, carried in the intent's extras.
 */
public class GeofencingEvent {

	private Intent intent;

	private GeofencingEvent(Intent intent) {
		this.intent = intent;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public int getGeofenceTransition() {
		return intent.getIntExtra("transition", -1);
	}

	public List<Geofence> getTriggeringGeofences() {
		return Collections.singletonList(new Geofence.Builder().setRequestId(intent.getStringExtra("id")).build());
	}

	static void send(Context context, Geofence geofence, int transition) {
		Intent extras = new Intent();
		extras.putExtra("transition", transition);
		extras.putExtra("id", geofence.getRequestId());

		try {
			geofence.intent.send(context, 0, extras);
		} catch(PendingIntent.CanceledException e) {
			// Nobody is left to tell.
		}
	}

}
