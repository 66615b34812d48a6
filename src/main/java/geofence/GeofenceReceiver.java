/*
 * Turns a geofence broadcast into true-presence writes: entering sets true presence to 1 for every
 * triggering home and any other transition sets it to 0. Writes go through the app's content
 * provider, not the database.
 */
package geofence;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import logging.Logger;

import receiver.BaseReceiver;

/**
 * Writes the true presence of each home whose geofence was entered or left, through the provider.
 */
public class GeofenceReceiver extends BaseReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// Every transition that is not an enter, such as an exit, counts as leaving.
		boolean entered = event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER;

		ContentValues values = new ContentValues();
		values.put("true_presence", entered);

		Uri uri = Uri.parse("content://" + context.getPackageName() + ".provider");

		for(Geofence geofence : event.getTriggeringGeofences()) {
			Logger.log("GeofenceReceiver", "TRUE PRESENCE " + entered + " FOR HOME " + geofence.getRequestId());

			// One update per triggering geofence, selecting the home by its id.
			context.getContentResolver().update(uri, values, "id=?", new String[] { geofence.getRequestId() });
		}
	}

}
