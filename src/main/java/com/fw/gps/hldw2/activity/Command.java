package com.fw.gps.hldw2.activity;

import android.app.Activity;

/**
 * Plain stand-in for the command search screen that CommandNew's search button opens: the app only opens it, and nothing says what it holds.
 */
public class Command extends Activity {
}
