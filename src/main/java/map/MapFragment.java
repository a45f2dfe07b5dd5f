/*
 * Keeps all map state in fields: camera target and zoom, markers, polylines, moving markers, the
 * open info window, layer and traffic flags, and the phone's position. Every mutator ends with
 * redraw(), which only invalidates the view when one exists. MapView.onDraw reads that state and
 * projects each point to world pixels at the current zoom, offset so the camera target lands at
 * the view's centre. Location updates run only while myLocationEnabled and resumed are both true,
 * and locationManager being set marks them as started. Reverse geocoding runs on a new thread and
 * answers through a main-looper Handler; a request made before attach is held until onAttach.
 */
package map;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the map provider's map fragment. It keeps the camera, markers, lines, moving
 * markers, the info window and the phone's position itself and draws them, without tiles, on a
 * plain view in Web-Mercator projection (256-px tiles) around the camera target. Every setter works
 * before the view exists or the fragment is attached.
 */
public class MapFragment extends Fragment {
	/**
	 * Indexed by map type minus one, so type 1 is the first name; setMapType ignores values
	 * outside 1 to the array length.
	 */
	private static final String[] MAP_TYPES = { "baidu", "google", "osm", "amap" };
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;
	/**
	 * Static, so one type is shared by every fragment in the process; the initial 2 selects
	 * MAP_TYPES[1].
	 */
	private static int mapType = 2;
	/**
	 * Static value copied into each new fragment's layer field when the fragment is built;
	 * changing it later does not touch existing fragments.
	 */
	private static int defaultLayer = 1;

	/**
	 * Carries geocode answers from the worker thread back to the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<AnimatedMarker> animatedMarkers = new ArrayList<AnimatedMarker>();
	/**
	 * Camera target; null means the map centres on (0, 0), see center().
	 */
	private LatLng target;
	private float zoom = 12;
	/**
	 * Selected marker; cleared when that marker is removed or when a tap hits no marker.
	 */
	private Marker infoWindowMarker;
	private int layer = defaultLayer;
	private boolean traffic;
	private boolean myLocationEnabled;
	/**
	 * True from onResume (once attached) until onPause; location updates start only while this and
	 * myLocationEnabled are both true.
	 */
	private boolean resumed;
	/**
	 * Latest fix; it is kept after updates stop but drawn only while myLocationEnabled is true.
	 */
	private LatLng myLocation;
	/**
	 * Last point asked for before attach; a newer request replaces it, and onAttach sends it.
	 */
	private LatLng pendingAddress;
	private MapEvents.OnMyLocationListener myLocationListener;
	private MapEvents.OnGeocodeListener geocodeListener;
	/**
	 * Set by startLocation and cleared by stopLocation; while it is set, startLocation returns at
	 * once, so updates are requested at most once per resume.
	 */
	private LocationManager locationManager;
	/**
	 * Set in onAttach; requestAddress needs it to build the Geocoder.
	 */
	private Context context;
	/**
	 * Null before onCreateView and after onDestroyView, which is why redraw() and viewSize() check
	 * it.
	 */
	private MapView view;

	/**
	 * Every fix from either provider goes to deliverLocation; provider status changes are ignored.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliverLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	public static LatLng toLatLng(double lat, double lng) {
		return new LatLng(lat, lng);
	}

	/** Sets the app-wide map type (1 baidu, 2 google, 3 osm, 4 amap) and the layer new maps start with. */
	public static void setMapType(int type, int layer) {
		// An out-of-range type is ignored, but the layer is still stored.
		if (type >= 1 && type <= MAP_TYPES.length)
			mapType = type;
		defaultLayer = layer;
	}

	/** The name of the app-wide map type, "google" until set. */
	public static String getMapType() {
		// The type is 1-based, so one is subtracted for the array index; for example, type 3 reads
		// MAP_TYPES[2].
		return MAP_TYPES[mapType - 1];
	}

	/** Applies the update's target and zoom, each only if set. */
	public void animateCamera(CameraUpdate update) {
		// An update with no target and a NaN zoom changes nothing but still redraws.
		if (update.getTarget() != null)
			target = update.getTarget();
		// NaN marks an unset zoom; a set zoom goes through setZoom, so it is clamped.
		if (!Float.isNaN(update.getZoom()))
			setZoom(update.getZoom());
		redraw();
	}

