/*
 * Shows one tracked device's latest position on a map next to the phone's own location, and
 * refreshes it on a countdown. In onResume a background thread posts to refreshHandler once a
 * second. When the countdown reaches zero, refreshHandler calls requestTracking. onResponse parses
 * the reply into trackingData and posts to trackingHandler, which picks the point to show, updates
 * the marker, its info text, the address and the distance label, and fits the camera on the first
 * load or after a device change. Phone fixes arrive through the map's location listener, which
 * recomputes the distance and may switch the shown point, but only while resumed is set. Header
 * buttons and drawer entries go through onClick to other screens, device commands or external
 * navigation.
 */
package com.fw.gps.hldw2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener;

import com.fw.gps.hldw2.R;
import com.fw.gps.hldw2.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import model.HistoryPoint;

import app.voice.DirectionIcons;
import app.voice.HttpRequest;
import app.voice.HttpRequest.ResponseListener;
import app.voice.UserSettings;

import map.CameraUpdate;
import map.LatLng;
import map.MapEvents.OnGeocodeListener;
import map.MapEvents.OnMyLocationListener;
import map.MapFragment;
import map.Marker;
import map.Marker.MarkerClickListener;
import map.MarkerIcons;

import geo.GeoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the response listener for every HttpRequest it builds and as the click listener for
 * most header and drawer views; marker clicks are handled by the listener attached inside
 * trackingHandler, not by this class's own onMarkerClick.
 */
public class DeviceTracking extends Activity implements  ResponseListener, OnClickListener,MarkerClickListener {
	/**
	 * Created on the first tracking update and reused on later ones; its tag is built from
	 * deviceId at creation.
	 */
	Marker marker;
	private DrawerLayout drawerLayout ;
	private RelativeLayout drawerPanel;
	/**
	 * Mirrors the drawer state; it is set both by DrawerOpenListener and by the nav_view_ic toggle
	 * in onClick.
	 */
	private boolean drawerOpen = false;
	/**
	 * Read from UserSettings in onCreate and again in each onResume, and sent as DeviceID in
	 * GetTracking.
	 */
	private int deviceId = 0;	
	private TextView headerText ;
	private MapFragment mapFragment = null;
	/**
	 * Seconds between tracking requests, since refreshHandler receives one message per second.
	 */
	private int refreshInterval = 10;
	/**
	 * Seconds left before the next request; setting it to 1 makes the next tick send the request.
	 */
	private int countdown = refreshInterval;
	private TextView countdownText;
	private TextView addressView;
	/**
	 * Latest parsed point, replaced only when a response has state 0; otherwise the previous point
	 * is drawn again.
	 */
	private HistoryPoint trackingData;
	/**
	 * The phone's own fix, stored by the map's location listener.
	 */
	private LatLng currentLocation;
	/**
	 * Whichever of the two fixes the marker sits on, chosen by the distance and positionType rule.
	 */
	private LatLng displayLocation;
	/**
	 * The device's reported fix, taken from trackingData on each tracking pass.
	 */
	private LatLng trackedLocation;
	/**
	 * Set in onResume when the selected device changed, and cleared after the camera is fitted.
	 */
	boolean fitPending = false;
	/**
	 * True from onCreate until the first pass of trackingHandler, so that the first update selects
	 * the marker and fits the camera.
	 */
	boolean initialLoad = false;
	/**
	 * Device model read in onResume; 155 lets the monitor button send a command, 156 shows the
	 * health entry, and it is sent as Model in SendCommandByAPP.
	 */
	int model;
	/**
	 * Copy of trackingData.locationType; the locType switch maps 0, 1 and 2 to LBS, GPS and WIFI.
	 */
	int positionType;
	private Thread refreshThread = null;
	/**
	 * Distance in metres between the device and the phone. It starts at 1000, so before a real
	 * distance is known an LBS fix (over 500) or a WIFI fix (over 200) counts as far away, and the
	 * device's own point is shown.
	 */
	double distance = 1000;
	private int permissionRequestCode = 1;
	
