package com.fw.gps.hldw2.activity;

import android.app.Activity;

/**
 * Plain stand-in for the health centre screen of model 156: the app only opens it, and nothing says what it holds.
 */
public class HealthCenter extends Activity {
}
