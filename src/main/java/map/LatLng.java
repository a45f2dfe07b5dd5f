/*
 * Holds an immutable latitude and longitude pair in degrees, which the map code projects, draws
 * and passes to its listeners.
 */
package map;

/**
 * A geographic point in degrees; stands in for the map provider's LatLng. Coordinates are used as
 * the server sends them, with no datum conversion.
 */
public class LatLng {
	private final double latitude;
	private final double longitude;

	public LatLng(double lat, double lng) {
		latitude = lat;
		longitude = lng;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
