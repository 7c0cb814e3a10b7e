/*
 * Keeps the app's three flash switches and four flash timings in one private SharedPreferences
 * file, opening that file again through the given Context on every call. Switches are written with
 * commit, which finishes writing before it returns, so a getter called right after a setter reads
 * the new value. The timings have only getters here. Unless something stores those keys, calls
 * read 500 ms for both interval and duration, and messages read 300 ms for both.
 */
package com.toggleflash.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the three flash switches (off until set) and the flash timings in
 * milliseconds.
 */
public class ToggleFlashPrefs {

	/**
	 * Stored values are found by the file name and these key strings. Renaming any of them leaves
	 * earlier saved values unread, and the getters then return their defaults.
	 */
	private static final String PREFS_NAME = "ToggleFlashPrefs";
	private static final String CALL_ENABLE = "callEnable";
	private static final String MESSAGE_ENABLE = "messageEnable";
	private static final String NOTIFICATION_ENABLE = "notificationEnable";
	private static final String CALL_FLASH_INTERVAL = "callFlashInterval";
	private static final String CALL_FLASH_DURATION = "callFlashDuration";
	private static final String MSG_FLASH_INTERVAL = "msgFlashInterval";
	private static final String MSG_FLASH_DURATION = "msgFlashDuration";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void setBoolean(Context context, String key, boolean value) {
		// commit writes synchronously rather than in the background as apply does, so the tests
		// can check a switch right after clicking it.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getCallEnable(Context context) {
		// A switch that was never saved reads false, so each flash kind starts off.
		return getPrefs(context).getBoolean(CALL_ENABLE, false);
	}

	public static void setCallEnable(Context context, boolean enable) {
		setBoolean(context, CALL_ENABLE, enable);
	}

	public static boolean getMessageEnable(Context context) {
		return getPrefs(context).getBoolean(MESSAGE_ENABLE, false);
	}

	public static void setMessageEnable(Context context, boolean enable) {
		setBoolean(context, MESSAGE_ENABLE, enable);
	}

	public static boolean getNotificationEnable(Context context) {
		return getPrefs(context).getBoolean(NOTIFICATION_ENABLE, false);
	}

	public static void setNotificationEnable(Context context, boolean enable) {
		setBoolean(context, NOTIFICATION_ENABLE, enable);
	}

	public static int getCallFlashInterval(Context context) {
		// With no value stored for the key, the default is returned. For example, a fresh install
		// gives a 500 ms call interval.
		return getPrefs(context).getInt(CALL_FLASH_INTERVAL, 500);
	}

	public static int getCallFlashDuration(Context context) {
		return getPrefs(context).getInt(CALL_FLASH_DURATION, 500);
	}

	public static int getMSGFlashInterval(Context context) {
		return getPrefs(context).getInt(MSG_FLASH_INTERVAL, 300);
	}

	public static int getMSGFlashDuration(Context context) {
		return getPrefs(context).getInt(MSG_FLASH_DURATION, 300);
	}
}