	/**
	 * One tick per message: it decrements countdown, sends a tracking request and resets the
	 * countdown when it reaches zero, then writes the remaining seconds into the "#n" placeholder.
	 * For example, countdown 1 becomes 0, a request goes out, and the label shows 10.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);		
				countdown--;
				if ( countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;
				}
				countdownText.setText(getResources().getString(R.string.refresh_after).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Passed as the third HttpRequest argument for GetTracking; it is true only for the first
	 * request and again after a manual refresh.
	 */
	private boolean firstRequest = true;
	/**
	 * While true, each address update first shows the "getting address" placeholder. Only a server
	 * lookup clears it, and a manual refresh sets it again.
	 */
	private boolean geocodeNeeded = true;
	/**
	 * Runs on the main thread after each tracking response, after a marker click, or after a phone
	 * fix changes the shown point. Any exception, including one from a null trackingData or a
	 * non-numeric course, ends this pass and is printed.
	 */
	private Handler trackingHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				
				trackedLocation = MapFragment.toLatLng(trackingData.lat, trackingData.lng);
				updateLocationAddress(trackedLocation);
				updateDistanceView();
				// Show the device's fix unless an LBS fix within 500 m or a WIFI fix within 200 m of the phone
				if(positionType == 0 && distance > 500 ||positionType == 1 ||(positionType == 2 && distance > 200)) {
					displayLocation = trackedLocation;
		
				}
				else {
					// For example, a WIFI fix 150 m from the phone puts the marker on the phone's
					// own position.
					displayLocation = currentLocation;

				}
				
				if ( marker == null) {
					marker = new Marker();
					marker.setTag("marker_" + deviceId);
					marker.setAnchor(MarkerIcons.ANCHOR_CENTER);
					marker.setOnMarkerClickListener(new MarkerClickListener() {
						@Override
						public void onMarkerClick(Marker pMarker) {
							// Re-running the handler refreshes the marker and its info before the
							// camera moves to displayLocation.
							trackingHandler.sendEmptyMessage(0);
							CameraUpdate deviceUpdate = new CameraUpdate();
							deviceUpdate.setZoom(16.0f);
							deviceUpdate.setTarget(displayLocation);
							DeviceTracking.this.mapFragment.animateCamera(deviceUpdate);
						}
					});
				}
				marker.setPosition(displayLocation);
				
				// The icon depends on the user's icon setting, the course parsed as whole degrees,
				// and the status code.
				marker.setIcon(DirectionIcons.getDirectionIconForMode(UserSettings.getInstance(DeviceTracking.this).getDeviceIcon(),Integer.parseInt(trackingData.course),trackingData.status));
				
				String status = "";
				// Status codes 0 to 4 map to labels followed by statusExtra; any other code leaves
				// the status text empty.
				switch(trackingData.status) {
				    case 2:
				    	status = getResources().getString(R.string.working) +" " +trackingData.statusExtra;
				    	break;
				    case 3:
				    	status = getResources().getString(R.string.idle) +" " +trackingData.statusExtra;
				    	break;	
				    case 0:
				    	status = getResources().getString(R.string.stop) +" " +trackingData.statusExtra;
				    	break;
				    case 1:
				    	status = getResources().getString(R.string.in) +" " +trackingData.statusExtra;
				    	break;
				    case 4:
				    	status = getResources().getString(R.string.out) +" " +trackingData.statusExtra;
				    	break;		    
				}
				
