/*
 * Adds a location presence and a geofence presence to a home's data. isOnConflict is true when the
 * two differ, for example presence true and true presence false. The geofence id is the home id.
 */
package data;

/**
 * A stored home. Presence is what the location says, true presence what its geofence says.
 */
public class Home extends HomeInfo {

	private boolean presence;
	private boolean truePresence;

	public Home(String id, double longitude, double latitude, float radius, boolean presence, boolean truePresence) {
		super(id, longitude, latitude, radius);
		this.presence = presence;
		this.truePresence = truePresence;
	}

	public Home(HomeInfo info, boolean presence, boolean truePresence) {
		this(info.getId(), info.getLongitude(), info.getLatitude(), info.getRadius(), presence, truePresence);
	}

	public String getGeofenceId() {
		return getId();
	}

	public boolean getPresence() {
		return presence;
	}

	public boolean getTruePresence() {
		return truePresence;
	}

	public boolean isOnConflict() {
		return presence != truePresence;
	}

}
