/*
 * Wraps the preferences file "UserSettings" behind one process-wide instance. Each getter reads
 * its key with a fixed default, and each setter writes through put(), which picks the typed editor
 * method and applies in the background. saveString and getString reach any other preferences file
 * by name.
 */
package app.voice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the current device, kept in SharedPreferences.
 */
public class UserSettings {
	private static UserSettings instance;
	private final Context context;
	private final SharedPreferences preferences;

	private UserSettings(Context context) {
		this.context = context.getApplicationContext();
		preferences = this.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
	}

	public static synchronized UserSettings getInstance(Context context) {
		// The instance is rebuilt only when the caller's application context differs from the one
		// held.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UserSettings(context);
		}
		return instance;
	}

	/**
	 * Integer goes to putInt and Boolean to putBoolean; anything else is cast to String, so a
	 * value such as a Long throws ClassCastException.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		// apply() writes to disk in the background, but getters see the new value at once.
		editor.apply();
	}

	/** The language spinner's choice, 1-based; 0 before any choice. */
	public int getMapSelection() {
		return preferences.getInt("mapSelection", 0);
	}

	public void setMapSelection(int selection) {
		put("mapSelection", selection);
	}

	public boolean isRememberPassword() {
		return preferences.getBoolean("rememberPassword", false);
	}

	public void setRememberPassword(boolean remember) {
		put("rememberPassword", remember);
	}

	/** 0 logged in by user name, 1 by plate. */
	public int getLoginType() {
		return preferences.getInt("loginType", 0);
	}

	public void setLoginType(int loginType) {
		put("loginType", loginType);
	}

	public boolean isTermsAccepted() {
		return preferences.getBoolean("termsAccepted", false);
	}

	public void setTermsAccepted(boolean accepted) {
		put("termsAccepted", accepted);
	}

	public String getSavedName() {
		// The default is "" rather than null, so an unset name reads as empty text.
		return preferences.getString("savedName", "");
	}

	public void setSavedName(String name) {
		put("savedName", name);
	}

	public String getSavedPassword() {
		return preferences.getString("savedPassword", "");
	}

	public void setSavedPassword(String password) {
		put("savedPassword", password);
	}

	public void setFirstWarnEnabled(boolean enabled) {
		put("firstWarn", enabled);
	}

	public void setSecondWarnEnabled(boolean enabled) {
		put("secondWarn", enabled);
	}

	public void setThirdWarnEnabled(boolean enabled) {
		put("thirdWarn", enabled);
	}

	public void setCommandFlags(String flags) {
		put("commandFlags", flags);
	}

	public void setKey2018(String key) {
		put("key2018", key);
	}

	public int getUserId() {
		return preferences.getInt("userId", 0);
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public int getDeviceId() {
		return preferences.getInt("deviceId", 0);
	}

	public void setDeviceId(int deviceId) {
		put("deviceId", deviceId);
	}

	public String getDeviceName() {
		// Unlike the other text getters, this one returns null when the value was never set.
		return preferences.getString("deviceName", null);
	}

	public void setDeviceName(String name) {
		put("deviceName", name);
	}

	public int getDeviceModel() {
		return preferences.getInt("deviceModel", 0);
	}

	public void setDeviceModel(int model) {
		put("deviceModel", model);
	}

	/** The device's icon type, which picks the icon tables of its marker. */
	public int getDeviceIcon() {
		return preferences.getInt("deviceIcon", 0);
	}

	public void setDeviceIcon(int icon) {
		put("deviceIcon", icon);
	}

	public void setModelName(String modelName) {
		put("modelName", modelName);
	}

	public void setSendCommand(String sendCommand) {
		put("sendCommand", sendCommand);
	}

	public String getTimeZone() {
		return preferences.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone) {
		put("timeZone", timeZone);
	}

	public String getSimNumber() {
		return preferences.getString("simNumber", "");
	}

	public void setSimNumber(String simNumber) {
		put("simNumber", simNumber);
	}

	/** Stores a text under key in the preferences file named file. */
	public void saveString(String file, String key, String value) {
		// Each call opens the named file afresh; keys are shared with "UserSettings" only when
		// file is that same name.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** The text stored under key in file, or "" when none is. */
	public String getString(String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}
}
