/*
 * Holds the points, colour, width and dash flag of one line, which MapView draws as a single
 * round-capped path in list order.
 */
package map;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** A line through a list of points; stands in for the map provider's polyline. */
public class Polyline {
	int color = Color.BLUE;
	int width = 5;
	boolean dotted;
	private List<LatLng> points = new ArrayList<LatLng>();

	public void setColor(int color) {
		this.color = color;
	}

	/** Line width in pixels. */
	public void setWidth(int width) {
		this.width = width;
	}

	public void setDottedLine(boolean dotted) {
		this.dotted = dotted;
	}

	public void setPoints(List<LatLng> points) {
		// Copies the list, so later changes to the caller's list do not move the line; a null list
		// throws. getPoints returns this copy itself.
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
