/*
 * Holds a marker's position, icon resource, anchor, rotation, info text, tag, id and click
 * listener; MapFragment reads the package-private fields directly when drawing and on taps.
 */
package map;

/**
 * A clickable icon on the map with an optional info window; stands in for the map provider's
 * marker. The info text is "title##body": the title before "##", the body lines after it.
 */
public class Marker {
	private String tag;
	private String id;
	private LatLng position;
	private int icon;
	private String info;
	/**
	 * Read by MapView.drawIcon: ANCHOR_BOTTOM stands the icon on its spot, and any other value
	 * centres it.
	 */
	int anchor = MarkerIcons.ANCHOR_CENTER;
	/**
	 * Degrees, applied with Canvas.rotate around the spot.
	 */
	int rotate;
	/**
	 * Called by MapFragment.performMarkerClick after the info window opens; when null, a tap only
	 * opens the window.
	 */
	MarkerClickListener listener;

	public interface MarkerClickListener {
		void onMarkerClick(Marker marker);
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	/** A drawable or mipmap resource id; 0 draws a red dot. */
	public void setIcon(int drawableOrMipmapResId) {
		icon = drawableOrMipmapResId;
	}

	public int getIcon() {
		return icon;
	}

	/** MarkerIcons.ANCHOR_CENTER (the default) or MarkerIcons.ANCHOR_BOTTOM. */
	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	/** Clockwise rotation of the icon around its spot. */
	public void setRotate(int degrees) {
		rotate = degrees;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	public void setOnMarkerClickListener(MarkerClickListener listener) {
		this.listener = listener;
	}
}
