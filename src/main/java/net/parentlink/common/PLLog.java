/*
 * Logs error messages, optionally with an exception's stack trace, under one fixed Android log
 * tag.
 */
package net.parentlink.common;

import android.content.Context;
import android.util.Log;

public class PLLog
{
	private static final String TAG = "ParentLink";

	public static void error(Context context, String message, Exception e)
	{
		Log.e(TAG, message, e);
	}

	public static void error(String message)
	{
		Log.e(TAG, message);
	}
}
