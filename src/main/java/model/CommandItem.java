/*
 * Carries one command's fields through plain getters and setters; request and model can be set but
 * are not read back here.
 */
package model;

/**
 * One command of a device set: its name, icon (drawable name or URL), type (0 local, 1 confirm,
 * 2 form, 3 none), command text, request flag, config (confirm text or form fields) and model.
 */
public class CommandItem {
	private String name;
	private String pic;
	private int type;
	private String command;
	private int request;
	/**
	 * For form commands, CommandFormTest shows fields joined by "|", each a dash-separated list of
	 * type, label, two bounds and a hint.
	 */
	private String config;
	private int model;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setRequest(int request) {
		this.request = request;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setModel(int model) {
		this.model = model;
	}
}
