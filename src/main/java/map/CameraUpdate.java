/*
 * A plain holder that MapFragment reads when applying an update and fills when reporting status.
 * NaN marks an unset zoom because the field is a primitive float.
 */
package map;

/**
 * A camera position; stands in for the map provider's camera update and map status. A target or
 * zoom that was never set is left unchanged when the update is applied. The southwest and
 * northeast corners are only filled in on the status returned by MapFragment.getMapStatus().
 */
public class CameraUpdate {
	private LatLng target;
	/**
	 * Test with Float.isNaN, because NaN never equals itself.
	 */
	private float zoom = Float.NaN;
	LatLng southwest;
	LatLng northeast;

	public void setTarget(LatLng target) {
		this.target = target;
	}

	/** The target, or null when not set. */
	public LatLng getTarget() {
		return target;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	/** The zoom, or NaN when not set. */
	public float getZoom() {
		return zoom;
	}

	public LatLng getSouthwest() {
		return southwest;
	}

	public LatLng getNortheast() {
		return northeast;
	}
}
