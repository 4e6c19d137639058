/*
 * Keeps typed values in one private SharedPreferences file named "settings", keyed by each
 * Setting's key string. Writes use apply, which updates the in-memory values at once and saves to
 * disk in the background.
 */
package net.parentlink.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Integer lists and sets are stored as one comma-joined string, so a list saved with
 * setIntegerList reads back with either getter.
 */
public class SettingsManager
{
	private static SharedPreferences preferences()
	{
		return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static Set<Integer> getIntegerSet(Setting setting)
	{
		// Keeps first-seen order and drops repeats: "3,7,3" gives {3, 7}.
		return new LinkedHashSet<>(getIntegerList(setting));
	}

	public static List<Integer> getIntegerList(Setting setting)
	{
		List<Integer> list = new ArrayList<>();

		// A missing key reads as "", whose split gives one empty piece that is skipped below, so
		// the result is an empty list. Example: "3,7" gives [3, 7].
		for (String value : preferences().getString(setting.getKey(), "").split(","))
		{
			if (!value.isEmpty())
			{
				// A piece that is not an integer throws NumberFormatException.
				list.add(Integer.valueOf(value));
			}
		}

		return list;
	}

	public static void setIntegerList(Setting setting, List<Integer> list)
	{
		setString(setting, TextUtils.join(",", list));
	}

	public static String getString(Setting setting, String defaultValue)
	{
		return preferences().getString(setting.getKey(), defaultValue);
	}

	public static void setString(Setting setting, String value)
	{
		preferences().edit().putString(setting.getKey(), value).apply();
	}

	public static long getLong(Setting setting, long defaultValue)
	{
		return preferences().getLong(setting.getKey(), defaultValue);
	}

	public static void setLong(Setting setting, long value)
	{
		preferences().edit().putLong(setting.getKey(), value).apply();
	}
}
