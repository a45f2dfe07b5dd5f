package com.fw.gps.hldw2.activity;

import android.app.Activity;

/**
 * Plain stand-in for the device messages screen: the app only opens it, and nothing says what it holds.
 */
public class DeviceMessage extends Activity {
}
