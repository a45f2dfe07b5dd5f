/*
 * Replays a device's recorded track for a time range on a map. onCreate wires the views and the
 * map fragment, then loadHistory sends the request. onResponse parses the reply into points,
 * dropping any that lie closer than 5 to the last kept point, then draws the route line and one
 * marker per point, and sets the playback seek bar so its progress equals a point index. Seek
 * changes call showPoint, which moves a single marker and fills the info text. While the follow
 * box is checked, a thread started in onResume sends ticks to playbackHandler, and each tick
 * advances the position; onPause stops that thread.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.R;

import java.text.DateFormat;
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
 * Receives the history reply through onResponse and clicks on both the route markers and the
 * moving marker through onMarkerClick.
 */
public class DeviceHistoryView extends Activity implements HttpRequest.ResponseListener, Marker.MarkerClickListener {

	/**
	 * Taken from the "start" and "end" intent extras in onCreate and sent unchanged as StartTime
	 * and EndTime.
	 */
	private String startTime;
	private String endTime;

	/**
	 * One marker per kept point, in point order.
	 */
	private List<Marker> markers;
	/**
	 * Filled only by onResponse; a point's list index is also the playbackSeek progress that shows
	 * it.
	 */
	private List<HistoryPoint> points;
	private SeekBar playbackSeek;
	private SeekBar speedSeek;
	/**
	 * The single moving playback marker, created on the first showPoint call and then repositioned
	 * on every later call.
	 */
	Marker pointMarker;
	Polyline routeLine;
	private MapFragment mapFragment = null;
	/**
	 * True until the first showPoint, which centres at zoom 14; later calls only pan when the
	 * point nears the edge of the view.
	 */
	boolean firstFit = true;
	private TextView infoText;
	private ImageButton backButton;
	private CheckBox followCheck;
	/**
	 * Playback position: the segment from point currentIndex to currentIndex+1, with
	 * segmentFraction from 0 to 1 along it.
	 */
	private int currentIndex;
	private double segmentFraction;
	/**
	 * Returns str1 minus str2 in milliseconds, so a str1 thirty minutes after str2 gives 1800000.
	 * If either string fails to parse, it returns 0.
	 */
	public static long getTimeDifference(String str1, String str2) {
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		Date d1 = null;     
		Date d2 = null; 
		try {                 
			d1 = df.parse(str1);                 
			d2 = df.parse(str2);             
		} catch (ParseException e) {                 
			e.printStackTrace();         
			return 0L;
		}    
		return d1.getTime() - d2.getTime();
	}
	
	
	private Thread playbackThread=null;
	/**
	 * Created during construction, so it is bound to the activity's thread, and the seek bars are
	 * only touched there. Each tick does nothing unless follow is checked.
	 */
	private Handler playbackHandler=new Handler(){
		public void handleMessage(android.os.Message msg){
			try {
					if(followCheck.isChecked()){
						if (playbackSeek.getProgress()<playbackSeek.getMax()) {
								// At speeds 0 to 3, each tick adds 2^speed/8 to the fraction. At
								// speed 0 that is 0.125, which takes 8 ticks per segment; at speed
								// 3 it is 1, which moves a whole point per tick.
								if (speedSeek.getProgress()<=3) {
									double d=Math.pow( 2,3);
									segmentFraction+=Math.pow( 2,speedSeek.getProgress())/d;
									if(segmentFraction>=1){
										// Moving the seek bar fires onProgressChanged, which calls
										// showPoint(progress, 0) and so resets the fraction to 0
										// for the next segment.
										playbackSeek.setProgress(playbackSeek.getProgress()+1);
									}else{
										showPoint(currentIndex,segmentFraction);
									}
								}else{
									playbackSeek.setProgress(playbackSeek.getProgress()+1);
								}
							
						}else{
							// At the last point, playback stops by unchecking follow, and that
							// listener re-enables the seek bar.
							followCheck.setChecked(false);
						}
					}					
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Flipped by every marker click; it starts true, so the first click only hides the info
	 * window.
	 */
	private boolean markerSelected = true;

	
	
	
	
	/**
	 * Empties the list before the request is sent, so no earlier points remain until the reply
	 * fills it again. The reply goes to onResponse because this activity is the listener.
	 */
	private void loadHistory() {
		points.clear();
		HttpRequest request = new HttpRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", UserSettings.getInstance(this).getDeviceId());
		params.put("StartTime", startTime);
		params.put("EndTime",endTime);
		params.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		// The "showlbs" intent extra is sent as 1 or 0.
		params.put("ShowLBS",getIntent().getBooleanExtra("showlbs",false)?1:0);
		params.put("MapType",MapFragment.getMapType());
		params.put("SelectCount",10000);
		request.setResponseListener(DeviceHistoryView.this);
		request.execute(params);
	}
	
	/**
	 * Stores the index and fraction before anything else, so the playback ticker continues from
	 * here. With an empty list or an index out of range, nothing is drawn.
	 */
	private void showPoint(int index,double fraction){
		currentIndex=index;
		segmentFraction=fraction;
		if(points.size()>0&&index>=0&&index<points.size()){
			LatLng ll;
			// The last point, and fractions of exactly 0 or 1, use the stored position as it is.
			if(fraction==0||fraction==1||index>=points.size()-1){
				ll=MapFragment.toLatLng(this.points.get(index).lat,
						this.points.get(index).lng);
			}else{
				double lat=this.points.get(index).lat;
				double lng=this.points.get(index).lng;
				// Linear interpolation on raw coordinates: with fraction 0.25 and latitude going
				// from 10 to 14, lat becomes 11.
				lat+=(this.points.get(index+1).lat-lat)*fraction;
				lng+=(this.points.get(index+1).lng-lng)*fraction;
				ll=MapFragment.toLatLng(lat,lng);
			}
			if(pointMarker==null){
				pointMarker= new Marker();
				pointMarker.setTag("marker");
				pointMarker.setAnchor(MarkerIcons.ANCHOR_CENTER);
				pointMarker.setOnMarkerClickListener(this);
			}
			// The id follows the shown point, so clicking the marker keeps playback there.
			pointMarker.setId(String.valueOf(index));
			pointMarker.setPosition(ll);
			// The icon depends on the device icon setting and on the status set in onResponse: 2
			// for stopped, 1 for moving.
			pointMarker.setIcon(DirectionIcons.getDirectionIconForMode(UserSettings.getInstance(this).getDeviceIcon(),0,
					this.points.get(index).status));	
			pointMarker.setRotate(this.points.get(index).direction);
			if(!firstFit){
				// Above zoom 5, wf is the point's share of the visible latitude span and hf its
				// share of the longitude span. The camera recentres, keeping its zoom, once the
				// point leaves the middle 60%. For example, with bounds from latitude 10 to 20 and
				// the point at 19, wf is 0.9, so the camera recentres.
				if(mapFragment.getMapStatus().getZoom()>5){
					LatLng swLatLng=mapFragment.getMapStatus().getSouthwest();
					LatLng neLatLng=mapFragment.getMapStatus().getNortheast();
					double wf=(ll.getLatitude()-swLatLng.getLatitude())/(neLatLng.getLatitude()-swLatLng.getLatitude());
					double hf=(ll.getLongitude()-swLatLng.getLongitude())/(neLatLng.getLongitude()-swLatLng.getLongitude());
					if(wf<0.2||wf>0.8||hf<0.2||hf>0.8){
						CameraUpdate cameraUpdate= new CameraUpdate();
						cameraUpdate.setTarget(ll);
						mapFragment.animateCamera(cameraUpdate);
					}
				}
			}else{
				CameraUpdate cameraUpdate= new CameraUpdate();
				cameraUpdate.setTarget(ll);
				cameraUpdate.setZoom(14f);
				mapFragment.animateCamera(cameraUpdate);
			}
			mapFragment.addMarker(pointMarker);
			firstFit=false;
			// Location types 1, 0 and 2 map to GPS, LBS and WIFI; any other value leaves the label
			// empty.
			String locType="";
			switch(this.points.get(index).locationType){
			case 1:locType="GPS";break;
			case 0:locType="LBS";break;
			case 2:locType="WIFI";break;
			}
			String pointInfo="";
			// For type 3 points, the duration runs from this point to the next one, in whole
			// minutes. 1565 minutes splits into 1 day, 2 hours and 5 minutes. The hour part is
			// shown when either hours or days are non-zero, and only the part of each time after
			// the space is printed.
			if(this.points.get(index).pointType==3){
				HistoryPoint info=this.points.get(index);
				long durationMinute=getTimeDifference(points.get(index+1).time,
						info.time) / (1000 * 60);
				long stopDurationDay=durationMinute/1440;
				long stopDurationHour=(durationMinute-1440*stopDurationDay)/60;
				long stopDurationMinute=durationMinute-1440*stopDurationDay-60*stopDurationHour;
				pointInfo=getResources().getString(R.string.c_stop)+":"+
						info.time.split(" ")[1]+" "
						+getResources().getString(R.string.p_tofrom)+":"
						+points.get(index+1).time.split(" ")[1]+"\n"
						+getResources().getString(R.string.u_stopduration)+":"
						+(stopDurationDay>0 ? stopDurationDay+getResources().getString(R.string.alert_time_day) : "")
						+(stopDurationHour>0||stopDurationDay>0 ? stopDurationHour+getResources().getString(R.string.alert_time_hour) : "")
						+stopDurationMinute
						+getResources().getString(R.string.alert_time_minute)+" "
						+getResources().getString(R.string.p_report)+locType;
			}else{
				pointInfo= getResources().getString(R.string.c_utime)+points.get(index).time+"\n"+
								getResources().getString(R.string.p_report)+locType+" ";
				if(this.points.get(index).stopped){
					// stopMinutes is an integer count of minutes, split the same way as above.
					int stopDay=Integer.parseInt(this.points.get(index).stopMinutes)/1440;
					int stopHour=(Integer.parseInt(this.points.get(index).stopMinutes)-stopDay*1440)/60;
					int stopMinute=Integer.parseInt(this.points.get(index).stopMinutes)-stopDay*1440-stopHour*60;
					pointInfo=pointInfo+getResources().getString(R.string.u_stopduration)+":"
							+(stopDay>0 ? stopDay+getResources().getString(R.string.alert_time_day) : "")
							+(stopHour>0||stopDay>0 ? stopHour+getResources().getString(R.string.alert_time_hour) : "")
							+stopMinute
							+getResources().getString(R.string.alert_time_minute);
				}else{
					// Moving points show speed and a direction label chosen from the course value.
					pointInfo=pointInfo+getResources().getString(R.string.c_speed)+":"+
							this.points.get(index).speed+"Km/h  "+
							getResources().getString(R.string.app_status_dir)+":"+
							getResources().getString(DirectionIcons.getDirectionIcon(Integer.parseInt(this.points.get(index).course)));			
					}
			}
			
			infoText.setText(pointInfo);
		}
	}
	
	/**
	 * On alternate clicks, it moves the seek bar to the index stored as the marker's id, which
	 * then goes through showPoint. On the other clicks, it only hides the info window.
	 */
	@Override
	public void onMarkerClick(Marker marker) {
		if(!markerSelected){
			markerSelected=true;
			playbackSeek.setProgress(Integer.parseInt(marker.getId()));
		}else{
			markerSelected=false;	
			mapFragment.hideInfoWindow();
		}
	}

	@Override
	public void onResponse(String tag, int requestCode, String response) {
		try {
			JSONObject jo = new JSONObject(response);
			// Any state other than 0 leaves the list empty, which leads to the toast and finish
			// below.
			points.clear();
			if (jo.getInt("state") == 0) {
				JSONArray array = jo.getJSONArray("devices");
				JSONObject device;
				HistoryPoint h;
				for (int i = 0, count = array.length(); i < count; i++) {
					device = array.getJSONObject(i);
					h = new HistoryPoint();
					h.deviceId = UserSettings.getInstance(this).getDeviceId();
					h.deviceName = UserSettings.getInstance(this).getDeviceName();
					h.time = device.getString("pt");
					h.lng = Double.parseDouble(device.getString("lng"));
					h.lat = Double.parseDouble(device.getString("lat"));
					// The distance check runs before the remaining fields are parsed, so a skipped
					// point costs nothing further and never reaches the list.
					if(points.size()>0){
						if(GeoUtils.distance(points.get(points.size()-1).lat, points.get(points.size()-1).lng,
								h.lat, h.lng)<5){
							continue;
						}
					}
					h.course = device.getString("c");
					h.direction = Integer.parseInt(h.course);
					h.speed = Double.parseDouble(device.getString("s"));
					h.stopped=device.getInt("stop")==1;
					h.locationType=device.getInt("g");
					h.stopMinutes=device.getString("stm");
					// status 2 marks a stopped point and 1 a moving one, for DirectionIcons.
					if(h.stopped){
						h.status=2;
					}else{
						h.status=1;
					}
					points.add(h);
				}
			}
			// An empty result closes the activity after the toast, so the drawing code only runs
			// with at least one point.
			if(points.size()==0){
				Toast.makeText(this, R.string.his_no_point, Toast.LENGTH_LONG).show();
				finish();
			}else{
				drawRoute();
				for (int i=0;i<points.size(); i++) {
					addMarker(i);
				}
				// Setting the maximum to size-1 maps each progress value directly onto a list
				// index. showPoint is called directly so the first point appears even if progress
				// was already 0 and so fired no change.
				playbackSeek.setMax(points.size()-1);
				playbackSeek.setProgress(0);
				showPoint(0,0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.his_no_point, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Builds a route marker whose icon depends on the point. The first point gets the start icon
	 * and the last gets the end icon. Type 3 points get the stop icon, GPS points get a rotated
	 * arrow, and other points get the LBS icon. Its info text is the device name, then "##", then
	 * the details, built the same way as in showPoint.
	 */
	public void addMarker(int index) {
		Marker marker = new Marker();
		marker.setPosition(MapFragment.toLatLng(this.points.get(index).lat, 
				this.points.get(index).lng));
		if(index==0){
				marker.setIcon(R.drawable.icon_geo_start);
				marker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
		}else if(index==points.size()-1){
			marker.setIcon(R.drawable.icon_geo_end);
			marker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
		}else{
			if(this.points.get(index).pointType==3){
				marker.setIcon(R.drawable.icon_stop_point);
				marker.setAnchor(MarkerIcons.ANCHOR_BOTTOM);
			}else{
				if(this.points.get(index).locationType==1){
					marker.setRotate(this.points.get(index).direction);
					marker.setIcon(R.drawable.icon_pt_4);
				}else{
					marker.setIcon(R.drawable.device_lbs);
				}
				marker.setAnchor(MarkerIcons.ANCHOR_CENTER);
			}
		}
		String locType="";
		switch(this.points.get(index).locationType){
		case 1:locType="GPS";break;
		case 0:locType="LBS";break;
		case 2:locType="WIFI";break;
		}
		String pointInfo="";
		if(this.points.get(index).pointType==3){
			HistoryPoint info=this.points.get(index);
			long durationMinute=getTimeDifference(points.get(index+1).time,
					info.time) / (1000 * 60);
			long stopDurationDay=durationMinute/1440;
			long stopDurationHour=(durationMinute-1440*stopDurationDay)/60;
			long stopDurationMinute=durationMinute-1440*stopDurationDay-60*stopDurationHour;
			pointInfo=this.points.get(index).deviceName+"##"+getResources().getString(R.string.p_report)+locType+"\n"
					+getResources().getString(R.string.c_stop)+":"
					+info.time.split(" ")[1]+"\n"
					+getResources().getString(R.string.p_tofrom)+":"
					+points.get(index+1).time.split(" ")[1]+"\n"
					+getResources().getString(R.string.u_stopduration)+":"
					+(stopDurationDay>0 ? stopDurationDay+getResources().getString(R.string.alert_time_day) : "")
					+(stopDurationHour>0||stopDurationDay>0 ? stopDurationHour+getResources().getString(R.string.alert_time_hour) : "")
					+stopDurationMinute
					+getResources().getString(R.string.alert_time_minute);
		}else{
			pointInfo= this.points.get(index).deviceName+"##"
							+getResources().getString(R.string.p_report)+locType+"\n"+
							this.points.get(index).time+"\n"
							+getResources().getString(R.string.c_speed)+":"+
							this.points.get(index).speed+"Km/h  "+
							getResources().getString(R.string.app_status_dir)+":"+
							getResources().getString(DirectionIcons.getDirectionIcon(Integer.parseInt(this.points.get(index).course)));
			// Stopped points add the stop duration, taken from stopMinutes and split into days,
			// hours and minutes.
			if(this.points.get(index).stopped){
					int stopDay=Integer.parseInt(this.points.get(index).stopMinutes)/1440;
					int stopHour=(Integer.parseInt(this.points.get(index).stopMinutes)-stopDay*1440)/60;
					int stopMinute=Integer.parseInt(this.points.get(index).stopMinutes)-stopDay*1440-stopHour*60;
					pointInfo+="\n"+getResources().getString(R.string.u_stopduration)+":"
							+(stopDay>0 ? stopDay+getResources().getString(R.string.alert_time_day) : "")
							+(stopHour>0||stopDay>0 ? stopHour+getResources().getString(R.string.alert_time_hour) : "")
							+stopMinute
							+getResources().getString(R.string.alert_time_minute);
			}
		}
		// Tag and id both hold the index, so onMarkerClick can jump playback to this point.
		marker.setTag(String.valueOf(index));
		marker.setId(String.valueOf(index));
		marker.setOnMarkerClickListener(this);
		marker.setInfo(pointInfo);
		mapFragment.addMarker(marker);
		markers.add(marker);
	}
	/**
	 * Needs at least two points. After conversion, a position equal to the one just before it is
	 * skipped, and the line is only added when two or more distinct positions remain. The polyline
	 * object is created once and reused.
	 */
	public void drawRoute() {
		if (points.size() < 2) {
			return;
		}
		if (routeLine == null) {
			routeLine = new Polyline();
			routeLine.setColor(Color.rgb(42,161,248));
			routeLine.setWidth(15);
		}
		List<LatLng> ps = new ArrayList<LatLng>();
		LatLng ll;
		for (int i = 0; i < points.size(); i++) {
			ll = MapFragment.toLatLng(
					this.points.get(i).lat,
					this.points.get(i).lng);
			if (ps.size() > 0) {
				if (ps.get(ps.size() - 1).getLatitude() == ll.getLatitude()
						&& ps.get(ps.size() - 1).getLongitude() == ll.getLongitude()) {
					continue;
				}
			}
			ps.add(ll);
		}
		if (ps.size() < 2) {
			return;
		}
		routeLine.setPoints(ps);
		mapFragment.addPolyline(routeLine);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		startTime=getIntent().getStringExtra("start");
		endTime=getIntent().getStringExtra("end");
		markers = new LinkedList<Marker>();
		points = new LinkedList<HistoryPoint>();
		setContentView(R.layout.activity_device_history);
		infoText = (TextView) findViewById(R.id.history_view_info);
		
		backButton = (ImageButton) findViewById(R.id.record_view_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapFragment=MapFragment.newInstance();
		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		transaction.replace(R.id.history_view_map, mapFragment);
		transaction.commit();
		
		followCheck = (CheckBox) findViewById(R.id.history_view_follow);
		followCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Starting playback at the end rewinds it to 0. The seek bar is disabled while
				// following, so dragging cannot fight the ticker.
				if(followCheck.isChecked()){
					if(playbackSeek.getProgress()>=playbackSeek.getMax()){
						playbackSeek.setProgress(0);
					}
					playbackSeek.setEnabled(false);
				}else{
					playbackSeek.setEnabled(true);
				}
			}
		});
		playbackSeek = (SeekBar) findViewById(R.id.history_view_playback);
		speedSeek= (SeekBar) findViewById(R.id.history_view_speed);
		// Speed runs from 0 to 5, matching the cases in playbackHandler and in the ticker in
		// onResume.
		speedSeek.setMax(5);
		playbackSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change, whether from the user, the ticker or a marker click,
				// shows that point at fraction 0.
				showPoint(progress,0);
			}
		});
		
		findViewById(R.id.history_view_zoom_in).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each step changes zoom by 1. A button is disabled once its limit is reached, and
				// the other button is re-enabled.
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()+1);
				if(mapFragment.getMapStatus().getZoom()>=mapFragment.getMaxZoomLevel()){
					findViewById(R.id.history_view_zoom_in).setEnabled(false);
				}
				findViewById(R.id.history_view_zoom_out).setEnabled(true);
			}
		});
		findViewById(R.id.history_view_zoom_out).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()-1);
				if(mapFragment.getMapStatus().getZoom()<=mapFragment.getMinZoomLevel()){
					findViewById(R.id.history_view_zoom_out).setEnabled(false);
				}
				findViewById(R.id.history_view_zoom_in).setEnabled(true);
			}
		});
		((CheckBox)findViewById(R.id.history_view_terrain_view)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked selects layer mode 2 on the current map layer, and unchecked selects
				// mode 1.
				if(isChecked){
					mapFragment.setLayerMode(mapFragment.getMapLayer(), 2);
				}else{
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
		// Unchecking follow makes any pending ticks do nothing. The interrupt ends the ticker
		// through the InterruptedException thrown by sleep.
		followCheck.setChecked(false);
		if(playbackThread!=null){
			playbackThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}



	@Override
	protected void onResume() {
		// A new ticker starts on every resume. It waits 120 ms between ticks at speeds 0 to 3, 100
		// ms at speed 4 and 90 ms at speed 5. At speed 0, one segment therefore takes 8 ticks of
		// 120 ms, about 960 ms.
		playbackThread=new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					while(true){
						long segLong;
						if (speedSeek.getProgress()<=3) {
							segLong=120;
						}else if(speedSeek.getProgress()==4){
							segLong=100;
						}else if(speedSeek.getProgress()==5){
							segLong=90;
						}else{
							segLong=0;
						}
						playbackHandler.sendEmptyMessage(0);
						Thread.sleep(segLong);
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		});
		playbackThread.start();
		mapFragment.onResume();
		super.onResume();
	}

}
