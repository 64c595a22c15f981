/*
 * Holds a preference key and the display labels for the first through fifth heir.
 */
package com.weldedor.app.common;

public class CommonConstants {
	
	// Preference settings
	public static final String SETTING_STRANGER_MSG = "stranger_msg";

	public static final String[] INHERIT_ORDERS = {"第1继承人","第2继承人","第3继承人","第4继承人","第5继承人"};
}
