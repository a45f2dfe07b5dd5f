/*
 * Plays back a device's recorded track on a map. onCreate reads the start and end times from the
 * intent, binds the map fragment, checkboxes, seek bars and buttons, and then calls
 * requestHistory. The reply reaches onResponse, which fills the shared points list, and drawTrack
 * then places one marker per point and the polyline. showPoint is the single step that displays
 * one point: it fills the info text and either animates a marker toward the next point or parks
 * the end marker on the last one. During autoplay, onAnimationProgress advances the seek bar and
 * calls showPoint again, so each seek bar index must match an index in points.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import com.fw.gps.hldw2.R;

import app.voice.DirectionIcons;
import app.voice.HttpRequest;
import app.voice.UserSettings;

import model.HistoryPoint;

import map.AnimatedMarker;
import map.CameraUpdate;
import map.LatLng;
import map.MapFragment;
import map.Marker;
import map.MarkerIcons;
import map.Polyline;

import geo.GeoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the history reply, for clicks on every marker it creates and for
 * the moving marker's animation, so all three callbacks work on the same fields.
 */
public class DeviceHistoryView2 extends Activity implements HttpRequest.ResponseListener, Marker.MarkerClickListener, AnimatedMarker.OnAnimationListener {
	private ImageButton backButton;
	private CheckBox autoPlayCheck;
	private SeekBar playbackSeek;
	private SeekBar speedSeek;
	private TextView infoView;
	private String startTime;
	private String endTime;
	/**
	 * Collects every point marker that addPointMarker puts on the map.
	 */
	private List<Marker> overlays;

	/**
	 * Holds the points kept by onResponse after filtering. Index i here is also seek bar progress
	 * i, because onResponse sets the seek bar maximum to size - 1.
	 */
	private List<HistoryPoint> points;
	/**
	 * After a showPoint call, at most one of endMarker and movingMarker is non-null. A point with
	 * a successor sets movingMarker and clears endMarker; the last point does the reverse.
	 */
	private Marker endMarker;
	private AnimatedMarker movingMarker;
	private MapFragment mapFragment = null;
	/**
	 * Only decides whether drawTrack also sets zoom 14 when it centres on the first point.
	 */
	boolean thickTrack = true;
	private Thread playThread = null;
	/**
	 * Toggled on each call to onMarkerClick and starts as true.
	 */
	private boolean skipMarkerClick = true;

	Polyline trackLine;

