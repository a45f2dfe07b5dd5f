/*
 * Exercises DeviceTracking, the live map screen, with a TrackingServer, a Geocoder shadow and
 * granted location and notification permissions. Each test either stores a current device in
 * UserSettings as a login would or logs in for real, then opens the screen. It waits until the
 * first map marker has info text, meaning a tracking reply has been drawn. The tests then check
 * marker text and icon, the camera, the address and distance rows fed by the Geocoder and by
 * simulated phone fixes, the map buttons, the drawer and logout. tearDown takes the screen through
 * pause, stop and destroy.
 */
package com.fw.gps.hldw2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.hldw2.R;
import com.fw.gps.hldw2.service.Alert;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.voice.UserSettings;
import map.MapFragment;
import map.Marker;
import server.TrackingServer;
import testutil.Loop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTrackingTest.PlaceGeocoder.class)
public class DeviceTrackingTest {
	private Context app;
	private TrackingServer server;
	private ActivityController<DeviceTracking> controller;
	private DeviceTracking activity;
	/**
	 * The screen's map fragment, looked up under R.id.map in the framework fragment manager.
	 */
	private MapFragment map;

	/** Robolectric's ShadowGeocoder answers per instance; MapFragment makes a new Geocoder per lookup. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 Fuhua Road");
			return Collections.singletonList(address);
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		server = TrackingServer.start(app.getString(R.string.server_url));
		// Granted before any screen starts, so phone fixes and notifications are allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
	}

	@After
	public void tearDown() {
		// Null only when a test failed before open.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** The current device as a login sets it. */
	private void current(int loginType, int id, String name, int model, int icon) {
		UserSettings s = UserSettings.getInstance(app);
		s.setLoginType(loginType);
		s.setDeviceId(id);
		s.setDeviceName(name);
		s.setDeviceModel(model);
		s.setDeviceIcon(icon);
		// The time zone is fixed so position times render as the tests expect.
		s.setTimeZone("China Standard Time");
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(DeviceTracking.class, intent).setup();
		activity = controller.get();
		map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
		// Returns only after a tracking reply has put info on the device marker, so callers can
		// assert at once.
		Loop.until(() -> marker() != null && marker().getInfo() != null);
	}

	private Marker marker() {
		// The device marker is first; null while the map has no markers.
		return map.getMarkers().isEmpty() ? null : map.getMarkers().get(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void phoneAt(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		// Sends a GPS fix at the current time through the shadow LocationManager.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// An always-true condition still gives Loop.until one pass, so the fix is handled before
		// the caller asserts.
		Loop.until(() -> true);
	}

	private int trackingRequests(int deviceId) {
		int n = 0;
		for (String r : server.requests())
			if (r.startsWith("GetTracking?") && r.contains("DeviceID=" + deviceId))
				n++;
		return n;
	}

	@Test
	public void loginThenDeviceListChoiceIsFollowed() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Tab 1 is the user-name login, which leads on to the device list.
		login.getTabHost().setCurrentTab(1);
		((EditText) login.findViewById(R.id.et_account)).setText("demo");
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		// Login starts the next screen only after its replies arrive, so the test waits for the
		// intent.
		Loop.until(() -> shadowOf(login).peekNextStartedActivity() != null);
		open(shadowOf(login).getNextStartedActivity());
		assertTrue(marker().getInfo(), marker().getInfo().startsWith("A12345##"));
		// A12345 is stopped, so its info shows the stop label and 40min.
		assertTrue(marker().getInfo(), marker().getInfo().contains(app.getString(R.string.stop_time_lbl) + "40min"));

		activity.findViewById(R.id.nav_device).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceList.class.getName(), list.getComponent().getClassName());
		// Tracking is paused while the list is in front; resume must pick up the new choice.
		controller.pause();
		DeviceList devices = Robolectric.buildActivity(DeviceList.class, list).setup().get();
		// The list is the first child of the DeviceList content view.
		ListView names = (ListView) ((android.view.ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, names.getCount());
		assertEquals("B67890", names.getItemAtPosition(1));
		shadowOf(names).performItemClick(1);
		assertTrue(devices.isFinishing());
		// Picking B67890 stores its model 155 and finishes the list.
		assertEquals(155, UserSettings.getInstance(app).getDeviceModel());

		controller.resume();
		Loop.until(() -> marker().getInfo().startsWith("B67890##"));
		// After resume the marker is at device 2's point, 22.545.
		assertEquals(22.545, marker().getPosition().getLatitude(), 1e-9);
		assertTrue(trackingRequests(2) > 0);
		// the camera follows the choice
		assertEquals(22.545, map.getMapStatus().getTarget().getLatitude(), 1e-9);
		assertEquals(114.0725, map.getMapStatus().getTarget().getLongitude(), 1e-9);
	}

	@Test
	public void replyShowsMarkerInfoIconAndAddress() {
		current(0, 2, "B67890", 155, 2);
		open(new Intent());
		String time = LocalDate.now() + " 01:30:00";
		// A working device shows status, speed and heading, position type, working time and
		// position time, today at 01:30.
		assertEquals("B67890##Status:Working 5\nSpeed:36.0Km/h\t\t\tHeading:Northeast\nPosition type:GPS\n"
				+ "Working 2h 15min\nPosition time:" + time, marker().getInfo());
		// The icon is checked by resource entry name rather than id.
		assertEquals("dir_m2_c_ne", app.getResources().getResourceEntryName(marker().getIcon()));
		assertEquals(marker(), map.getInfoWindowMarker());
		// The screen opens at zoom 16, with the device's info window shown.
		assertEquals(16, map.getMapStatus().getZoom(), 0);
		// The address label is "name:address", using the line from the Geocoder shadow.
		Loop.until(() -> text(R.id.addr_lbl).equals("B67890:1 Fuhua Road"));
		assertTrue(text(R.id.count_down).matches("Refresh in \\d+ s"));

		int before = trackingRequests(2);
		activity.findViewById(R.id.refresh_time_lbl).performClick();
		// Tapping the refresh label asks for tracking again at once.
		Loop.until(() -> trackingRequests(2) > before);
	}

	@Test
	public void distanceRowFollowsPhoneFixAndLocationType() {
		// C24680's latest point is a WIFI fix at 22.531, 114.051
		current(0, 3, "C24680", 156, 5);
		open(new Intent());
		// With no phone fix yet, the distance row is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.distance_ct).getVisibility());

		// The phone is 0.001° north, about 111 m away: shown as the same position, and the WIFI
		// point's marker moves to the phone's fix.
		phoneAt(22.532, 114.051);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.distance_ct).getVisibility());
		assertEquals(app.getString(R.string.same_pos_lbl), text(R.id.distance_label));
		assertEquals(22.532, marker().getPosition().getLatitude(), 1e-9);

