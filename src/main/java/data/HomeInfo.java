/*
 * Holds a home's id, centre and radius. No setters exist, so values are fixed at construction;
 * Home extends it with presence flags.
 */
package data;

/**
 * A home as the server sends it.
 */
public class HomeInfo {

	private String id;
	private double longitude;
	private double latitude;
	private float radius;

	public HomeInfo(String id, double longitude, double latitude, float radius) {
		this.id = id;
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
	}

	public String getId() {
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

}