	/**
	 * 计算时间差
	 * 
	 * @param time1
	 *            -由这个时间减去time2
	 * @param time2
	 * @return time1-time2,时间格式为yyyy-MM-dd HH:mm:ss
	 */
	public static long timeDiffMillis(String time1, String time2) {

		// Stays 0 if either string fails to parse, so a bad time reads as no difference at all.
		// Two times 90 seconds apart give 90000.
		long times = 0;
		String format = "yyyy-MM-dd HH:mm:ss";
		try {
			// Both strings go through the same formatter with the default time zone, so the result
			// is the gap between them.
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			Date date1 = formatter.parse(time1);
			Date date2 = formatter.parse(time2);
			times = date1.getTime() - date2.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return times;
	}

	/**
	 * Request the device's location history
	 */
	private void requestHistory() {
		// onResponse clears the list again before filling it.
		points.clear();
		HttpRequest request = new HttpRequest(this, 0, true,
				"GetDevicesHistory");
		HashMap<String, Object> requestParams = new HashMap<String, Object>();

		requestParams.put("DeviceID", UserSettings.getInstance(this).getDeviceId());
		requestParams.put("StartTime", startTime);
		requestParams.put("EndTime", endTime);
		requestParams.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		// Sent as 1 when the intent extra "showlbs" is true, and as 0 otherwise or when the extra
		// is absent.
		requestParams.put("ShowLBS",
				(this.getIntent().getBooleanExtra("showlbs", false) ? 1 : 0));
		requestParams.put("MapType", MapFragment.getMapType());
		requestParams.put("SelectCount", 10000);
		request.setResponseListener(this);
		// onResponse uses playbackSeek and infoView, so onCreate sends this request only as its
		// last step, after those views are found.
		request.execute(requestParams);
	}

	@Override
	public void onMarkerClick(Marker marker) {
		// Clicks alternate. With the flag true, a click clears it and hides the info window; the
		// next click only sets it back to true and returns.
		if (!skipMarkerClick) {
			skipMarkerClick = true;
			return;
		} else {
			skipMarkerClick = false;
			mapFragment.hideInfoWindow();
		}

	}

	/**
	 * While autoplay is on, each report of progress 0 moves on one point. showPoint runs before
	 * setProgress, so its autoplay check still sees the old index. Reaching the last point unchecks
	 * autoplay, which fires the checkbox listener: it re-enables the seek bar and pauses the marker.
	 */
	@Override
	public void onAnimationProgress(AnimatedMarker marker, double progress) {
		if ((progress == 0) && autoPlayCheck.isChecked()) {
			if (playbackSeek.getProgress() < playbackSeek.getMax()) {
				showPoint(playbackSeek.getProgress() + 1);
				playbackSeek.setProgress(playbackSeek.getProgress() + 1);
			}
			if (playbackSeek.getProgress() >= playbackSeek.getMax()) {
				autoPlayCheck.setChecked(false);
			}

		}

	}

	@Override
	public void onResponse(String tag, int requestCode, String response) {
		try {
			// A JSONException anywhere below leads to the catch, which shows the same toast and
			// closes the activity.
			JSONObject result = new JSONObject(response);
			points.clear();
			// Any state other than 0 leaves points empty, which leads to the toast and finish
			// below.
			if (result.getInt("state") == 0) {
				JSONArray devicesJson = result.getJSONArray("devices");
				int num = devicesJson.length();
				for (int i = 0; i < num; i++) {
					JSONObject deviceJson = devicesJson.getJSONObject(i);
					HistoryPoint d = new HistoryPoint();
					// Device id and name come from the settings, not from the reply.
					d.deviceId = UserSettings.getInstance(this).getDeviceId();
					d.deviceName = UserSettings.getInstance(this).getDeviceName();
					d.time = deviceJson.getString("pt");
					d.lng = Double.parseDouble(deviceJson.getString("lng"));
					d.lat = Double.parseDouble(deviceJson.getString("lat"));
					// skip points too close to the previous one
					if (points.size() > 0) {
						// Distance is measured from the last kept point, not from the last one
						// received. With readings 3 apart along a line, the second is dropped and
						// the third, 6 from the kept one, is kept. Dropped points never have their
						// other fields parsed.
						if (GeoUtils.distance(points.get(points.size() - 1).lat,
								points.get(points.size() - 1).lng, d.lat, d.lng) < 5) {
							continue;
						}
					}
					d.course = deviceJson.getString("c");
					d.speed = Double.parseDouble(deviceJson.getString("s"));
					d.stopped = deviceJson.getInt("stop") == 1;
					d.locationType = deviceJson.getInt("g");
					d.stopMinutes = deviceJson.getString("stm");
					// showPoint passes this status as the icon mode for the end marker: 2 for a
					// stopped point, 1 for a moving one.
					if (d.stopped) {
						d.status = 2;
					} else {
						d.status = 1;
					}
					points.add(d);
				}
			}
			if (points.size() == 0) {
				Toast.makeText(this, 2131493094,
						Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				// drawTrack already calls showPoint(0). setMax must come before setProgress so
				// that progress stays within 0 to size - 1. The second showPoint(0) replaces the
				// moving marker that the first call added.
				drawTrack();
				playbackSeek.setMax(points.size() - 1);
				playbackSeek.setProgress(0);
				showPoint(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, 2131493094,
					Toast.LENGTH_LONG).show();
			this.finish();
		}

	}

	/**
	 * Index 0 and the last index get fixed icons anchored at the bottom. Other points get a stop
	 * icon for pointType 3, or a centred icon rotated by direction for locationType 1. direction
	 * must already be set, which drawTrack does for each point before calling here.
	 */
	public void addPointMarker(int position, LatLng point) {
		Marker startMarker = new Marker();
		startMarker.setPosition(point);
		if (position == 0) {
			startMarker.setIcon(2131100125);
			startMarker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
		} else if (position == points.size() - 1) {
			startMarker.setIcon(2131099881);
			startMarker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
		} else if (points.get(position).pointType == 3) {
			startMarker.setIcon(2131100001);
			startMarker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
		} else {
			if (points.get(position).locationType == 1) {
				startMarker.setRotate(points.get(position).direction);
				startMarker.setIcon(2131361793);
			} else {
				startMarker
						.setIcon(2131361912);
			}
			startMarker.setAnchor(MarkerIcons.ANCHOR_CENTER);
		}
		String infoWindow = "";
		String locType = "";
		// Any locationType not listed leaves locType empty.
		switch (points.get(position).locationType) {
		case 1:
			locType = "GPS";
			break;
		case 0:
			locType = "LBS";
			break;
		case 2:
			locType = "WIFI";
			break;
		case 4:
			locType = "";
			break;
		}
		if (points.get(position).pointType == 3) {
			// The stay runs until the next point's time. For a gap of 1565 minutes, diffDays is 1,
			// remainMinutes 125, diffHours 2 and minutes 5. The hour part appears whenever days
			// are shown, even when it is 0.
			long diffMinutes = timeDiffMillis(points.get(position + 1).time,
					points.get(position).time) / 60000;
			long diffDays = diffMinutes / 1440;
			long remainMinutes = diffMinutes - diffDays * 1440;
			long diffHours = remainMinutes / 60;
			String stopDuration = (diffDays > 0 ? diffDays
					+ getResources().getString(2131493014) : "")
					+ ((diffHours > 0 || diffDays > 0) ? (diffHours
							+ getResources().getString(2131493056)) : "")
					+ (remainMinutes - diffHours * 60)
					+ getResources().getString(2131493079);
			infoWindow = points.get(position).deviceName
					+ "##"
					+ getResources().getString(2131493069)
					+ locType
					+ "\n"
					+ getResources().getString(2131493175)
					+ ":"
					+ points.get(position).time.split(" ")[1]
					+ "\n"
					+ getResources().getString(2131493035)
					+ ":"
					+ points.get(position + 1).time.split(" ")[1]
					+ "\n"
					+ getResources().getString(2131493112)
					+ ":"
					+ stopDuration;
		} else {
			infoWindow = points.get(position).deviceName
					+ "##"
					+ getResources().getString(2131493069)
					+ locType
					+ "\n"
					+ points.get(position).time
					+ "\n"
					+ getResources().getString(2131493172)
					+ ":"
					+ points.get(position).speed
					+ "Km/h  "
					+ getResources().getString(2131492999)
					+ ":"
					+ getResources().getString(DirectionIcons
							.getDirectionIcon(Integer
									.parseInt(points.get(position).course)));

			if (points.get(position).stopped) {
				// stopMinutes "95" gives 0 days, 1 hour and 35 minutes, so the day part is left
				// out and the hour part is shown.
				int dayTemp = Integer
						.parseInt(points.get(position).stopMinutes)
						/ 1440;
				int hourTemp = (Integer.parseInt(points.get(position).stopMinutes) - dayTemp * 1440) / 60;
				int minuteTemp = Integer.parseInt(points.get(position).stopMinutes)
						- dayTemp * 1440 - hourTemp * 60;
				infoWindow += "\n"
						+ getResources().getString(2131493112) + ":"
						+ (dayTemp > 0 ? dayTemp
								+ getResources().getString(2131493014) : "")
						+ ((hourTemp > 0 || dayTemp > 0) ? (hourTemp + getResources()
								.getString(2131493056)) : "")
						+ minuteTemp
						+ getResources().getString(2131493079);
			}
		}
		// The tag holds the point's index as a string, so a marker can be matched back to its
		// entry in points.
		startMarker.setTag(String.valueOf(position));
		startMarker.setOnMarkerClickListener(this);
		startMarker.setInfo(infoWindow);
		mapFragment.addMarker(startMarker);
		overlays.add(startMarker);
	}

	/**
	 * Builds the track from the current points, and addPointMarker and showPoint rely on the
	 * direction it sets here.
	 */
	public void drawTrack() {
		List<LatLng> trackPoints = new ArrayList<LatLng>();
		if (points.size() < 1) {
			return;
		}
		for (int i = 0; i < points.size(); i++) {
			points.get(i).direction = Integer.parseInt(points.get(i).course);
			LatLng temp = MapFragment.toLatLng(points.get(i).lat, points.get(i).lng);
			trackPoints.add(temp);
			addPointMarker(i, temp);
		}

		// A line is drawn only for more than 2 points, so a 2-point track shows markers but no
		// line. trackLine is created once and then reused with new points.
		if (trackPoints.size() > 2) {
			if (null == trackLine) {
				trackLine = new Polyline();
				trackLine.setColor(Color.rgb(42, 161, 248));
				trackLine.setWidth(15);
			}
			trackLine.setPoints(trackPoints);
			mapFragment.addPolyline(trackLine);
		}

		CameraUpdate cameraUpdate = new CameraUpdate();
		cameraUpdate.setTarget(trackPoints.get(0));
		if (thickTrack)
			cameraUpdate.setZoom(14);
		mapFragment.animateCamera(cameraUpdate);

		showPoint(0);
	}

	/**
	 * A position outside 0 to size - 1 is ignored, as is any call while points is empty.
	 */
	public void showPoint(int position) {

		if (points.size() > 0) {
			if ((position < 0) || (position >= points.size())) {
				return;
			} else {
				String infoStr = "";
				String locType = "";
				switch (points.get(position).locationType) {
				case 1:
					locType = "GPS";
					break;
				case 0:
					locType = "LBS";
					break;
				case 2:
					locType = "WIFI";
					break;
				case 4:
					locType = "";
					break;
				}
				// Like addPointMarker, a pointType 3 entry reads the next point's time as the end
				// of the stay.
				if (points.get(position).pointType == 3) {
					long diffMinutes = timeDiffMillis(
							points.get(position + 1).time, points.get(position).time) / 60000;
					long diffDays = diffMinutes / 1440;
					long remainMinutes = diffMinutes - diffDays * 1440;
					long diffHours = remainMinutes / 60;
					String stopDuration = (diffDays > 0 ? diffDays
							+ getResources().getString(2131493014) : "")
							+ ((diffHours > 0 || diffDays > 0) ? (diffHours
									+ getResources().getString(
											2131493056))
									: "") + (remainMinutes - diffHours * 60)
							+ getResources().getString(2131493079);
					infoStr = getResources().getString(2131493175)
							+ ":" + points.get(position).time.split(" ")[1] + " "
							+ getResources().getString(2131493035)
							+ ":" + points.get(position + 1).time.split(" ")[1]
							+ "\n"
							+ getResources().getString(2131493112)
							+ ":" + stopDuration + " "
							+ getResources().getString(2131493069)
							+ locType;
				} else {
					infoStr = getResources().getString(2131493068)
							+ points.get(position).time + "\n"

							+ getResources().getString(2131493069)
							+ locType + " ";
					// A stopped point shows its stop duration in place of speed and direction.
					if (points.get(position).stopped) {
						int dayTemp = Integer
								.parseInt(points.get(position).stopMinutes)
								/ 1440;
						int hourTemp = (Integer
								.parseInt(points.get(position).stopMinutes) - dayTemp * 1440) / 60;
						int minuteTemp = Integer.parseInt(points.get(position).stopMinutes)
								- dayTemp * 1440 - hourTemp * 60;
						infoStr += getResources().getString(2131493112)
								+ ":"
								+ (dayTemp > 0 ? dayTemp
										+ getResources().getString(
												2131493014) : "")
								+ ((hourTemp > 0 || dayTemp > 0) ? (hourTemp + getResources()
										.getString(2131493056))
										: "") + minuteTemp
								+ getResources().getString(2131493079);
					} else {
						infoStr += getResources().getString(2131493172)
								+ ":"
								+ (points.get(position).speed + "Km/h  ")
								+ getResources().getString(2131492999) + ":"
								+ getResources().getString(DirectionIcons
										.getDirectionIcon(Integer.parseInt(points.get(
												position).course)));
					}
				}
				infoView.setText(infoStr);
				// This local list shadows the points field, so the field is reached through
				// this.points from here on.
				List<LatLng> points = new ArrayList<LatLng>();
				LatLng point = MapFragment.toLatLng(this.points.get(position).lat,
						this.points.get(position).lng);
				points.add(point);
				// The animated marker runs from this point to the next. The new one is added
				// before the old one is removed.
				if (position < this.points.size() - 1) {
					points.add(MapFragment.toLatLng(this.points.get(position + 1).lat,
							this.points.get(position + 1).lng));
					AnimatedMarker animatedMarker = new AnimatedMarker();
					animatedMarker.setAnimationListener(this);
					animatedMarker.setIcon(DirectionIcons.getDirectionIconForMode(
							UserSettings.getInstance(this).getDeviceIcon(), 0, 1));
					animatedMarker.setPoints(points);
					// speedSeek runs from 0 to 4, so the duration runs from 5 down to 1. A higher
					// speed setting gives a shorter animation.
					animatedMarker.setDuration(5 - speedSeek.getProgress());
					mapFragment.addAnimatedMarker(animatedMarker);
					if (movingMarker != null)
						mapFragment.removeAnimatedMarker(movingMarker);
					movingMarker = animatedMarker;
					if (endMarker != null) {
						mapFragment.removeMarker(endMarker);
						endMarker = null;
					}
				} else {
					// The end marker is created once and then reused. Its tag is set twice, and
					// the index value is the one that stays.
					if (endMarker == null) {
						endMarker = new Marker();
						endMarker.setTag("marker");
						endMarker.setTag(String.valueOf(position));
						endMarker.setAnchor(MarkerIcons.ANCHOR_CENTER);
						endMarker.setOnMarkerClickListener(this);
					}
					endMarker.setPosition(point);
					endMarker
							.setIcon(DirectionIcons
									.getDirectionIconForMode(
											UserSettings.getInstance(this).getDeviceIcon(),
											0, this.points.get(position).status));
					endMarker.setRotate(this.points.get(position).direction);
					mapFragment.addMarker(endMarker);
					if (movingMarker != null) {
						mapFragment.removeAnimatedMarker(movingMarker);
						movingMarker = null;
					}
				}
				// Animation starts here only while autoplay is on and the seek bar has not reached
				// its maximum. Otherwise the marker waits for the autoplay checkbox.
				if (autoPlayCheck.isChecked()
						&& (playbackSeek.getProgress() < playbackSeek.getMax())) {
					if (movingMarker != null) {
						movingMarker.start();
					}

				}

				// recenter the map when the point gets close to the edge of the view
				if(mapFragment.getMapStatus().getZoom() > 5){
					LatLng leftBottom = mapFragment.getMapStatus().getSouthwest();
					LatLng rightTop = mapFragment.getMapStatus().getNortheast();
					double widthPercent = (point.getLatitude()-leftBottom.getLatitude())/(rightTop.getLatitude()-leftBottom.getLatitude());
					double heightPercent = (point.getLongitude()-leftBottom.getLongitude())/(rightTop.getLongitude()-leftBottom.getLongitude());
					if(widthPercent < 0.2 || widthPercent > 0.8 || heightPercent < 0.2 || heightPercent > 0.8){
						CameraUpdate cameraUpdate = new CameraUpdate();
						cameraUpdate.setTarget(point);
						mapFragment.animateCamera(cameraUpdate);
					}
				}
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		startTime = this.getIntent().getStringExtra("start");
		endTime = this.getIntent().getStringExtra("end");

		overlays = new LinkedList<Marker>();
		points = new LinkedList<HistoryPoint>();

		setContentView(2131296301);
		infoView = (TextView) findViewById(R.id.tvinfo);
		backButton = (ImageButton) findViewById(R.id.buttonback);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceHistoryView2.this.finish();
			}
		});
		// setLayerMode follows a commit that is not executed at once, so the fragment may not be
		// attached yet when it is called.
		mapFragment = MapFragment.newInstance();
		FragmentTransaction fragmentTransaction = this.getFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.replace(R.id.fragment_history_container, mapFragment);
		fragmentTransaction.commit();
		mapFragment.setLayerMode(3, 1);
		autoPlayCheck = (CheckBox) findViewById(R.id.cbautoplay);
		autoPlayCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking autoplay at the last point restarts from index 0. The seek bar
						// is disabled during playback so that dragging cannot compete with the
						// automatic steps.
						if (autoPlayCheck.isChecked()) {
							if (playbackSeek.getProgress() >= playbackSeek
									.getMax()) {
								playbackSeek.setProgress(0);
								showPoint(0);
							}
							playbackSeek.setEnabled(false);
							if (movingMarker != null) {
								movingMarker.start();
							}

						} else {
							playbackSeek.setEnabled(true);
							if (movingMarker != null) {
								movingMarker.pause();

							}

						}

					}
				});

