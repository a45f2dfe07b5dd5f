/*
 * Groups the two callback interfaces MapFragment calls: one for each own-position fix, one for the
 * answer to a reverse-geocode request.
 */
package map;

/** Holder of the map's callbacks; stands in for the map provider's listener interfaces. */
public final class MapEvents {
	/** Receives each fix of the phone's own position. */
	public interface OnMyLocationListener {
		void onMyLocation(LatLng location);
	}

	/** Receives the answer to MapFragment.requestAddress, "" when no address was found. */
	public interface OnGeocodeListener {
		void onGeocode(String address);
	}
}