				// Unknown location types keep the GPS label.
				String locType = "GPS";
				switch(trackingData.locationType) {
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
				
				// The device name and the detail lines are joined by "##" in the single info
				// string the marker receives.
				String markerInfo = trackingData.deviceName + "##" + getString(R.string.status_lbl) + status+ "\n" + getString(R.string.speed)+ ":"+ trackingData.speed +"Km/h\t\t\t" +getString(R.string.heading) + ":" + getString(DirectionIcons.getDirectionIcon(Integer.parseInt(trackingData.course))) + "\n" + getString(R.string.pos_type) + locType;
				
				// work is null when the response had no such field, so this check skips the line.
				if( trackingData.work != null && trackingData.work.length() > 0)
					markerInfo = markerInfo + "\n" +  trackingData.work;
				
				if(trackingData.stopped)
				{
					// Splits stopMinutes into days, hours and minutes. For example, 1505 gives d =
					// 1, h = (1505 - 1440) / 60 = 1, m = 5. Hours appear whenever hours or days
					// are non-zero, so 1440 shows 1 day 0 hours 0 minutes; minutes always appear.
					int d = Integer.parseInt(trackingData.stopMinutes) / (60 * 24);
					int h = (Integer.parseInt(trackingData.stopMinutes) - d * 60 * 24) / 60;
					int m = Integer.parseInt(trackingData.stopMinutes) - d * 60 * 24 - h * 60;
					markerInfo = markerInfo + "\n" + getString(R.string.stop_time_lbl) + ((d > 0 ? d + getString(R.string.day) : "") + (h > 0 || d > 0 ? h + getString(R.string.hour) : "") + m + getString(R.string.minute)) ;
				}
				
				markerInfo = markerInfo + "\n" + getString(R.string.alert_position_time) + trackingData.time;
				
				marker.setInfo(markerInfo);
				mapFragment.addMarker(marker);
			
				// The camera is fitted only on the first load or after a device change, so
				// periodic refreshes leave the user's pan and zoom alone.
				if( fitPending  || initialLoad)
				{
					mapFragment.selectMarker(marker);
					fitPending = false;
					focusOnLocations();
					
				}
				
				initialLoad = false; 
				
				// Hook called at the end of each tracking pass; it does nothing in this class.
				onUpdateFinished();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs sendCommand on the main thread when the command button is pressed.
	 */
	private Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private boolean resumed;
	
	/**
	 * Below Android M nothing is requested. Below Tiramisu only fine location is requested, and
	 * only when fine or coarse is missing. From Tiramisu on, fine, coarse and notification
	 * permission are requested together if any of them is missing.
	 */
	private void requestLocationPermissions() {
		if(VERSION.SDK_INT < VERSION_CODES.M)
			return;
		
		if(VERSION.SDK_INT < VERSION_CODES.TIRAMISU) {
			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			else {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
			}
		}
		else{
			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			else {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.POST_NOTIFICATIONS  }, permissionRequestCode);
			}
		}
		
		
	}
	
	/**
	 * Sends command type CR for the device saved in UserSettings with the current model; the
	 * server's reply comes back to onResponse with code 101.
	 */
	private void sendCommand(){
		 HttpRequest commandRequest = new HttpRequest(this,101, true, "SendCommandByAPP");
		 HashMap<String,Object> data = new HashMap<String,Object>();
		 data.put("SN","");
       	 data.put("DeviceID",UserSettings.getInstance(DeviceTracking.this).getDeviceId());
  		 data.put("CommandType","CR");
  		 data.put("Model",String.valueOf(model));
  		 data.put("Paramter","");
  		 commandRequest.setResponseListener(this);
  		 commandRequest.execute(data);  
	}
	
	/**
	 * Hides the distance row when either fix is missing or the phone's latitude or longitude is
	 * exactly 0 or -1. In that case distance keeps its previous value, and the display rule in
	 * trackingHandler still uses it.
	 */
	private void updateDistanceView() {
		if(trackedLocation == null || currentLocation == null || currentLocation.getLatitude()==0 || currentLocation.getLongitude() == 0 ||                  currentLocation.getLatitude() == -1 || currentLocation.getLongitude() ==-1)
		{
			findViewById(R.id.distance_ct).setVisibility(View.GONE);
			return;
		}
		
		findViewById(R.id.distance_ct).setVisibility(View.VISIBLE);
		// The 1000 and 3000 * 1000 thresholds and the m/km labels below treat this result as
		// metres.
		distance = GeoUtils.distance(trackedLocation.getLatitude(), trackedLocation.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());
		// Beyond 3000 km the row is hidden. Below 1 km it shows whole metres, or the same-position
		// label when the display rule would show the phone's fix. Otherwise it shows whole
		// kilometres, so 2750 m shows as 2km.
		if(distance > 3000 * 1000)
		{
			findViewById(R.id.distance_ct).setVisibility(View.GONE);
		}
		else if (distance < 1000)
		{
			if(positionType == 0 && distance > 500 ||positionType == 1 ||(positionType == 2 && distance > 200))
			{
				findViewById(R.id.distance_ct).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.distance_label)).setText(getResources().getString(R.string.distance_lbl) + " " + (int)distance + "m");
			}
			else
			{
				findViewById(R.id.distance_ct).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.distance_label)).setText(R.string.same_pos_lbl);
			}
		}
		else
		{
			((TextView)findViewById(R.id.distance_label)).setText(getResources().getString(R.string.distance_lbl) + " " + (int)(distance / 1000) + "km");
			findViewById(R.id.distance_ct).setVisibility(View.VISIBLE);
		}
	}
	
	

	/**
	 * When both points are known it zooms to fit both. When only one is known it animates to it at
	 * zoom 16. When neither is known it does nothing.
	 */
	private void focusOnLocations() {
		if( currentLocation == null || displayLocation == null)
		{
			if(displayLocation != null )
			{
				CameraUpdate deviceUpdate = new CameraUpdate();
				deviceUpdate.setZoom(16.0f);
				deviceUpdate.setTarget(displayLocation);
				DeviceTracking.this.mapFragment.animateCamera(deviceUpdate);
				
			}
			else if(currentLocation != null)
			{
				CameraUpdate pUpdate = new CameraUpdate();
				pUpdate.setZoom(16.0f);
				pUpdate.setTarget(currentLocation);
				DeviceTracking.this.mapFragment.animateCamera(pUpdate);
			}
		}
		else
		{
			List<LatLng> points = new LinkedList<LatLng>();
			points.add(displayLocation);
			points.add(currentLocation);
			mapFragment.zoomToPoints(points);
		}
	}
	
	/**
	 * A server lookup answers through onResponse with code 1. A map geocoder lookup answers
	 * through the OnGeocodeListener set in onCreate.
	 */
	private void updateLocationAddress(LatLng location) {
		if( geocodeNeeded)
		{
			addressView.setText(UserSettings.getInstance(DeviceTracking.this).getDeviceName() + ":" + getResources().getString(R.string.getting_address));
		}
		// Chinese mainland locale asks the server for the address, others use the map's geocoder
		if( Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn"))
		{
			HttpRequest request = new HttpRequest(this,1,false,"GetAddressByLatlng");
			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("Lat",String.valueOf(location.getLatitude()));
			data.put("Lng", String.valueOf(location.getLongitude()));
			data.put("MapType", MapFragment.getMapType());
			data.put("Language", getResources().getConfiguration().locale.getLanguage());
			request.setResponseListener(this);
			request.execute(data);
			geocodeNeeded = false;
		}
		else
			mapFragment.requestAddress(location);
	}
	
	/**
	 * Unlike sendCommand, this always sends Model 0. The reply arrives in onResponse with code 0,
	 * and firstRequest is cleared once the request has been sent.
	 */
	private void requestTracking() {
		HttpRequest request = new HttpRequest(this,0,firstRequest,"GetTracking");
		HashMap<String,Object> data = new HashMap<String,Object>();
		data.put("DeviceID", deviceId);
		data.put("Model", 0);
		data.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		data.put("MapType", MapFragment.getMapType());
		data.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setResponseListener(this);
		request.execute(data);
		firstRequest = false;
	}
	
	@Override
	public void onMarkerClick(Marker pMarker) {
		
	}
	
	/**
	 * Keeps drawerOpen in step with the real drawer state, however the drawer was opened or
	 * closed, but only for drawerPanel.
	 */
	private class DrawerOpenListener extends SimpleDrawerListener {
		@Override
		public void onDrawerClosed(View pDrawer) {
			if ( pDrawer == drawerPanel) {
				drawerOpen = false;
			}
		}
		
		@Override
		public void onDrawerOpened(View pDrawer) {
			if ( pDrawer == drawerPanel) {
				drawerOpen = true;
			}
		}
		
		@Override
		public void onDrawerSlide(View pDrawer, float pSlide) {
		}
	}
	
	/**
	 * OK stops the Alert service and then ends the whole process; Cancel only closes the dialog.
	 */
	protected void confirmExit() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_exit);
		builder.setTitle(R.string.title_exit);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				pDialog.dismiss();
				Intent intent = new Intent(DeviceTracking.this, Alert.class);
				intent.setPackage(getPackageName());
				stopService(intent);
				Process.killProcess(Process.myPid());
			}
		});
		
		builder.setNegativeButton(R.string.cancel,new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				pDialog.dismiss();
			}
		});
		
		builder.create().show();
		
	}
	
	/**
	 * Called at the end of each tracking pass, and when a phone fix leaves the shown point
	 * unchanged.
	 */
	public void onUpdateFinished() {
		
	}
	
	@Override
	public void onResponse(String tag, int requestCode, String body) {
		// requestCode echoes the second HttpRequest constructor argument: 0 is tracking, 1 is the
		// server address lookup, 101 is a device command.
		if (requestCode == 0) {
			try
			{
				JSONObject json = new JSONObject(body);
				// The handler is posted even when state is not 0, so the last good point is
				// redrawn.
				if(json.getInt("state") == 0)
				{
					trackingData = new HistoryPoint();
					trackingData.deviceId = UserSettings.getInstance(DeviceTracking.this).getDeviceId();
					trackingData.deviceName = UserSettings.getInstance(DeviceTracking.this).getDeviceName();
					trackingData.time = json.getString("positionTime");
					// Coordinates, speed and course arrive as strings and are parsed here; a
					// malformed number throws outside the JSONException catch.
					trackingData.lng = Double.parseDouble( json.getString("lng"));
					trackingData.lat = Double.parseDouble( json.getString("lat"));
					trackingData.course = json.getString("course");
					trackingData.speed = Double.parseDouble(json.getString("speed"));
					trackingData.stopped = (json.getInt("isStop") == 1);
					trackingData.locationType = json.getInt("isGPS");
					trackingData.stopMinutes = json.getString("stm");
					positionType =trackingData.locationType;
					trackingData.statusExtra = "";
					
					// A status such as "2-30" gives code 2 and extra "30". A plain number is read
					// directly. "2-" splits into a single element, so the extra stays empty.
					if( json.getString("status").indexOf("-") >= 0){
						String[] states = json.getString("status").split("-");
						trackingData.status = Integer.parseInt(states[0]);
						if( states.length > 1)
							trackingData.statusExtra = states[1];
						
					}
					else
					{
						trackingData.status = json.getInt("status");
					}
					
					if( json.has("work")) {
						trackingData.work = json.getString("work");
					}
					
					
				}
				trackingHandler.sendEmptyMessage(0);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				
			}
			
		}
		else if (requestCode == 1) {
			// An empty address body leaves the previous text in place.
			if( body.length() > 0)
			{
				addressView.setText(UserSettings.getInstance(DeviceTracking.this).getDeviceName() + ":" + body);
			}
		}
		else if(requestCode == 101) {
			// Only these codes produce a message; any other body is ignored.
			if ( body.equals("-1")) {
				Toast.makeText(this, R.string.msg_command_calling, Toast.LENGTH_LONG).show();
			} else if ( body.equals("-2")) {
				Toast.makeText(this, R.string.msg_command_watching, Toast.LENGTH_LONG).show();
			} else if ( body.equals("-3")) {
				Toast.makeText(this, R.string.msg_command_deployed, Toast.LENGTH_LONG).show();
			} else if ( body.equals("-4")) {
				Toast.makeText(this, R.string.msg_command_sending, Toast.LENGTH_LONG).show();
			} else if ( body.equals("-6")) {
				Toast.makeText(this, R.string.msg_command_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Set to drawerPanel in onCreate; the nav_view_ic toggle acts only while it equals
	 * drawerPanel.
	 */
	private View activePanel;
	@Override
	public void onClick(View pV) {
		switch (pV.getId()) {
			case R.id.command_ic:
				commandHandler.sendEmptyMessage(0);
			break;
			case R.id.refresh_time_lbl:
				// A manual refresh restores the first-request flag and the address placeholder. It
				// sets the countdown to 1 and posts a tick, so the request goes out at once
				// instead of after the interval.
				firstRequest = true;
				geocodeNeeded = true;
				countdown = 1;
				refreshHandler.sendEmptyMessage(0);
			
			break;
			case R.id.zone:
				startActivity(new Intent(DeviceTracking.this, CommandNew.class));
			break;
			case R.id.navi_ic:{
				try{   
					// Builds a geo: URI for the shown point. Chinese locales other than HK send
					// only the coordinates, formatted to six decimals; all others add the point
					// again as a ?q= query.
					if (displayLocation == null)
						return;
					
					Uri navUri;
					
					if( Locale.getDefault().toString().toLowerCase().contains("zh"))
					{
						if( Locale.getDefault().toString().toLowerCase().contains("hk"))
						{
							//google
							if ( MapFragment.getMapType().toLowerCase().equals("google")) {
								navUri = Uri.parse("geo:" + displayLocation.getLatitude() + "," + displayLocation.getLongitude() + "?q=" + displayLocation.getLatitude() + "," + displayLocation.getLongitude());
							} else {
								navUri = Uri.parse("geo:" + displayLocation.getLatitude() + "," + displayLocation.getLongitude() + "?q=" + displayLocation.getLatitude() + "," + displayLocation.getLongitude());
							}
						}
						else
						{
							navUri = Uri.parse("geo:" + String.format("%.6f", displayLocation.getLatitude()) + "," + String.format("%.6f", + displayLocation.getLongitude())); 
						}
					}
					else
					{
						navUri = Uri.parse("geo:" + displayLocation.getLatitude() + "," + displayLocation.getLongitude() + "?q=" + displayLocation.getLatitude() + "," + displayLocation.getLongitude());
					}
					// If no installed app handles the URI, the exception is caught and printed.
					startActivity(new Intent(Intent.ACTION_VIEW, navUri)); 
				}
				catch (ActivityNotFoundException e) 
				{
					e.printStackTrace();
				}
			}
			break;
			case R.id.nav_view_ic:
			// Opens the drawer when it is closed and closes it when it is open.
			if( activePanel == drawerPanel ) {
			if( !drawerOpen) {
				drawerLayout.openDrawer(drawerPanel);
			
				drawerOpen = true;
				activePanel = drawerPanel;
			}
			else {
				drawerLayout.closeDrawer(drawerPanel);
				drawerOpen = false;
			}
			}

		    break;	
			case R.id.nav_device:
				startActivity(new Intent(DeviceTracking.this, DeviceList.class));
			break;
			case R.id.nav_history:
				startActivity(new Intent(DeviceTracking.this, DeviceHistory.class));
			break;
			case R.id.nav_geo:
				startActivity(new Intent(DeviceTracking.this, DeviceZone.class));
			break;
			case R.id.nav_stat:
				startActivity(new Intent(DeviceTracking.this, MileageCount.class));
			break;
			case R.id.nav_device_message:
				startActivity(new Intent(DeviceTracking.this, DeviceMessage.class));
			break;
			case R.id.nav_logout:
			{
				 // OK stops the Alert service, opens Login and finishes this screen; Cancel only
				 // closes the dialog.
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.confirm_exit_logout);
					builder.setTitle(R.string.title_exit);
					builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface pDialog, int pWhich) {
							Intent intent = new Intent(DeviceTracking.this, Alert.class);
							intent.setPackage(getPackageName());
							stopService(intent);
							startActivity(new Intent(DeviceTracking.this, Login.class));
							finish();
						}
					});
					
					builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface pDialog, int pWhich) {
							pDialog.dismiss();
						}
					});
					
					builder.create().show();
			}	
			break;
			case R.id.nav_exit:
				 startActivity(new Intent(DeviceTracking.this, AlarmSet.class));
			break;
			case R.id.nav_relay:
				 startActivity(new Intent(DeviceTracking.this, Monitoring.class));
			break;
			case R.id.nav_setting:
				 startActivity(new Intent(DeviceTracking.this, Password.class));
			break;
			case R.id.nav_message:
				 startActivity(new Intent(DeviceTracking.this, Message.class));
			break;
			case R.id.nav_command:
				 startActivity(new Intent(DeviceTracking.this, CommandNew.class));
			break;	
			case R.id.nav_device_info:
				 startActivity(new Intent(DeviceTracking.this, DeviceInfo.class));
			break;		
			case R.id.nav_health:
				 startActivity(new Intent(DeviceTracking.this, HealthCenter.class));
			break;	
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		initialLoad = true;
		positionType = 0;
		setContentView(R.layout.device_tracking);

		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

		drawerPanel = (RelativeLayout)findViewById(R.id.right_drawer);

		headerText =(TextView)findViewById(R.id.header_text);
		activePanel = drawerPanel;
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		drawerLayout.setDrawerListener(new DrawerOpenListener());
		// Locked closed, so the drawer can't be swiped open and opens only through openDrawer from
		// nav_view_ic.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		findViewById(R.id.nav_view_ic).setOnClickListener(this);
		
		findViewById(R.id.zone).setOnClickListener(this);
		findViewById(R.id.refresh_time_lbl).setOnClickListener(this);
		
		// The command button works only for locales containing "zh"; for all others it is hidden.
		if( Locale.getDefault().toString().indexOf("zh") > -1)
		{
			findViewById(R.id.command_ic).setOnClickListener(this);
		}
		else
		{
			findViewById(R.id.command_ic).setVisibility(View.GONE);
		}
		
		findViewById(R.id.navi_ic).setOnClickListener(this);
		
		findViewById(R.id.nav_device).setOnClickListener(this);
		findViewById(R.id.nav_relay).setOnClickListener(this);
		findViewById(R.id.nav_history).setOnClickListener(this);
		findViewById(R.id.nav_geo).setOnClickListener(this);
		findViewById(R.id.nav_stat).setOnClickListener(this);
		findViewById(R.id.real_traffic).setOnClickListener(this);
		findViewById(R.id.nav_report).setOnClickListener(this);
		findViewById(R.id.nav_message).setOnClickListener(this);
		findViewById(R.id.nav_device_message).setOnClickListener(this);
		findViewById(R.id.nav_command).setOnClickListener(this);
		findViewById(R.id.nav_exit).setOnClickListener(this);		
		findViewById(R.id.nav_device_info).setOnClickListener(this);		
		findViewById(R.id.nav_setting).setOnClickListener(this);
		findViewById(R.id.nav_logout).setOnClickListener(this);
		findViewById(R.id.nav_health).setOnClickListener(this);
		addressView = (TextView)findViewById(R.id.addr_lbl);
		addressView.setText(UserSettings.getInstance(DeviceTracking.this).getDeviceName() + ":" + getResources().getString(R.string.getting_address));
		countdownText = (TextView)findViewById(R.id.count_down);
		

		mapFragment = MapFragment.newInstance();

		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.map, mapFragment);
		ft.commit();
		
		mapFragment.setMyLocationEnabled(true);
		
		mapFragment.setOnMyLocationListener(new OnMyLocationListener() {
			
			@Override
			public void onMyLocation(LatLng location) {
				
				// Ignores null fixes and fixes whose latitude and longitude are both within 1e-8
				// of zero.
				if ( location == null   || (location.getLatitude() == 0 && location.getLongitude() == 0) ||(location.getLatitude() < 0.00000001 && location.getLongitude() < 0.00000001 && location.getLatitude() > -0.00000001 && location.getLongitude() > -0.00000001)  ) {
					return;
				}
				
				currentLocation = location;
				// While paused, the fix is only stored; the distance and the shown point are
				// updated on the first fix after resuming.
				if( resumed)
				{
					updateDistanceView();
					if(positionType == 0 && distance > 500 ||positionType == 1 ||(positionType == 2 && distance > 200))
					{
						// This compares references. The handler is posted only when the shown
						// point actually switches to the device's fix; otherwise only the finish
						// hook runs.
						if( displayLocation != trackedLocation)
						{
							displayLocation = trackedLocation;
							trackingHandler.sendEmptyMessage(0);
						}
						else{
							onUpdateFinished();
						}
						
					}
					else
					{
						displayLocation = currentLocation;
						trackingHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		
		mapFragment.setOnGeocodeListener(new OnGeocodeListener() {
			
			@Override
			public void onGeocode(String address) {
				
				if( address.length() > 0)
				{
					addressView.setVisibility(View.VISIBLE);
					addressView.setText(UserSettings.getInstance(DeviceTracking.this).getDeviceName() + ":" + address);
				}
				else
				{
					addressView.setVisibility(View.GONE);
				}
			}
		});
		
		// The value stored here is what onResume compares against to detect a device change.
		deviceId = UserSettings.getInstance(this).getDeviceId();

		
		// Map controls
		findViewById(R.id.zoom_in_ic).setOnClickListener( new OnClickListener () {

			@Override
			public void onClick(View pV) {
				
				// Each zoom button disables itself at the map's limit and re-enables the other
				// one.
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()+1);
				if( mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel())
				{
					pV.setEnabled(false);
				}
				findViewById(R.id.zoom_out_ic).setEnabled(true);
			}
		});
		
		findViewById(R.id.zoom_out_ic).setOnClickListener( new OnClickListener () {

			@Override
			public void onClick(View pV) {
		
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()-1);
				if( mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel())
				{
					pV.setEnabled(false);
				}
				findViewById(R.id.zoom_in_ic).setEnabled(true);
			}
		});
		
		// Neither fix exists yet at this point, so this hides the distance row.
		updateDistanceView();
		
		findViewById(R.id.action_monitor).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( displayLocation != null) {
					CameraUpdate deviceUpdate = new CameraUpdate();
					deviceUpdate.setZoom(16.0f);
					deviceUpdate.setTarget(displayLocation);
					mapFragment.animateCamera(deviceUpdate);
					// For model 155, centring on the device also sends the CR command.
					if(model == 155)
						sendCommand();
				}
			}
		});
		
		findViewById(R.id.action_focus_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( currentLocation != null) {
					CameraUpdate pUpdate = new CameraUpdate();
					pUpdate.setZoom(16.0f);
					pUpdate.setTarget(currentLocation);
					mapFragment.animateCamera(pUpdate);
				}
			}
		});
		
		((CheckBox)findViewById(R.id.traffic_toggle)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Checked passes layer mode 2 and unchecked passes mode 1 for the current map
				// layer.
				if( checked ) {
					mapFragment.setLayerMode(mapFragment.getMapLayer(), 2);
				} else {
					mapFragment.setLayerMode(mapFragment.getMapLayer(),1);
				}
			}
		});
		
		// The Alert service is stopped again by the exit and logout dialogs.
		startService(new Intent(this, Alert.class));
		
		// Login type 1 hides the device list, relay and message entries.
		if(UserSettings.getInstance(this).getLoginType() == 1) {
			findViewById(R.id.nav_device).setVisibility(View.GONE);
			findViewById(R.id.nav_relay).setVisibility(View.GONE);
			findViewById(R.id.nav_message).setVisibility(View.GONE);
		}
		
		findViewById(R.id.nav_report).setVisibility(View.GONE);
		
		requestLocationPermissions();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Only the first back-key event opens the exit dialog. The method returns true for every
		// key, so no key event falls through to the default handling, which would close this
		// screen.
		if (pKeyCode == KeyEvent.KEYCODE_BACK
				&& pEvent.getRepeatCount() == 0) {
			confirmExit();
		}
		
		return true;
	}
	@Override
	protected void onPause() {
		// Clearing resumed stops fix-driven updates. Interrupting the thread makes its sleep
		// throw, which ends its loop.
		resumed = false;
		// 取消更新
		if(refreshThread != null)
			refreshThread.interrupt();
		
		mapFragment.onPause();
		
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 2) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		
		// deviceId and model are read again from UserSettings on every resume. Another device
		// sets fitPending, so that the next update selects its marker and fits the camera.
		if (deviceId != UserSettings.getInstance(this).getDeviceId())
			fitPending = true;
		deviceId = UserSettings.getInstance(this).getDeviceId();
		
		// Update
		countdown = 1;
		refreshHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while ( true ) {
						DeviceTracking.this.refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException pE) {
					pE.printStackTrace();
				}
			}
		});
		refreshThread.start();
		
		mapFragment.onResume();
		
		// The model is read again on each resume; only model 156 shows the health entry.
		model = UserSettings.getInstance(this).getDeviceModel();
		findViewById(R.id.real_traffic).setVisibility(View.GONE);
		if(model == 156) {
			findViewById(R.id.nav_health).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.nav_health).setVisibility(View.GONE);
		}
	}
}
