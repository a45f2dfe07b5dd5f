/*
 * Holds one remembered login as three public text fields.
 */
package model;

/**
 * An account remembered on the login screen; type is the login tab's index as text.
 */
public class SavedAccount {
	public String name;
	public String password;
	public String type;
}
