/*
 * Stores itself in a static field during onCreate for getInstance, and holds the device list in a
 * static JSONArray that setDeviceList replaces and DeviceList reads. initServices sets up the
 * shared ImageLoader once per process.
 */
package com.fw.gps.util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;

/**
 * The app's Application: holds the device list fetched at login and starts the services that may
 * run only after the user accepted the terms.
 */
public class Application extends android.app.Application {
	private static Application instance;
	/** Set for builds outside mainland China, where the Google map is used. */
	public static boolean isOverseas = false;
	/**
	 * Starts empty, so readers before any device list is set see no devices rather than null.
	 */
	private static JSONArray deviceList = new JSONArray();

	public static Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** Keeps the device list; text is the reply it came in. */
	public void setDeviceList(JSONArray list, String text) {
		deviceList = list;
	}

	public static JSONArray getDeviceList() {
		return deviceList;
	}

	/** Initialises the shared image loader that the command list uses. */
	public void initServices() {
		// The isInited check makes repeated calls do nothing after the first.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
