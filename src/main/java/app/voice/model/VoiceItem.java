/*
 * Holds one voice message whose fields are set once in the constructor; only the read flag and the
 * public holder slot change afterwards.
 */
package app.voice.model;

/**
 * One voice message of the voice list; mine is true for the user's own, false for the device's.
 * The id is a number as text: the saved clip is named after it.
 */
public class VoiceItem {
	private String id;
	private String title;
	private String duration;
	private String path;
	private boolean mine;
	private boolean read;
	/** The view holder of the row last built for this item, set by the adapter. */
	public Object holder;

	public VoiceItem(String id, String title, String duration, String path, boolean mine, boolean read) {
		this.id = id;
		this.title = title;
		this.duration = duration;
		this.path = path;
		this.mine = mine;
		this.read = read;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDuration() {
		return duration;
	}

	public String getPath() {
		return path;
	}

	public boolean isMine() {
		return mine;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Items are shared by reference, so the change shows wherever this item is held.
	 */
	public void setRead(boolean read) {
		this.read = read;
	}
}
