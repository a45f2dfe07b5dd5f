/*
 * Fills two text fields with a default range, then hands their texts, unchecked, plus the checkbox
 * state to DeviceHistoryView3 as the "start", "end" and "showlbs" extras.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.hldw2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks the time range of a history replay ("yyyy-MM-dd HH:mm:ss", today 00:00:00 to now at
 * first) and whether LBS points are shown, then opens DeviceHistoryView3 with them.
 */
public class DeviceHistory extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_history);
		final EditText startText = (EditText) findViewById(R.id.history_start);
		final EditText endText = (EditText) findViewById(R.id.history_end);
		final CheckBox showLbs = (CheckBox) findViewById(R.id.history_showlbs);
		// One Date serves both fields so start and end fall on the same day even near midnight; at
		// 14:05:09 the fields read that day's "00:00:00" and "14:05:09".
		Date now = new Date();
		startText.setText(new SimpleDateFormat("yyyy-MM-dd").format(now) + " 00:00:00");
		endText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		findViewById(R.id.history_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceHistory.this, DeviceHistoryView3.class);
				// Texts are read at tap time, so whatever the user typed is sent as it stands,
				// with no format check.
				intent.putExtra("start", startText.getText().toString());
				intent.putExtra("end", endText.getText().toString());
				intent.putExtra("showlbs", showLbs.isChecked());
				startActivity(intent);
			}
		});
	}
}
