/*
 * Builds the list from the names in Application's static device array, one row per entry in order,
 * so a row's position is also the array index used on tap. A tap copies the entry's id, name,
 * model, icon, modelName and sendCommand into UserSettings, then finishes.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.gps.util.Application;

import java.util.ArrayList;
import java.util.List;

import app.voice.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the devices fetched at login; tapping one makes it the current device, as Login does, and
 * closes the list. DeviceTracking follows it on resume.
 */
public class DeviceList extends Activity implements OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < Application.getDeviceList().length(); i++) {
			// optString yields "" for a missing name, which shows as an empty row.
			names.add(Application.getDeviceList().optJSONObject(i).optString("name"));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getInt and getString throw on a missing field. In that case the error is printed, the
		// list stays open, and fields copied before the failing one are kept.
		try {
			JSONObject device = Application.getDeviceList().getJSONObject(position);
			UserSettings.getInstance(this).setDeviceId(device.getInt("id"));
			UserSettings.getInstance(this).setDeviceName(device.getString("name"));
			UserSettings.getInstance(this).setDeviceModel(device.getInt("model"));
			UserSettings.getInstance(this).setDeviceIcon(device.getInt("icon"));
			UserSettings.getInstance(this).setModelName(device.getString("modelName"));
			UserSettings.getInstance(this).setSendCommand(device.getString("sendCommand"));
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
