/*
 * Collects shared string keys: broadcast intent action names, names of new-message settings, and a
 * key named for a latitude and longitude value.
 */
package com.weldedor.app.model;

/**
 * Constants 常量
 */
public class Constants {


    /**
     * Intent action names: a sender and a receiver must use the identical string for a broadcast
     * to be delivered.
     */
    public static final String INTENT_ACTION_LOGOUT = "xxxxxx.LOGOUT";
    public static final String INTENT_ACTION_NOTICE = "xxxxxx.APPWIDGET_UPDATE";
    public static final String INTENT_ACTION_COMMENT_CHANGED = "xxxxxx.COMMENT_CHANGED";
    public static final String INTENT_ACTION_USER_CHANGE = "xxxxxx.USER_CHANGE";

    /**
     * Setting names for new-message sound, vibration and whether messages are received on exit.
     */
    public static final String CONFIG_NEW_MESSAGE_VOICE = "new_msg_voice";
    public static final String CONFIG_NEW_MESSAGE_VIBRATE = "new_msg_vibrate";
    public static final String CONFIG_GET_MESSAGE_EXIT = "get_msg_exit";

    public static final String LAT_LNG = "LAT_LNG";

}
