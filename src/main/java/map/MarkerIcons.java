package map;

/** How a marker's icon is placed on its spot; stands in for the map provider's anchor values. */
public final class MarkerIcons {
	/** Icon centred on the spot: track points, the playback cursor, the device. */
	public static final int ANCHOR_CENTER = 0;
	/** Icon standing on the spot, bottom-centre: start, end and stop pins. */
	public static final int ANCHOR_BOTTOM = 1;
}
