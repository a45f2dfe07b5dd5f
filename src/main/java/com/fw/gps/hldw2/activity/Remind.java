/*
 * Shows the "clock" extra in one text field. OK hands the edited text back to the
 * startActivityForResult caller as "data" with RESULT_OK and closes. Leaving by Back returns
 * RESULT_CANCELED with no data.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.fw.gps.hldw2.R;

/**
 * Edits the device's reminder: shows the "clock" extra, and OK returns the edited text as the
 * "data" extra.
 */
public class Remind extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind);
		final EditText clock = (EditText) findViewById(R.id.remind_clock);
		clock.setText(getIntent().getStringExtra("clock"));
		findViewById(R.id.remind_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("data", clock.getText().toString()));
				finish();
			}
		});
	}
}
