/*
 * Registers one geofence for every row of the homes table, whatever its account, all sharing one
 * broadcast PendingIntent aimed at GeofenceReceiver. stop removes every geofence registered
 * through that intent, and removeGeofences removes them by home id. Results of each call go to the
 * callback set beforehand.
 */
package geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;
import java.util.List;

import storage.PresenceStore;

/**
 * One geofence per stored home, whose transitions reach GeofenceReceiver.
 */
public class GeofenceMonitor {

	private GoogleApiClient client;
	private PresenceStore store;
	private PendingIntent intent;
	private ResultCallback callback;

	public GeofenceMonitor(Activity activity, Context context, GoogleApiClient client, PresenceStore store) {
		this.client = client;
		this.store = store;

		// FLAG_MUTABLE lets location services fill the transition details into the broadcast;
		// request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent every time.
		intent = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	public void setResultCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public void start() {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

		// Latitude is selected before longitude to match setCircularRegion's argument order.
		Cursor cursor = store.getReadableDatabase().rawQuery("SELECT id, latitude, longitude, radius FROM homes", null);
		while(cursor.moveToNext()) {
			// Enter and exit transitions only, and never expiring, so each geofence stays until it
			// is removed.
			builder.addGeofence(new Geofence.Builder()
					.setRequestId(cursor.getString(0))
					.setCircularRegion(cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3))
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.build());
		}
		cursor.close();

		LocationServices.GeofencingApi.addGeofences(client, builder.build(), intent).setResultCallback(callback);
	}

	public void stop() {
		LocationServices.GeofencingApi.removeGeofences(client, intent).setResultCallback(callback);
	}

	/**
	 * Ids are geofence request ids, which are home ids.
	 */
	public void removeGeofences(List<String> ids) {
		LocationServices.GeofencingApi.removeGeofences(client, ids).setResultCallback(callback);
	}

	public void removeGeofence(String id) {
		removeGeofences(Collections.singletonList(id));
	}

}
