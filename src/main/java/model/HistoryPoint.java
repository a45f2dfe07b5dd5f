/*
 * Holds one position report as public fields that callers fill in; there is no logic, and unset
 * fields keep Java's zero or null values.
 */
package model;

/**
 * One reported position of a device: the latest one while tracking, or one point of a replayed
 * track.
 */
public class HistoryPoint {
	public int deviceId;
	public String deviceName;
	/** Position time, "yyyy-MM-dd HH:mm:ss". */
	public String time;
	public double lat;
	public double lng;
	/** Heading in degrees as the server sends it, as text. */
	public String course;
	/** Heading in degrees as a number. */
	public int direction;
	public double speed;
	/**
	 * Set by whoever fills the point; nothing here derives it from speed.
	 */
	public boolean stopped;
	/** 0 LBS, 1 GPS, 2 WIFI. */
	public int locationType;
	/** Minutes stopped, as text. */
	public String stopMinutes;
	/** The device's state, which also picks its icon table. */
	public int status;
	/** The text after the dash of a status such as "2-5". */
	public String statusExtra;
	public String work;
	/** 0 ordinary, 1 start, 2 end, 3 a pause of more than 10 minutes. */
	public int pointType;
}