	/** The current target and zoom, with the corners of the visible area. */
	public CameraUpdate getMapStatus() {
		CameraUpdate status = new CameraUpdate();
		status.setTarget(target);
		status.setZoom(zoom);
		// The visible box is the view size centred on the target's world-pixel position; screen y
		// grows southward, so southwest adds half the height and northeast subtracts it.
		double[] c = project(center(), zoom);
		// Before layout this is the fixed fallback size, so the corners then describe that size,
		// not the real view.
		int[] size = viewSize();
		status.southwest = unproject(c[0] - size[0] / 2.0, c[1] + size[1] / 2.0, zoom);
		status.northeast = unproject(c[0] + size[0] / 2.0, c[1] - size[1] / 2.0, zoom);
		return status;
	}

	/** Sets the zoom, clamped to the min and max levels. */
	public void setZoom(float zoom) {
		// For example, 25 becomes 19 and 1 becomes 3.
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		redraw();
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/**
	 * Centres on the points' box at the largest zoom where it fills at most 80% of the view each
	 * way. A single point, or points that all coincide, get zoom 16.
	 */
	public void zoomToPoints(List<LatLng> points) {
		// Bounds are in world pixels at zoom 0 (a 256-px world), so the box does not depend on the
		// current zoom.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (LatLng p : points) {
			if (p == null)
				continue;
			double[] q = project(p, 0);
			minX = Math.min(minX, q[0]);
			maxX = Math.max(maxX, q[0]);
			minY = Math.min(minY, q[1]);
			maxY = Math.max(maxY, q[1]);
		}
		// With no non-null points, min stays above max, and the camera is left unchanged.
		if (minX > maxX)
			return;
		// The centre is taken in projected space rather than by averaging latitudes, so it sits in
		// the middle of the drawn box.
		target = unproject((minX + maxX) / 2, (minY + maxY) / 2, 0);
		// A zero-size box would make the fit ratio infinite, so it gets a fixed zoom instead.
		if (minX == maxX && minY == maxY) {
			setZoom(16);
		} else {
			int[] size = viewSize();
			// Each zoom-0 world pixel becomes 2^z pixels at zoom z, so z = log2(fit) makes the box
			// span 80% of its tighter side. For example, a box 10 px wide at zoom 0 in a 1080-px
			// view gives fit 86.4 and zoom about 6.43. A zero width or height gives infinity on
			// that side, so min picks the other side.
			double fit = Math.min(0.8 * size[0] / (maxX - minX), 0.8 * size[1] / (maxY - minY));
			// setZoom clamps the result, so a tiny box ends at 19 and a huge one at 3.
			setZoom((float) (Math.log(fit) / Math.log(2)));
		}
	}

	/** Adds the marker unless already there; either way redraws, so moved markers show. */
	public void addMarker(Marker marker) {
		// A repeated add leaves one entry, so each marker is drawn once.
		if (!markers.contains(marker))
			markers.add(marker);
		redraw();
	}

	public void removeMarker(Marker marker) {
		markers.remove(marker);
		// Removing the selected marker also closes its window, so getInfoWindowMarker never
		// reports a removed marker.
		if (infoWindowMarker == marker)
			infoWindowMarker = null;
		redraw();
	}

	/** Opens the marker's info window. */
	public void selectMarker(Marker marker) {
		// The window is drawn only if this marker is also in markers and has a position, because
		// onDraw finds it while drawing markers.
		infoWindowMarker = marker;
		redraw();
	}

	public void hideInfoWindow() {
		infoWindowMarker = null;
		redraw();
	}

	/** Opens the marker's info window, then calls its click listener if any. */
	public void performMarkerClick(Marker marker) {
		selectMarker(marker);
		// The listener runs after selection, so it sees this marker as the info-window marker.
		if (marker.listener != null)
			marker.listener.onMarkerClick(marker);
	}

	/** Adds the line unless already there; either way redraws. */
	public void addPolyline(Polyline line) {
		if (!polylines.contains(line))
			polylines.add(line);
		redraw();
	}

	public void addAnimatedMarker(AnimatedMarker marker) {
		if (!animatedMarkers.contains(marker))
			animatedMarkers.add(marker);
		marker.map = this;
		redraw();
	}

	/** Removes the moving marker and pauses it. */
	public void removeAnimatedMarker(AnimatedMarker marker) {
		marker.pause();
		animatedMarkers.remove(marker);
		// Cleared only if it still points here, so a marker added to another map since then keeps
		// that link.
		if (marker.map == this)
			marker.map = null;
		redraw();
	}

