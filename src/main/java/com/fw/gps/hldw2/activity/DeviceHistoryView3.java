/*
 * Fetches one device's track history for a time window, draws it on a map and plays it back with a
 * moving cursor marker. onCreate reads the window from the intent, wires the controls and calls
 * loadHistory; the reply arrives in onResponse, which filters and classifies the points, then
 * calls drawRoute and addMarker. The progress bar drives the shown position: each change to it
 * calls showPosition. onResume starts a thread that posts timed ticks to playbackHandler, which
 * advances the fraction or the bar on the main thread while play is checked, and onPause
 * interrupts that thread.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.voice.DirectionIcons;
import app.voice.HttpRequest;
import app.voice.UserSettings;

import model.HistoryPoint;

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
 * Acts as the listener for its own history request and for clicks on every marker it creates, the
 * cursor included.
 */
public class DeviceHistoryView3 extends Activity implements HttpRequest.ResponseListener, Marker.MarkerClickListener {

    private MapFragment mapFragment = null;

    /**
     * True until the first showPosition call, so that call zooms to 14 and centers; later calls
     * re-center only when the cursor nears the edge.
     */
    boolean centerOnNext = true;
    /**
     * Created lazily by drawRoute and reused after that.
     */
    Polyline routeLine;

    private TextView infoText;
    private ImageButton backButton;
    private CheckBox playToggle;
    private SeekBar progressBar;
    private SeekBar speedBar;

    /**
     * Filled by onResponse; each index is also a progress bar value and the id of that point's
     * marker.
     */
    private List<HistoryPoint> points;

    /**
     * Read from the intent extras "start" and "end" and sent unchanged as request parameters.
     */
    private String startTime;
    private String endTime;

    /**
     * Holds only the start, end and pause markers that addMarker creates; plain points get none.
     */
    private List<Marker> markers;
    Marker cursorMarker;

    /**
     * The position last passed to showPosition; segmentFraction is how far the cursor sits toward
     * the next point, and playbackHandler adds to it.
     */
    private int pointIndex;
    private double segmentFraction;

    /**
     * Recreated in every onResume and interrupted in onPause.
     */
    private Thread playThread = null;
    /**
     * Starts true, so the first marker click hides the info window rather than jumping to that
     * marker.
     */
    private boolean markerSelected = true;

