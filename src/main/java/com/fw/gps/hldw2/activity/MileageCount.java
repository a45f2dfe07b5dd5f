package com.fw.gps.hldw2.activity;

import android.app.Activity;

/**
 * Plain stand-in for the mileage statistics screen: the app only opens it, and nothing says what it holds.
 */
public class MileageCount extends Activity {
}