	public List<Marker> getMarkers() {
		// Returns the live list, not a copy; changes made through it show only after the next
		// redraw.
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public List<AnimatedMarker> getAnimatedMarkers() {
		return animatedMarkers;
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Sets the layer (e.g. 1 normal, 3 satellite); traffic 2 shows the traffic layer, 1 hides it. */
	public void setLayerMode(int layer, int traffic) {
		// Layer 3 switches onDraw to the dark background and light grid; any other value draws the
		// light ones.
		this.layer = layer;
		// Any traffic value other than 2 hides the layer.
		this.traffic = traffic == 2;
		redraw();
	}

	public int getMapLayer() {
		return layer;
	}

	public boolean isTrafficShown() {
		return traffic;
	}

	/** Follows the phone's position from GPS and network while resumed. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		// Enabling still waits inside startLocation for resume and attach; disabling stops updates
		// at once.
		if (enabled)
			startLocation();
		else
			stopLocation();
		redraw();
	}

	public void setOnMyLocationListener(MapEvents.OnMyLocationListener listener) {
		myLocationListener = listener;
	}

	private void startLocation() {
		// Returns unless location is enabled, the fragment is resumed and attached, and updates
		// are not already running; this lets onResume and setMyLocationEnabled both call it.
		if (!myLocationEnabled || !resumed || locationManager != null || getActivity() == null)
			return;
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		Location last = null;
		// Both providers are requested. A provider that is absent or not permitted throws, the
		// exception is swallowed, and the other provider is still tried.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// Zero time and distance minimums ask for every fix, delivered on the main looper.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
				Location l = locationManager.getLastKnownLocation(provider);
				// The newest last-known fix by time wins, so a stale GPS fix does not override a
				// fresher network one.
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			} catch (SecurityException | IllegalArgumentException e) {
			}
		}
		// Shows a position at once instead of waiting for the first live fix.
		if (last != null)
			deliverLocation(last);
	}

	private void stopLocation() {
		if (locationManager == null)
			return;
		locationManager.removeUpdates(locationListener);
		// Cleared so the next startLocation registers again.
		locationManager = null;
	}

	private void deliverLocation(Location location) {
		// Only latitude and longitude are kept; altitude, accuracy and time are dropped.
		myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		redraw();
		if (myLocationListener != null)
			myLocationListener.onMyLocation(myLocation);
	}

	public void setOnGeocodeListener(MapEvents.OnGeocodeListener listener) {
		geocodeListener = listener;
	}

	/**
	 * Looks up the address of a point off the main thread and answers the geocode listener on the
	 * main thread with its first line, or "" when none. Before attach the last request waits.
	 */
	public void requestAddress(LatLng location) {
		// A null point is ignored and gets no answer.
		if (location == null)
			return;
		if (context == null) {
			// Only the latest point asked for before attach is kept; earlier ones never get an
			// answer.
			pendingAddress = location;
			return;
		}
		// The worker uses this copy, so a later change to the field does not affect a lookup
		// already running.
		final Context ctx = context;
		new Thread(() -> {
			String address = "";
			try {
				// Asks for at most one result; any exception leaves the answer as "".
				List<Address> found = new Geocoder(ctx).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null)
					address = found.get(0).getAddressLine(0);
			} catch (Exception e) {
			}
			final String answer = address;
			// The listener is read when the post runs, so one set after the request still gets the
			// answer, and a null listener drops it.
			mainHandler.post(() -> {
				if (geocodeListener != null)
					geocodeListener.onGeocode(answer);
			});
		}).start();
	}

	/** onAttach(Activity), as onAttach(Context) is not called below API 23. */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An Activity is a Context, so it serves for the Geocoder.
		context = activity;
		// The field is cleared before resending, so requestAddress, now seeing a context, starts
		// the lookup instead of storing the point again.
		if (pendingAddress != null) {
			LatLng p = pendingAddress;
			pendingAddress = null;
			requestAddress(p);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is built each time; all state lives in the fragment, so a recreated view
		// draws the same map.
		view = new MapView(inflater.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped so redraw stops invalidating a detached view; the map state stays for the next
		// view.
		view = null;
	}

	/** Safe to call repeatedly and before attach: location updates are registered once. */
	@Override
	public void onResume() {
		super.onResume();
		// Without an activity, resumed stays false, so location waits for a later onResume.
		if (getActivity() == null)
			return;
		resumed = true;
		startLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Updates stop on pause even when enabled; the enabled flag stays set, so onResume
		// restarts them.
		resumed = false;
		stopLocation();
	}

	void redraw() {
		// Before onCreateView and after onDestroyView nothing is invalidated; the state changes
		// show on the next draw.
		if (view != null)
			view.invalidate();
	}

	private LatLng center() {
		// A null target centres the map on latitude 0, longitude 0.
		return target != null ? target : new LatLng(0, 0);
	}

	private int[] viewSize() {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return new int[] { 1080, 1920 };
		return new int[] { view.getWidth(), view.getHeight() };
	}

	/** World pixel coordinates of a point at a zoom. */
	private static double[] project(LatLng p, float zoom) {
		// World width and height in pixels: 256 at zoom 0, doubling per level; for example, zoom 2
		// gives 1024.
		double size = 256 * Math.pow(2, zoom);
		// Latitude is clamped to the Web-Mercator limit so the poles do not give an infinite y.
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.getLatitude()))));
		// x runs from 0 at longitude -180 to size at 180; y is 0 at the north limit, size/2 at the
		// equator and size at the south limit. For example, (0, 0) at zoom 0 gives (128, 128).
		return new double[] { (p.getLongitude() + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}

	private static LatLng unproject(double x, double y, float zoom) {
		double size = 256 * Math.pow(2, zoom);
		// Inverse of project, using the Gudermannian to turn y back into latitude; for example,
		// (128, 128) at zoom 0 gives (0, 0).
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
	}

	/** The map drawn from the fragment's state, without tiles. */
	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Converts dp sizes for the dots, text, padding and hit radius into pixels.
		 */
		private final float density = getResources().getDisplayMetrics().density;
		/**
		 * Movement beyond this distance between down and up counts as a drag, not a tap.
		 */
		private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		private float downX, downY;

		MapView(Context context) {
			super(context);
		}

		private float[] toScreen(LatLng p) {
			// The difference of world pixels at the same zoom is shifted by half the view, so the
			// target lands at the centre. For example, a point 100 world pixels east of the target
			// draws 100 px right of centre.
			double[] c = project(center(), zoom), q = project(p, zoom);
			return new float[] { (float) (q[0] - c[0] + getWidth() / 2.0), (float) (q[1] - c[1] + getHeight() / 2.0) };
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			canvas.drawColor(layer == 3 ? 0xFF3C4A3E : 0xFFF2EFE9);
			// Reset from the previous frame, because the shared Paint keeps the last line's dash,
			// width and style.
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(null);
			paint.setStrokeWidth(1);
			paint.setColor(layer == 3 ? 0x40FFFFFF : 0x20000000);
			double[] c = project(center(), zoom);
			// Grid lines fall every 256 px on world tile edges; the double modulo turns a negative
			// offset into the first line's position in 0 to 255. For example, centre x 1000 in a
			// 1080-px view gives (540 - 1000) % 256 = -204, which becomes 52.
			for (double x = ((w / 2.0 - c[0]) % 256 + 256) % 256; x < w; x += 256)
				canvas.drawLine((float) x, 0, (float) x, h, paint);
			for (double y = ((h / 2.0 - c[1]) % 256 + 256) % 256; y < h; y += 256)
				canvas.drawLine(0, (float) y, w, (float) y, paint);
			// Lines are drawn first so markers and the position dot sit on top of them.
			for (Polyline line : polylines) {
				Path path = new Path();
				for (LatLng p : line.getPoints()) {
					float[] s = toScreen(p);
					if (path.isEmpty())
						path.moveTo(s[0], s[1]);
					else
						path.lineTo(s[0], s[1]);
				}
				paint.setColor(line.color);
				paint.setStrokeWidth(line.width);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeJoin(Paint.Join.ROUND);
				// Dash length follows the width, with a minimum of 1 px; for example, width 5
				// gives 10-px dashes with 7.5-px gaps.
				float dash = Math.max(1, line.width);
				paint.setPathEffect(line.dotted ? new DashPathEffect(new float[] { dash * 2, dash * 1.5f }, 0) : null);
				canvas.drawPath(path, paint);
			}
			// Markers and dots are filled shapes, so the dash effect and stroke style are reset
			// here.
			paint.setPathEffect(null);
			paint.setStyle(Paint.Style.FILL);
			// Screen x and icon top of the selected marker, kept so its window can be drawn last,
			// above everything else.
			float[] info = null;
			for (Marker m : markers) {
				// Markers without a position are neither drawn nor tappable.
				if (m.getPosition() == null)
					continue;
				float[] s = toScreen(m.getPosition());
				float top = drawIcon(canvas, m.getIcon(), s[0], s[1], m.anchor, m.rotate);
				if (m == infoWindowMarker)
					info = new float[] { s[0], top };
			}
			for (AnimatedMarker a : animatedMarkers) {
				if (a.getPosition() != null) {
					float[] s = toScreen(a.getPosition());
					// Moving markers are always centred and unrotated, and taps never hit them.
					drawIcon(canvas, a.icon, s[0], s[1], MarkerIcons.ANCHOR_CENTER, 0);
				}
			}
			// Both conditions are needed, so a fix kept from before the feature was turned off is
			// not drawn.
			if (myLocationEnabled && myLocation != null) {
				float[] s = toScreen(myLocation);
				paint.setColor(Color.WHITE);
				// The white circle under a smaller coloured one leaves a 2-dp white ring.
				canvas.drawCircle(s[0], s[1], 8 * density, paint);
				paint.setColor(0xFF2A7FFF);
				canvas.drawCircle(s[0], s[1], 6 * density, paint);
			}
			// Set before the info window, which measures its lines with this text size.
			paint.setTextSize(13 * density);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			if (traffic) {
				paint.setColor(Color.RED);
				canvas.drawText("TRAFFIC", 8 * density, 20 * density, paint);
			}
			// The window needs a selected marker that was drawn and non-null info text; it sits 4
			// dp above the icon's top.
			if (info != null && infoWindowMarker.getInfo() != null)
				drawInfoWindow(canvas, infoWindowMarker.getInfo(), info[0], info[1] - 4 * density);
		}

		/** Draws an icon (or a red dot for none) at a spot and returns the icon's top edge. */
		private float drawIcon(Canvas canvas, int res, float x, float y, int anchor, float rotate) {
			Drawable d = null;
			try {
				// Id 0 means no icon; an unknown id throws, is caught, and also falls back to the
				// red dot.
				if (res != 0)
					d = getContext().getDrawable(res);
			} catch (Resources.NotFoundException e) {
			}
			if (d == null) {
				paint.setColor(Color.RED);
				canvas.drawCircle(x, y, 8 * density, paint);
				// Returns the dot's top so the info window sits above it.
				return y - 8 * density;
			}
			// Drawables with no intrinsic size, such as plain colours, get 32 dp.
			int iw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (32 * density);
			int ih = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (32 * density);
			int left = Math.round(x - iw / 2f);
			// ANCHOR_BOTTOM puts the icon's bottom edge on the spot, and any other value centres
			// it. For example, a 40-px icon at y 500 gets top 460 with the bottom anchor and 480
			// when centred.
			int top = Math.round(anchor == MarkerIcons.ANCHOR_BOTTOM ? y - ih : y - ih / 2f);
			d.setBounds(left, top, left + iw, top + ih);
			canvas.save();
			// Rotation is about the spot, not the icon's centre, so a bottom-anchored icon swings
			// around its tip; save and restore keep the rotation off later drawing.
			canvas.rotate(rotate, x, y);
			d.draw(canvas);
			canvas.restore();
			return top;
		}

		/** A white box of the title (bold) and body lines, its bottom centre at (x, bottom). */
		private void drawInfoWindow(Canvas canvas, String text, float x, float bottom) {
			// Both "##" and newline split lines, and tabs become two spaces.
			String[] lines = text.replace("\t", "  ").replace("##", "\n").split("\n");
			// Width is the widest line, measured in the typeface it will be drawn in: bold for the
			// first line.
			float pad = 8 * density, lineHeight = paint.getFontSpacing(), width = 0;
			for (int i = 0; i < lines.length; i++) {
				paint.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				width = Math.max(width, paint.measureText(lines[i]));
			}
			// Box height is one font spacing per line plus padding above and below; for example, 3
			// lines at spacing 20 with pad 8 give 76 px.
			float left = x - width / 2 - pad, top = bottom - lines.length * lineHeight - 2 * pad;
			paint.setColor(Color.WHITE);
			canvas.drawRect(left, top, x + width / 2 + pad, bottom, paint);
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(left, top, x + width / 2 + pad, bottom, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			for (int i = 0; i < lines.length; i++) {
				paint.setTypeface(i == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				// Each baseline is one font spacing below the previous line, raised by the descent
				// so descenders stay inside the box.
				canvas.drawText(lines[i], left + pad, top + pad + (i + 1) * lineHeight - paint.descent(), paint);
			}
		}

		/** A tap opens the info window of the topmost marker within 24 dp, or hides it elsewhere. */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down records the start point; move and cancel events are consumed without action.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
				// Searched from the end because later markers are drawn on top, so the topmost
				// marker within reach wins.
				for (int i = markers.size() - 1; i >= 0; i--) {
					Marker m = markers.get(i);
					if (m.getPosition() == null)
						continue;
					float[] s = toScreen(m.getPosition());
					// The hit test measures distance from the marker's spot, not from its icon
					// bounds.
					if (Math.hypot(s[0] - event.getX(), s[1] - event.getY()) <= 24 * density) {
						performMarkerClick(m);
						return true;
					}
				}
				// A tap that hits no marker closes any open window.
				hideInfoWindow();
			}
			// Always consumes the event, so this view keeps receiving the rest of the gesture.
			return true;
		}
	}
}