		// 0.003° from 22.531 is about 333 m, so the distance is shown and the marker goes back to
		// the device's own point.
		phoneAt(22.534, 114.051);
		assertEquals("Distance: 333m", text(R.id.distance_label));
		assertEquals(22.531, marker().getPosition().getLatitude(), 1e-9);

		// 0.069° is about 7.7 km, shown as 7km.
		phoneAt(22.6, 114.051);
		assertEquals("Distance: 7km", text(R.id.distance_label));

		// About 3,300 km away, the row is hidden again.
		phoneAt(52.0, 114.051);
		assertEquals(View.GONE, activity.findViewById(R.id.distance_ct).getVisibility());
	}

	@Test
	public void mapControls() {
		current(0, 2, "B67890", 155, 2);
		open(new Intent());
		View zoomIn = activity.findViewById(R.id.zoom_in_ic);
		// Three zoom-ins from the opening zoom reach the map's maximum, which disables the button;
		// one zoom-out enables it again.
		for (int i = 0; i < 3; i++) {
			assertTrue(zoomIn.isEnabled());
			zoomIn.performClick();
		}
		assertEquals(map.getMaxZoomLevel(), map.getMapStatus().getZoom(), 0);
		assertFalse(zoomIn.isEnabled());
		activity.findViewById(R.id.zoom_out_ic).performClick();
		assertTrue(zoomIn.isEnabled());

		activity.findViewById(R.id.traffic_toggle).performClick();
		assertTrue(map.isTrafficShown());

		activity.findViewById(R.id.action_monitor).performClick();
		// The monitor button sends a CR command.
		Loop.until(() -> server.requests().stream().anyMatch(r -> r.startsWith("SendCommandByAPP?") && r.contains("CommandType=CR")));

		activity.findViewById(R.id.navi_ic).performClick();
		Intent navi = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navi.getAction());
		// Navigation opens a geo: URI with the device's point as both the location and the query.
		assertEquals("geo:22.545,114.0725?q=22.545,114.0725", navi.getDataString());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleAsksServerForAddressAndSendsCr() {
		current(0, 2, "B67890", 155, 2);
		open(new Intent());
		// Under zh-rCN the address comes from the server's GetAddressByLatlng rather than from the
		// Geocoder.
		Loop.until(() -> server.requests().stream().anyMatch(r -> r.startsWith("GetAddressByLatlng?")));
		Loop.until(() -> text(R.id.addr_lbl).equals("B67890:Lotus Hill Park"));

		activity.findViewById(R.id.command_ic).performClick();
		// The command button sends for the current device's model, 155.
		Loop.until(() -> server.requests().stream().anyMatch(r -> r.startsWith("SendCommandByAPP?") && r.contains("Model=155")));
	}

	@Test
	public void drawerEntriesAndLogout() {
		// Login type 1 hides the device list and message entries and shows health.
		current(1, 3, "C24680", 156, 5);
		open(new Intent());
		assertEquals(View.GONE, activity.findViewById(R.id.nav_device).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.nav_message).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_health).getVisibility());

		View drawer = activity.findViewById(R.id.right_drawer);
		assertEquals(View.GONE, drawer.getVisibility());
		// The same icon opens and closes the drawer, and choosing an entry leaves it open.
		activity.findViewById(R.id.nav_view_ic).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		activity.findViewById(R.id.nav_geo).performClick();
		assertEquals(DeviceZone.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.nav_view_ic).performClick();
		assertEquals(View.GONE, drawer.getVisibility());

		activity.findViewById(R.id.nav_logout).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming logout stops the Alert service, starts Login and finishes this screen.
		Loop.until(activity::isFinishing);
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutCanBeScrolledToAndTappedAtDefaultSize() {
		current(0, 2, "B67890", 155, 2);
		open(new Intent());
		activity.findViewById(R.id.nav_view_ic).performClick();
		// The always-true waits give layout and scrolling a pass before the sizes are read.
		Loop.until(() -> true);
		View logout = activity.findViewById(R.id.nav_logout);
		assertTrue(logout.getHeight() > 0);
		// Asks the drawer to scroll the logout entry fully into view.
		logout.requestRectangleOnScreen(new Rect(0, 0, logout.getWidth(), logout.getHeight()), true);
		Loop.until(() -> true);
		Rect shown = new Rect();
		assertTrue(logout.getGlobalVisibleRect(shown));
		// The whole height is visible, not clipped by the screen edge.
		assertEquals(logout.getHeight(), shown.height());

		View root = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the visible centre make a real tap, so the entry must
		// take touches where it is drawn.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
		Loop.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
