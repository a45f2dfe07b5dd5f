/*
 * A bare started service: onBind returns null, so it can be started and stopped but not bound.
 */
package com.fw.gps.hldw2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in for the alarm service that the tracking screen starts and stops: it runs and does
 * nothing.
 */
public class Alert extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