		playbackSeek = (SeekBar) findViewById(R.id.sbplayback);
		speedSeek = (SeekBar) findViewById(R.id.sbplayspeed);
		// A maximum of 4 keeps the animation duration in showPoint between 1 and 5.
		speedSeek.setMax(4);
		playbackSeek
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// 滑动条停止拖动的时候调用
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The map moves only when the thumb is released; dragging it changes
						// nothing until then.
						showPoint(playbackSeek.getProgress());
					}

					// 滑动条开始拖动的时候调用
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// 滑动条进度改变的时候调用
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		findViewById(R.id.zoomin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Zooms one level per click. This button is disabled at the maximum zoom,
						// and the other button is enabled again.
						mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
						if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
							findViewById(R.id.zoomin).setEnabled(false);
						}
						findViewById(R.id.zoomout).setEnabled(true);
					}

				});
		findViewById(R.id.zoomout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
						if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
							findViewById(R.id.zoomout).setEnabled(false);
						}
						findViewById(R.id.zoomin).setEnabled(true);
					}

				});
		CheckBox ckSwitchMapType = (CheckBox) findViewById(R.id.mapswitch);
		ckSwitchMapType
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Keeps the current map layer and switches only the second mode value, to
						// 2 when checked and 1 when unchecked.
						if (isChecked) {
							mapFragment
									.setLayerMode(mapFragment.getMapLayer(),
											2);
						} else {
							mapFragment
									.setLayerMode(mapFragment.getMapLayer(),
											1);
						}
					}
				});
		requestHistory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking autoplay fires its listener, which pauses the moving marker and re-enables
		// the seek bar before the map is paused.
		autoPlayCheck.setChecked(false);
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();
	}

}
