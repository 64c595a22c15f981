package com.weldedor.app.service;

public class ServiceConstants {
	/************************** MQTT **************************/
	// MQTT - Operation Code
	public static final int OPT_MQTT_CONN = 1;
	public static final int OPT_MQTT_OFFLINE = -1;

	/************************** Intent Action **************************/
	// Intent Action - New message or message arrived
	public static final String INTENT_ACTION_NEW_MESSAGE = "com.soulin123.action.NEW_MESSAGE";
	// Intent Action - receipt message
	public static final String INTENT_ACTION_RECEIPT_MESSAGE = "com.soulin123.action.RECEIPT_MESSAGE";
	// Intent Action - clear message
	public static final String INTENT_ACTION_CLEAR_MSG = "com.soulin123.action.CLEAR_MSG";
	// Intent Action - Connection status
	public static final String INTENT_ACTION_CONNECTED = "com.soulin123.action.CONNECTED";
	public static final String INTENT_ACTION_PAY_OK = "com.soulin123.action.INTENT_ACTION_PAY_OK";
	// Intent Action - Download command
	public static final String INTENT_ACTION_DOWNLOAD_CANCELED = "com.soulin123.action.DOWNLOAD_CANCELED";

	// Intent Action - New Tweet Published
	public static final String NEW_TWEET_PUBED = "com.soulin123.action.NEW_TWEET_PUBED";

	// 定位
	public static final String BDMAP_ACTION_LOCATION_UPDATE = "com.soulin123.action.LOCATION_UPDATE";

	public static final String REGION_UPDATE = "com.soulin123.action.REGION_UPDATE";

	public static final String STORE_PARAMS_UPATE = "com.soulin123.action.STORE_PARAMS_UPDATE";

	// MQTT Ping sender
	public static final String PING_SENDER = "com.soulin123.action.PING_SENDER.";

	// MQTT Ping wakelock
	public static final String PING_WAKELOCK = "com.soulin123.action.PING_WAKELOCK.";
}
