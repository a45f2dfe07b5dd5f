/*
 * Copies the path and tracks the current position and the time elapsed. A main-looper Handler runs
 * tick every 100 ms; each tick adds 100 ms and interpolates the position at elapsed over total. It
 * then asks the owning MapFragment, if set, to redraw, and tells the listener. setDuration takes
 * effect from the next tick.
 */
package map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon that moves along its points over a duration; stands in for the map provider's moving
 * marker. While running it ticks every 100 ms, reporting progress in (0, 1); when a run completes
 * it stays on the last point, stops and reports progress 0. pause() keeps the position and a later
 * start() resumes; start() after a completed run begins again from the first point.
 */
public class AnimatedMarker {
	private static final int TICK = 100;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnAnimationListener listener;
	private List<LatLng> points = new ArrayList<LatLng>();
	private LatLng position;
	private int duration;
	private long elapsed;
	private boolean running;
	int icon;
	MapFragment map;

	public interface OnAnimationListener {
		void onAnimationProgress(AnimatedMarker marker, double progress);
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			elapsed += TICK;
			// The total is at least one tick, so a duration of 0 ends on the first tick. A
			// duration of 3 gives 3000 ms, so the 30th tick ends the run.
			long total = Math.max(TICK, duration * 1000L);
			if (elapsed >= total) {
				running = false;
				// Resetting elapsed makes the next start() begin again from the first point.
				elapsed = 0;
				position = positionAt(1);
				redraw();
				if (listener != null)
					listener.onAnimationProgress(AnimatedMarker.this, 0);
				return;
			}
			position = positionAt((double) elapsed / total);
			redraw();
			// The next tick is posted before the listener runs, so a listener calling pause()
			// removes that tick.
			handler.postDelayed(this, TICK);
			if (listener != null)
				listener.onAnimationProgress(AnimatedMarker.this, (double) elapsed / total);
		}
	};

	public void setAnimationListener(OnAnimationListener listener) {
		this.listener = listener;
	}

	/** A drawable or mipmap resource id, drawn centred on the position; 0 draws a red dot. */
	public void setIcon(int icon) {
		this.icon = icon;
	}

	/** Sets the path and moves back to its first point. */
	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		elapsed = 0;
		position = positionAt(0);
		redraw();
	}

	/** Duration of a whole run in seconds. */
	public void setDuration(int seconds) {
		duration = seconds;
	}

	public void start() {
		// The guard keeps a single tick chain; a second chain would advance elapsed twice per
		// period.
		if (running)
			return;
		running = true;
		handler.postDelayed(tick, TICK);
	}

	public void pause() {
		running = false;
		handler.removeCallbacks(tick);
	}

	/** The current position, or null when there are no points. */
	public LatLng getPosition() {
		return position;
	}

	private void redraw() {
		if (map != null)
			map.redraw();
	}

	/** The point a fraction f along the path, each segment taking an equal share of the time. */
	private LatLng positionAt(double f) {
		if (points.size() < 2)
			return points.isEmpty() ? null : points.get(0);
		// With 5 points, f = 0.6 gives x = 2.4, a point 40% of the way from point 2 to point 3. f
		// = 1 gives x = 4, where i is clamped to 3 and the result is exactly point 4.
		double x = f * (points.size() - 1);
		int i = Math.min((int) x, points.size() - 2);
		LatLng a = points.get(i), b = points.get(i + 1);
		return new LatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * (x - i),
				a.getLongitude() + (b.getLongitude() - a.getLongitude()) * (x - i));
	}
}
