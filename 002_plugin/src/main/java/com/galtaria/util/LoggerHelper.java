/*
 * Sends a debug-level message to Android's Log under the given tag.
 */
package com.galtaria.util;

import android.util.Log;

public class LoggerHelper {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
