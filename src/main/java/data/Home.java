package data;

/**
 * A stored home. Presence is what the location says, true presence what its geofence says.
 */
public class Home {

	private String id;
	private double longitude;
	private double latitude;
	private float radius;
	private boolean presence;
	private boolean truePresence;

	public Home(String id, double longitude, double latitude, float radius, boolean presence, boolean truePresence) {
		this.id = id;
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
		this.presence = presence;
		this.truePresence = truePresence;
	}

	public Home(HomeInfo info, boolean presence, boolean truePresence) {
		this(info.getId(), info.getLongitude(), info.getLatitude(), info.getRadius(), presence, truePresence);
	}

	public String getId() {
		return id;
	}

	public String getGeofenceId() {
		return id;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public float getRadius() {
		return radius;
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
