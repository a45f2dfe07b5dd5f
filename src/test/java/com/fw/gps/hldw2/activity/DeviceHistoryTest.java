/*
 * Tests the history range form and three replay screens, DeviceHistoryView, DeviceHistoryView2 and
 * DeviceHistoryView3, against the track TrackingServer serves for device 1. setUp stores the
 * device's id, name, icon and time zone, which appear in marker info and the info text. start
 * passes the range as "start" and "end" extras and records each controller so tearDown can pause
 * it. replay waits until the seek bar max leaves its default of 100, which shows the track has
 * loaded and set max to the point count minus one. Expected counts and texts follow from how each
 * screen filters that track.
 */
package com.fw.gps.hldw2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.hldw2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.voice.UserSettings;
import map.MapFragment;
import map.Marker;
import server.TrackingServer;
import testutil.Loop;

@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	/**
	 * Formatted with the default locale and the JVM clock, so the values match what the range form
	 * fills in.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/**
	 * Subtracting 86400000 ms (24 h) gives yesterday, so a range from yesterday to today covers
	 * both days of the track.
	 */
	private final String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));

	@Before
	public void setUp() {
		TrackingServer.start(context.getString(R.string.server_url));
		UserSettings settings = UserSettings.getInstance(context);
		settings.setDeviceId(1);
		settings.setDeviceName("A12345");
		settings.setDeviceIcon(0);
		settings.setTimeZone("China Standard Time");
	}

	@After
	public void tearDown() {
		// Every controller built by start or directly by a test is paused, so no replay screen is
		// left resumed after its test.
		for (ActivityController<?> c : controllers)
			c.pause();
	}

	private <T extends Activity> T start(Class<T> type, String start, String end) {
		// The replay screens read their range from these two extras.
		Intent intent = new Intent(context, type).putExtra("start", start).putExtra("end", end);
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.add(c);
		return c.get();
	}

	private <T extends Activity> T replay(Class<T> type, int seekId) {
		T activity = start(type, yesterday + " 00:00:00", today + " 23:59:59");
		SeekBar seek = activity.findViewById(seekId);
		// Any max other than 100 means points have arrived; for example, 8 points give max 7. A
		// track of exactly 101 points leaves max at 100, so it cannot be awaited this way.
		Loop.until(() -> seek.getMax() != 100);
		return activity;
	}

	private static MapFragment map(Activity activity, int containerId) {
		// The maps are found in the framework fragment manager under the container id of each
		// screen.
		return (MapFragment) activity.getFragmentManager().findFragmentById(containerId);
	}

	@Test
	public void rangeButtonOpensView3WithTheRangeAndLbs() {
		ActivityController<DeviceHistory> c = Robolectric.buildActivity(DeviceHistory.class).setup();
		controllers.add(c);
		DeviceHistory range = c.get();
		EditText start = range.findViewById(R.id.history_start);
		EditText end = range.findViewById(R.id.history_end);
		// The form defaults to today from midnight to the current time.
		assertEquals(today + " 00:00:00", start.getText().toString());
		assertTrue(end.getText().toString().matches(today + " \\d\\d:\\d\\d:\\d\\d"));

		start.setText(yesterday + " 00:00:00");
		end.setText(today + " 23:59:59");
		((CheckBox) range.findViewById(R.id.history_showlbs)).setChecked(true);
		range.findViewById(R.id.history_query).performClick();
		Intent intent = shadowOf(range).getNextStartedActivity();
		assertEquals(DeviceHistoryView3.class.getName(), intent.getComponent().getClassName());
		assertEquals(yesterday + " 00:00:00", intent.getStringExtra("start"));
		assertEquals(today + " 23:59:59", intent.getStringExtra("end"));
		// The LBS checkbox is passed on as the "showlbs" extra.
		assertTrue(intent.getBooleanExtra("showlbs", false));

		ActivityController<DeviceHistoryView3> v = Robolectric.buildActivity(DeviceHistoryView3.class, intent).setup();
		controllers.add(v);
		SeekBar progress = v.get().findViewById(R.id.progress);
		// Waits for the track to load before reading the point count.
		Loop.until(() -> progress.getMax() != 100);
		// the LBS point at 08:52 is kept with ShowLBS 1: 9 points
		assertEquals(8, progress.getMax());
	}

	@Test
	public void view3ReplaysTheTrack() {
		DeviceHistoryView3 activity = replay(DeviceHistoryView3.class, R.id.progress);
		SeekBar progress = activity.findViewById(R.id.progress);
		TextView info = activity.findViewById(R.id.infoText);
		MapFragment map = map(activity, R.id.realtabcontent);
		// 08:33 lies 3 m from 08:32 and the LBS point is left out: 8 points
		assertEquals(7, progress.getMax());
		// The polyline has one vertex per kept point, so it has 8 vertices while max is 7.
		assertEquals(8, map.getPolylines().get(0).getPoints().size());
		// start, end, the pauses after 08:32, 08:50, 00:15 and 00:40, and the cursor
		assertEquals(7, map.getMarkers().size());
		// Index 1 holds the first pause marker, right after the start marker.
		Marker pause = map.getMarkers().get(1);
		assertEquals(R.drawable.sleeppoint_s, pause.getIcon());
		// The device name and the details are joined with "##"; 08:32 to 08:50 gives the 18min
		// stop.
		assertEquals("A12345##Location:GPS\nStart:08:32:00\nEnd:08:50:00\nStopped:18min", pause.getInfo());

		progress.setProgress(1);
		// Progress 1 shows the second point's time, speed and heading.
		assertEquals("Time:" + yesterday + " 08:30:00\nLocation:GPS Speed:32.0Km/h  Direction:Northeast", info.getText().toString());
		progress.setProgress(0);
		// Point 0 is a stop, so its text gives the stop's span, 08:00 to 08:30, which is 30min,
		// instead of a speed.
		assertEquals("Start:08:00:00 End:08:30:00\nStopped:30min Location:GPS", info.getText().toString());

		// a tap first hides the info window, the next jumps to the marker's point
		map.performMarkerClick(pause);
		assertNull(map.getInfoWindowMarker());
		map.performMarkerClick(pause);
		// Progress 2 is the point the pause marker stands on.
		assertEquals(2, progress.getProgress());

		((SeekBar) activity.findViewById(R.id.speed)).setProgress(5);
		CheckBox play = activity.findViewById(R.id.play);
		play.setChecked(true);
		// Playing locks the bar, so it cannot be moved during replay.
		assertFalse(progress.isEnabled());
		// Play unchecks itself at the last point; speed 5 keeps the run short.
		Loop.until(() -> !play.isChecked());
		// The replay ends on point 7, the last of 8, and the bar is unlocked again.
		assertEquals(7, progress.getProgress());
		assertTrue(progress.isEnabled());
		assertEquals("Time:" + today + " 01:20:00\nLocation:GPS Stopped:40min", info.getText().toString());
	}

	@Test
	public void viewAndView2ReplayTheSameTrack() {
		DeviceHistoryView view = replay(DeviceHistoryView.class, R.id.history_view_playback);
		SeekBar playback = view.findViewById(R.id.history_view_playback);
		assertEquals(7, playback.getMax());
		// a marker per point and the cursor
		assertEquals(9, map(view, R.id.history_view_map).getMarkers().size());
		((SeekBar) view.findViewById(R.id.history_view_speed)).setProgress(5);
		CheckBox follow = view.findViewById(R.id.history_view_follow);
		follow.setChecked(true);
		// Follow ends like play in View3: it unchecks itself at the last point.
		Loop.until(() -> !follow.isChecked());
		assertEquals(7, playback.getProgress());
		// On this screen the stop label reads "Stopped for:".
		assertEquals("Time:" + today + " 01:20:00\nLocation:GPS Stopped for:40min",
				((TextView) view.findViewById(R.id.history_view_info)).getText().toString());

		DeviceHistoryView2 view2 = replay(DeviceHistoryView2.class, R.id.sbplayback);
		SeekBar seek = view2.findViewById(R.id.sbplayback);
		MapFragment map = map(view2, R.id.fragment_history_container);
		assertEquals(7, seek.getMax());
		assertEquals(8, map.getMarkers().size());
		// A single marker moves between points during replay.
		assertEquals(1, map.getAnimatedMarkers().size());
		((SeekBar) view2.findViewById(R.id.sbplayspeed)).setProgress(4);
		((CheckBox) view2.findViewById(R.id.cbautoplay)).setChecked(true);
		// the first leg was made at speed 0 (5 s), later ones at speed 4 (1 s); each reports 0 at its end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		// 5.1 s covers the first leg's 5 s, so the bar has reached point 1.
		assertEquals(1, seek.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// Six more legs of 1 s each reach point 7 within the 7 s advanced.
		assertEquals(7, seek.getProgress());
		assertTrue(map.getAnimatedMarkers().isEmpty());
		// reaching the last point ends autoplay and frees the bar
		assertFalse(((CheckBox) view2.findViewById(R.id.cbautoplay)).isChecked());
		assertTrue(seek.isEnabled());
		assertEquals(9, map.getMarkers().size());
		assertEquals("Time:" + today + " 01:20:00\nLocation:GPS Stopped:40min",
				((TextView) view2.findViewById(R.id.tvinfo)).getText().toString());
	}

	@Test
	public void aHundredAndOnePointsShowTheFirstPoint() throws Exception {
		// 101 points set the bar's max to 100, its default, so no progress change reports point 0
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(TrackingServer.DEFAULT_DATA)), "UTF-8"));
		JSONArray track = new JSONArray();
		// i runs from 0 to 100: "-1 10:00:00" at latitude 30.000 up to "-1 11:40:00" at 30.100.
		// The assertions below show "-1 10:00:00" read as yesterday at 10:00.
		for (int i = 0; i < 101; i++)
			track.put(new JSONObject().put("pt", String.format("-1 %02d:%02d:00", 10 + i / 60, i % 60))
					.put("lat", String.format(Locale.US, "%.3f", 30 + i / 1000.0)).put("lng", "120.000")
					.put("c", "0").put("s", "30").put("stop", 0).put("g", 1).put("stm", "0"));
		data.getJSONArray("devices").getJSONObject(0).put("track", track);
		File file = File.createTempFile("track", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		// The server is started again on the same URL, now with the file holding the 101-point
		// track.
		TrackingServer.start(context.getString(R.string.server_url), file.getPath());

		DeviceHistoryView3 view3 = start(DeviceHistoryView3.class, yesterday + " 00:00:00", today + " 23:59:59");
		DeviceHistoryView view = start(DeviceHistoryView.class, yesterday + " 00:00:00", today + " 23:59:59");
		for (MapFragment map : new MapFragment[] { map(view3, R.id.realtabcontent), map(view, R.id.history_view_map) }) {
			// Waits on the polyline, since the seek bar max gives no signal for this track.
			Loop.until(() -> !map.getPolylines().isEmpty());
			assertNotNull("no point shown", map.getMapStatus().getTarget());
			// Latitude 30.0 is point 0, so the first point is shown even though no progress change
			// reported it.
			assertEquals(30.0, map.getMapStatus().getTarget().getLatitude(), 1e-9);
		}
		// 101 points minus one gives 100.
		assertEquals(100, ((SeekBar) view3.findViewById(R.id.progress)).getMax());
		assertTrue(((TextView) view3.findViewById(R.id.infoText)).getText().toString().startsWith("Time:" + yesterday + " 10:00:00"));
		assertTrue(((TextView) view.findViewById(R.id.history_view_info)).getText().toString().startsWith("Time:" + yesterday + " 10:00:00"));
	}

	@Test
	public void emptyRangeClosesWithToast() {
		// The year-2000 range has no points, so the screen shows the empty toast and finishes.
		DeviceHistoryView3 activity = start(DeviceHistoryView3.class, "2000-01-01 00:00:00", "2000-01-01 23:59:59");
		Loop.until(activity::isFinishing);
		assertEquals(context.getString(R.string.history_is_empty), ShadowToast.getTextOfLatestToast());
	}
}
