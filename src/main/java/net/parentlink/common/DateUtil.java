package net.parentlink.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil
{
	// Locale.US keeps the digits ASCII: the same formats go to and come from the server.
	public static String formatDateTime(Date date, String pattern)
	{
		return (date == null) ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; null when it cannot. */
	public static Date parseDateTime(String dateTime)
	{
		if (dateTime == null)
		{
			return null;
		}

		try
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
		}
		catch (ParseException e)
		{
			return null;
		}
	}
}