    /**
     * Returns time1 minus time2 in milliseconds, both parsed as "yyyy-MM-dd HH:mm:ss" in the
     * default time zone; 10:15:00 minus 10:00:00 on the same day gives 900000. If either string
     * fails to parse, the result is 0.
     */
    public static long timeDiff(String time1, String time2) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long diff = 0;
        try {
            Date date1 = sdf.parse(time1);
            Date date2 = sdf.parse(time2);
            diff = date1.getTime() - date2.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    /**
     * Clears the old points before asking, so a slow or failed reply never mixes with earlier
     * data.
     */
    private void loadHistory() {
        points.clear();

        HttpRequest request = new HttpRequest(this, 0, true,
                "GetDevicesHistory");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", UserSettings.getInstance(this).getDeviceId());
        params.put("StartTime", startTime);
        params.put("EndTime", endTime);
        params.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
        // The intent extra "showlbs" is sent as 1 or 0, not as a boolean.
        params.put("ShowLBS", getIntent().getBooleanExtra("showlbs", false) ? 1 : 0);
        params.put("MapType", MapFragment.getMapType());
        // Asks for at most 10000 points. The result arrives in onResponse.
        params.put("SelectCount", 10000);
        // The listener is set before execute so the reply reaches onResponse.
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Stores index and fraction even when the index is out of range; with an empty list or a bad
     * index nothing is drawn, but a later playback tick still starts from the stored values.
     */
    private void showPosition(int index, double fraction) {
        pointIndex = index;
        segmentFraction = fraction;
        if (points.size() > 0 && index >= 0 && index < points.size()) {
            LatLng latLng = null;
            // Fraction 0 or 1, or the last point, uses the point itself, because the last point
            // has no next point to blend toward.
            if (fraction == 0 || fraction == 1 || index >= points.size() - 1) {
                latLng = MapFragment.toLatLng(points.get(index).lat,
                        points.get(index).lng);
            } else {
                double lat1 = points.get(index).lat;
                double lng1 = points.get(index).lng;

                // Blends the raw coordinates linearly before conversion: lat 10 to next lat 12 at
                // fraction 0.25 gives 10.5.
                double lat2 = lat1 + (points.get(index + 1).lat - lat1) * fraction;
                double lng2 = lng1 + (points.get(index + 1).lng - lng1) * fraction;

                latLng = MapFragment.toLatLng(lat2, lng2);
            }

            // The cursor marker is created once and then only moved; its id follows the shown point.
            if (cursorMarker == null) {
                cursorMarker = new Marker();
                cursorMarker.setTag("marker");
                cursorMarker.setAnchor(MarkerIcons.ANCHOR_CENTER);
                cursorMarker.setOnMarkerClickListener(this);
            }
            // The id carries the shown index so onMarkerClick can parse it back into a progress
            // value.
            cursorMarker.setId(String.valueOf(index));

            cursorMarker.setPosition(latLng);
            // The icon depends on the device icon setting and on status, which onResponse sets to
            // 2 for stopped points and 1 otherwise.
            cursorMarker.setIcon(DirectionIcons.getDirectionIconForMode(UserSettings
                    .getInstance(this).getDeviceIcon(), 0, points.get(index).status));
            cursorMarker.setRotate(points.get(index).direction);

            if (centerOnNext) {
                CameraUpdate cameraUpdate = new CameraUpdate();
                cameraUpdate.setTarget(latLng);
                cameraUpdate.setZoom(14);
                mapFragment.animateCamera(cameraUpdate);
            } else if (mapFragment.getMapStatus().getZoom() > 5) {
                // Re-center only when the cursor leaves the middle area of the visible map
                LatLng southwest = mapFragment.getMapStatus().getSouthwest();
                LatLng northeast = mapFragment.getMapStatus().getNortheast();
                // x comes from latitude and y from longitude, each as a share of the visible span;
                // a cursor at 0.1 of the height is outside 0.2 to 0.8 and moves the camera without
                // changing the zoom.
                double x = (latLng.getLatitude() - southwest.getLatitude())
                        / (northeast.getLatitude() - southwest.getLatitude());
                double y = (latLng.getLongitude() - southwest.getLongitude())
                        / (northeast.getLongitude() - southwest.getLongitude());
                if (x < 0.2 || x > 0.8 || y < 0.2 || y > 0.8) {
                    CameraUpdate cameraUpdate = new CameraUpdate();
                    cameraUpdate.setTarget(latLng);
                    mapFragment.animateCamera(cameraUpdate);
                }
            }
            // Runs on every call, then clears centerOnNext so only the first call forces the zoom.
            mapFragment.addMarker(cursorMarker);
            centerOnNext = false;

            String locType = "";
            // Any locationType other than 0, 1 or 2 leaves the label empty.
            switch (points.get(index).locationType) {
                case 0:
                    locType = "LBS";
                    break;
                case 1:
                    locType = "GPS";
                    break;
                case 2:
                    locType = "WIFI";
                    break;
            }

            String info;
            // A pause point always has a next point, since onResponse sets type 3 only when a
            // following time exists, so index + 1 stays in range.
            if (points.get(index).pointType == 3) {
                HistoryPoint point = points.get(index);
                long diff = timeDiff(points.get(index + 1).time, point.time);

                // Splits the gap into days, hours and minutes: 5400000 ms is 90 min, giving 0
                // days, 1 hour, 30 min; days are left out when zero, and hours appear when hours
                // or days are nonzero.
                long totalMin = diff / 1000 / 60;

                long day = totalMin / (60 * 24);
                long hour = (totalMin - day * 24 * 60) / 60;
                long min = totalMin - day * 24 * 60 - 60 * hour;
                String st = (day > 0 ? day + getResources().getString(R.string.day) : "")
                        + ((hour > 0 || day > 0) ? hour + getResources().getString(R.string.hour)
                                : "") + min + getResources().getString(R.string.minute);
                // split(" ")[1] keeps only the clock part of each time string.
                info = getResources().getString(R.string.start_time) + ":"
                        + point.time.split(" ")[1] + " "
                        + getResources().getString(R.string.end_time) + ":"
                        + points.get(index + 1).time.split(" ")[1] + "\n"
                        + getResources().getString(R.string.stop_time) + ":" + st + " "
                        + getResources().getString(R.string.location_type) + locType;
            } else {
                info = getResources().getString(R.string.time)
                        + points.get(index).time + "\n"
                        + getResources().getString(R.string.location_type) + locType + " ";
                // Stopped points show how long they stopped instead of speed and direction.
                if (points.get(index).stopped) {
                    // stopMinutes is taken as whole minutes. "1510" splits into 1 day, 1 hour, 10
                    // min, as for pause points.
                    int day = Integer.parseInt(points.get(index).stopMinutes) / 1440;
                    int hour = (Integer.parseInt(points.get(index).stopMinutes)
                            - day * 1440) / 60;
                    int min = Integer.parseInt(points.get(index).stopMinutes)
                            - day * 1440 - hour * 60;
                    String st = (day > 0 ? day + getResources().getString(R.string.day) : "")
                            + ((hour > 0 || day > 0) ? hour + getResources().getString(R.string.hour)
                                    : "") + min + getResources().getString(R.string.minute);
                    info += getResources().getString(R.string.stop_time) + ":" + st;
                } else {
                    // The course string is parsed as an int to pick the direction's string
                    // resource.
                    info += getResources().getString(R.string.speed) + ":"
                            + points.get(index).speed + "Km/h  "
                            + getResources().getString(R.string.direction) + ":"
                            + getResources().getString(DirectionIcons
                                    .getDirectionIcon(Integer.parseInt(points
                                            .get(index).course)));
                }
            }
            infoText.setText(info);
        }
    }

    /**
     * Alternates on each click: one click moves the progress bar to the marker's index, which
     * fires showPosition through the bar's listener; the next click only hides the info window.
     * Parse errors on the id are caught and printed.
     */
    @Override
    public void onMarkerClick(Marker marker) {
        try {
            if (!markerSelected) {
                markerSelected = true;
                progressBar.setProgress(Integer.parseInt(marker.getId()));
            } else {
                markerSelected = false;
                mapFragment.hideInfoWindow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the reply into points, then classifies and draws them; any state other than 0 leaves
     * the list empty, which closes the screen with a message.
     */
    @Override
    public void onResponse(String type, int requestCode, String data) {
        try {
            JSONObject jsonRoot = new JSONObject(data);
            points.clear();
            if (jsonRoot.getInt("state") == 0) {
                JSONArray array = jsonRoot.getJSONArray("devices");
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    HistoryPoint p = new HistoryPoint();
                    // Device id and name come from the settings, not from the reply, so every
                    // point carries the same values.
                    p.deviceId = UserSettings.getInstance(DeviceHistoryView3.this).getDeviceId();
                    p.deviceName = UserSettings.getInstance(DeviceHistoryView3.this).getDeviceName();
                    p.time = object.getString("pt");
                    p.lng = Double.parseDouble(object.getString("lng"));
                    p.lat = Double.parseDouble(object.getString("lat"));
                    // Skip points that lie too close to the previous one
                    if (points.size() > 0 && GeoUtils.distance(points.get(points.size() - 1).lat,
                            points.get(points.size() - 1).lng, p.lat, p.lng) < 5) {
                        // The distance test runs before the remaining fields are read and compares
                        // with the last kept point, not the last point received, so a slow drift
                        // in small steps is thinned too.
                        continue;
                    }
                    p.course = object.getString("c");
                    p.direction = Integer.parseInt(p.course);
                    p.speed = Double.parseDouble(object.getString("s"));
                    p.stopped = (1 == object.getInt("stop"));
                    p.locationType = object.getInt("g");
                    p.stopMinutes = object.getString("stm");
                    // Status feeds the cursor icon in showPosition.
                    if (p.stopped) {
                        p.status = 2;
                    } else {
                        p.status = 1;
                    }
                    points.add(p);
                }
            }

            // An empty result, including one where every point but the first was skipped, does not
            // count as empty unless no point remains.
            if (points.size() == 0) {
                Toast.makeText(this, R.string.history_is_empty, Toast.LENGTH_LONG).show();
                finish();
            } else {
                drawRoute();

                // Point types: 1 = start, 2 = end, 3 = pause of more than 10 minutes, 0 = ordinary
                for (int i = 0; i < points.size(); i++) {
                    // The gap to the next point in milliseconds; it stays 0 for the last point.
                    long diff = 0;
                    if (i < points.size() - 1) {
                        diff = timeDiff(points.get(i + 1).time,
                                points.get(i).time);
                    }
                    // The first point is marked as start unless a long pause follows it. Minutes
                    // are whole by integer division, so a 10 min 59 s gap gives 10 and is not a
                    // pause, while 11 min is.
                    if (0 == i) {
                        points.get(i).pointType = 1;
                        if (diff / 1000 / 60 > 10) {
                            points.get(i).pointType = 3;
                        }
                    } else if (i == points.size() - 1) {
                        points.get(i).pointType = 2;
                    } else {
                        if (diff / 1000 / 60 > 10) {
                            points.get(i).pointType = 3;
                        } else {
                            points.get(i).pointType = 0;
                        }
                    }

                    // Each point's type is set before addMarker reads it, and addMarker needs only
                    // that point's own type.
                    addMarker(i);
                }
                // Max is size - 1 so every progress value is a valid index.
                progressBar.setMax(points.size() - 1);
                progressBar.setProgress(0);
                // Called directly so the cursor appears even if setProgress(0) causes no change on
                // the bar.
                showPosition(0, 0.0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.history_is_empty, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Adds an info marker only for the first point, the last point and pause points; others return
     * before anything is added to the map or to markers. The info text starts with the device name
     * followed by "##".
     */
    public void addMarker(int i) {
        Marker marker = new Marker();

        marker.setPosition(MapFragment.toLatLng(points.get(i).lat,
                points.get(i).lng));

        // Position checks come first, so a first point typed as a pause gets the origin icon but
        // still gets the pause text below.
        if (0 == i) {
            marker.setIcon(R.drawable.origin_s);
            marker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
        } else if (i == points.size() - 1) {
            marker.setIcon(R.drawable.destination_s);
            marker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
        } else if (points.get(i).pointType == 3) {
            marker.setIcon(R.drawable.sleeppoint_s);
            marker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
        } else {
            return;
        }

        String locType = "";
        switch (points.get(i).locationType) {
            case 0:
                locType = "LBS";
                break;
            case 1:
                locType = "GPS";
                break;
            case 2:
                locType = "WIFI";
                break;
        }
        String info;
        if (points.get(i).pointType == 3) {
            HistoryPoint point = points.get(i);
            // i + 1 exists here for the same reason as in showPosition.
            long diff = timeDiff(points.get(i + 1).time, point.time);
            long totalMin = diff / 1000 / 60;
            long day = totalMin / (60 * 24);
            long hour = (totalMin - day * 24 * 60) / 60;
            long min = totalMin - day * 24 * 60 - 60 * hour;
            String st = (day > 0 ? day + getResources().getString(R.string.day) : "")
                    + ((hour > 0 || day > 0) ? hour + getResources().getString(R.string.hour)
                            : "") + min + getResources().getString(R.string.minute);

            info = points.get(i).deviceName + "##"
                    + getResources().getString(R.string.location_type) + locType + "\n"
                    + getResources().getString(R.string.start_time) + ":"
                    + point.time.split(" ")[1] + "\n"
                    + getResources().getString(R.string.end_time) + ":"
                    + points.get(i + 1).time.split(" ")[1] + "\n"
                    + getResources().getString(R.string.stop_time) + ":" + st;
        } else {
            info = points.get(i).deviceName + "##"
                    + getResources().getString(R.string.location_type) + locType + "\n"
                    + points.get(i).time + "\n"
                    + getResources().getString(R.string.speed) + ":"
                    + points.get(i).speed + "Km/h  "
                    + getResources().getString(R.string.direction) + ":"
                    + getResources().getString(DirectionIcons.getDirectionIcon(Integer.parseInt(points
                            .get(i).course)));

            if (points.get(i).stopped) {
                int day = Integer.parseInt(points.get(i).stopMinutes) / 1440;
                int hour = (Integer.parseInt(points.get(i).stopMinutes) - day * 1440) / 60;
                int min = Integer.parseInt(points.get(i).stopMinutes) - day * 1440 - hour * 60;
                String st = (day > 0 ? day + getResources().getString(R.string.day) : "")
                        + ((hour > 0 || day > 0) ? hour + getResources().getString(R.string.hour)
                                : "") + min + getResources().getString(R.string.minute);
                info += "\n" + getResources().getString(R.string.stop_time) + ":" + st;
            }
        }
        marker.setTag(String.valueOf(i));
        // Tag and id both hold the index; onMarkerClick parses the id.
        marker.setId(String.valueOf(i));
        marker.setOnMarkerClickListener(this);
        marker.setInfo(info);
        mapFragment.addMarker(marker);
        markers.add(marker);
    }

    /**
     * Draws one dotted line through the converted points, dropping consecutive duplicates; with
     * fewer than two distinct points nothing is drawn.
     */
    public void drawRoute() {
        if (points.size() < 2) {
            return;
        }

        if (routeLine == null) {
            routeLine = new Polyline();
            routeLine.setColor(Color.rgb(42, 161, 248));
            routeLine.setWidth(15);
            routeLine.setDottedLine(true);
        }

        List<LatLng> points2 = new ArrayList<LatLng>();
        for (int i = 0; i < points.size(); i++) {
            LatLng point = MapFragment.toLatLng(points.get(i).lat,
                    points.get(i).lng);
            // Points equal to the one just kept after conversion are skipped, since they would add
            // zero-length segments.
            if (points2.size() > 0
                    && (points2.get(points2.size() - 1).getLatitude() == point
                            .getLatitude() && points2.get(points2.size() - 1)
                            .getLongitude() == point.getLongitude())) {
                continue;
            }
            points2.add(point);
        }

        if (points2.size() < 2) {
            return;
        }

        routeLine.setPoints(points2);
        mapFragment.addPolyline(routeLine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        startTime = getIntent().getStringExtra("start");
        endTime = getIntent().getStringExtra("end");

        markers = new LinkedList<Marker>();
        points = new LinkedList<HistoryPoint>();

        // setContentView follows requestWindowFeature, which Android requires to come before any
        // content is set.
        setContentView(R.layout.device_history_view3);

        infoText = (TextView) findViewById(R.id.infoText);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mapFragment = MapFragment.newInstance();

        // The map fragment is placed into the content container; commit schedules it rather than
        // running it at once.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.realtabcontent, mapFragment);
        transaction.commit();
        playToggle = (CheckBox) findViewById(R.id.play);
        // Starting play at the end rewinds to 0, and the bar is disabled while playing so dragging
        // cannot fight the playback ticks.
        playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (playToggle.isChecked()) {
                    if (progressBar.getProgress() >= progressBar.getMax()) {
                        progressBar.setProgress(0);
                    }
                    progressBar.setEnabled(false);
                } else {
                    progressBar.setEnabled(true);
                }
            }
        });
        progressBar = (SeekBar) findViewById(R.id.progress);
        speedBar = (SeekBar) findViewById(R.id.speed);
        // Speed runs from 0 to 5; playbackHandler and the play thread both branch on it.
        speedBar.setMax(5);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Every change, by the user or by playback, shows the point at its start and so
                // resets segmentFraction to 0.
                showPosition(progress, 0.0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        findViewById(R.id.zoomIn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The zoom buttons disable themselves at the map's limits and re-enable the
                // opposite button.
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
                if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
                    findViewById(R.id.zoomIn).setEnabled(false);
                }
                findViewById(R.id.zoomOut).setEnabled(true);
            }
        });

        findViewById(R.id.zoomOut).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
                if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
                    findViewById(R.id.zoomOut).setEnabled(false);
                }
                findViewById(R.id.zoomIn).setEnabled(true);
            }

        });

        CheckBox cb = (CheckBox) findViewById(R.id.trafficCB);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Keeps the current layer and passes mode 2 when checked, 1 when unchecked.
                    mapFragment.setLayerMode(mapFragment.getMapLayer(), 2);
                } else {
                    mapFragment.setLayerMode(mapFragment.getMapLayer(), 1);
                }
            }
        });

        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unchecking stops ticks from moving anything, and the interrupt ends the thread's sleep
        // so its loop exits.
        playToggle.setChecked(false);
        if (playThread != null) {
            playThread.interrupt();
        }
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The thread only posts ticks; the handler does all view work on the main thread. Sleep is
        // 120 ms for speeds 0 to 3, 100 ms for 4 and 90 ms for 5.
        playThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long sleepTime = 0;
                    while (true) {
                        sleepTime = 0;
                        if (speedBar.getProgress() <= 3) {
                            sleepTime = 120;
                        } else if (speedBar.getProgress() == 4) {
                            sleepTime = 100;
                        } else if (speedBar.getProgress() == 5) {
                            sleepTime = 90;
                        }

                        playbackHandler.sendEmptyMessage(0);
                        Thread.sleep(sleepTime);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        playThread.start();
        mapFragment.onResume();
        super.onResume();
    }

    /**
     * Each tick with play checked steps forward. Speeds 0 to 3 add 2^speed/8 of a segment, so
     * speed 0 adds 0.125 and needs 8 ticks, about 960 ms, per segment, while speed 3 adds 1 and
     * steps a whole point. Speeds 4 and 5 step a whole point per tick. Reaching 1 moves the bar,
     * whose listener resets the fraction to 0.
     */
    private Handler playbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (playToggle.isChecked()) {
                    if (progressBar.getProgress() < progressBar.getMax()) {
                        if (speedBar.getProgress() <= 3) {
                            // Slow speeds advance in fractions of a segment
                            double total = Math.pow(2, 3);
                            double d = Math.pow(2, speedBar.getProgress()) / total;
                            segmentFraction += d;
                            if (segmentFraction >= 1) {
                                progressBar.setProgress(progressBar.getProgress() + 1);
                            } else {
                                showPosition(pointIndex, segmentFraction);
                            }
                        } else {
                            progressBar.setProgress(progressBar.getProgress() + 1);
                        }
                    } else {
                        // At the end play is unchecked, which re-enables the progress bar through
                        // the toggle's listener.
                        playToggle.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
