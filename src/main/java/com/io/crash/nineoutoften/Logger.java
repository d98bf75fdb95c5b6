/*
 * Writes every log line at Android's ASSERT priority, tagless by default.
 */
package com.io.crash.nineoutoften;

import android.util.Log;

public class Logger {

	public static void log(String str)
	{
		log("", str);
	}
	
	public static void log(String tag, String str)
	{
		Log.println(Log.ASSERT, tag, str);
	}
	
}
