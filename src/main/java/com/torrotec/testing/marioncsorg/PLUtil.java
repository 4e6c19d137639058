/*
 * App-wide helpers on top of the common utility class: mash names, per-resource freshness stamps
 * kept in settings, thread and executor shortcuts, display conversions, and two background tasks
 * for setting up sources. The freshness stamps work together: setUpdatedTime records now,
 * isResourceStale compares the stamp against the resource's age limit, and clearUpdatedTime writes
 * 0 so the next check reports stale. LoadOrgSourcesAsyncTask fetches an organization's sources
 * over the network and stores them in one transaction; SelectOrgsSourcesTask writes the chosen
 * source IDs to settings and clears the entry-ID stamps of every mash.
 */
package com.torrotec.testing.marioncsorg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLCallback;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.CafeteriaMenu;
import net.parentlink.common.model.Calendar;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.MediaSource;
import net.parentlink.common.model.Organization;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class PLUtil extends net.parentlink.common.PLUtil
{
	// mash IDs 0 to 3, as MashFragment.onStart names them
	private static final String[] MASH_NAMES = {"mash", "news", "sports", "superintendent"};

	public static String MashName(int mashID)
	{
		// Indexes the fixed array, so only IDs 0 to 3 are valid; any other ID throws
		// ArrayIndexOutOfBoundsException.
		return MASH_NAMES[mashID];
	}

	private static Setting updatedTimeSetting(Resource resource, String key)
	{
		// The key joins the enum constant's name and the caller's key, e.g. FEED_ENTRY_IDS with
		// "news" gives "FEED_ENTRY_IDS_news_updated".
		return Setting.fromKey(resource.name() + "_" + key + "_updated");
	}

	/** Stale when never set, cleared, or older than the resource's age limit. */
	public static boolean isResourceStale(Resource resource, String key)
	{
		long updated = SettingsManager.getLong(updatedTimeSetting(resource, key), 0);
		// Example: FEED_ENTRY_IDS allows 900000 ms, so a stamp 16 minutes (960000 ms) old is stale
		// and one 10 minutes old is not. A stamp of 0 always counts as stale.
		return updated == 0 || System.currentTimeMillis() - updated > resource.getMaxAge();
	}

	public static void setUpdatedTime(Resource resource, String key)
	{
		SettingsManager.setLong(updatedTimeSetting(resource, key), System.currentTimeMillis());
	}

	public static void clearUpdatedTime(Resource resource, String key)
	{
		// Writing 0 rather than removing the value makes isResourceStale report stale through its
		// zero check.
		SettingsManager.setLong(updatedTimeSetting(resource, key), 0);
	}

	public static boolean isNetworkOn()
	{
		NetworkInfo network = ((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null active network counts as offline.
		return network != null && network.isConnected();
	}

	public static void executeSerialAsyncTask(AsyncTask<Void, ?, ?> task, Void... params)
	{
		// The serial executor runs these tasks one at a time in submission order, so a later task
		// never starts before an earlier one finishes.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
	}

	public static void executeOnMainThread(Runnable runnable)
	{
		// The runnable is queued and runs later on the main thread, even when this is called from
		// the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static boolean validateString(String string)
	{
		// Whitespace-only strings count as empty.
		return string != null && !string.trim().isEmpty();
	}

	public static boolean validateCollection(Collection<?> collection)
	{
		return collection != null && !collection.isEmpty();
	}

	public static <T> List<T> newArrayList(List<T> list)
	{
		return new ArrayList<>(list);
	}

	public static String join(List<Integer> ids)
	{
		return TextUtils.join(",", ids);
	}

	/** The list position of ad number adIndex, with one ad after every frequency rows. */
	public static int generateAdvertisementIndex(int adIndex, int frequency, Advertisement.Location location)
	{
		// Each earlier ad takes up one row, hence the added adIndex. With frequency 5: ad 0 lands
		// at 5, ad 1 at 11, ad 2 at 17, leaving five rows before each. With frequency 0 the ads
		// sit at 0, 1, 2.
		return (adIndex + 1) * frequency + adIndex;
	}

	public static int getColor(int res)
	{
		return PLApplication.getContext().getResources().getColor(res, null);
	}

	public static float dipsToPixels(Context context, int dips)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
	}

	public static float toDP(int pixels)
	{
		// Divides by the density factor, e.g. 300 pixels at density 2.0 gives 150 dp.
		return pixels / PLApplication.getContext().getResources().getDisplayMetrics().density;
	}

	public static Point getScreenSize()
	{
		DisplayMetrics metrics = PLApplication.getContext().getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/** Age as minutes, hours or days, e.g. "5m", "3h", "2d". */
	public static String calculateAge(Date posted)
	{
		if (posted == null)
		{
			return "";
		}

		// Whole minutes, clamped at 0 so a posted time in the future gives "0m".
		long minutes = Math.max(0, (System.currentTimeMillis() - posted.getTime()) / 60000);
		if (minutes < 60)
		{
			return minutes + "m";
		}
		// Integer division truncates: 90 minutes gives "1h", 1439 gives "23h", 1440 gives "1d".
		return (minutes < 24 * 60) ? (minutes / 60) + "h" : (minutes / (24 * 60)) + "d";
	}

	// stands in for the analytics service, which is outside this app
	public static void analyticsSendView(String name)
	{
		Log.i("Analytics", "view: " + name);
	}

	public static void sendBroadcast(Intent intent)
	{
		// Local broadcasts stay inside this app's process.
		LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(intent);
	}

	public static void unregisterReceiver(BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
	}

	public static String getOrgLabel(boolean plural)
	{
		return PLApplication.getContext().getString(plural ? R.string.schools : R.string.school);
	}

	/** The school the user signed in with, or null when there is none. */
	public static Organization getLoginOrg()
	{
		long orgID = SettingsManager.getLong(Setting.fromKey("login_org_id"), 0);
		try
		{
			// A stored 0 means there is no login organization; a failed query is logged and also
			// gives null.
			return (orgID == 0) ? null : Data.getInstance().getOrganizations().queryForId((int) orgID);
		}
		catch (SQLException e)
		{
			PLLog.error(PLApplication.getContext(), "Error reading the login organization", e);
			return null;
		}
	}

	public static void setSoftKeyboardVisible(EditText editText, boolean visible)
	{
		InputMethodManager keyboard = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible)
		{
			keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
		else
		{
			keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceSelection.SourceType> types, PLCallback<Void, Void> callback)
	{
		LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
		// Runs on the serial executor, so source loads queue behind one another.
		executeSerialAsyncTask(task);
		return task;
	}

	/**
	 * Fetches an organization's sources of the given types and stores them, so the DatabaseUtil
	 * source queries find them. The callback runs whether or not the fetch worked.
	 */
	public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private final int orgID;
		private final Set<SourceSelection.SourceType> types;
		private final PLCallback<Void, Void> callback;

		public LoadOrgSourcesAsyncTask(int orgID, Set<SourceSelection.SourceType> types, PLCallback<Void, Void> callback)
		{
			this.orgID = orgID;
			this.types = types;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Blocks this background thread until Volley answers; that works because
				// PLApplication delivers answers on the network thread rather than the main
				// thread. An interrupted or failed wait is logged below and nothing is stored.
				final JSONObject sources = Api.OrganizationSourcesGet(this.orgID, this.types, new VolleyFuture<JSONObject>()).get();

				// All four source kinds are written in one transaction, so a failure while storing
				// leaves none of them changed; that failure is logged by executeTransactionBlock
				// and not thrown here.
				DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>()
				{
					@Override
					public Void databaseTransaction(Data data) throws SQLException
					{
						// The organization row is read once and passed to every fromJSON, linking
						// each stored source to it.
						final Organization org = data.getOrganizations().queryForId(orgID);
						store(sources.optJSONArray("feeds"), data.getFeeds(), json -> Feed.fromJSON(json, org));
						store(sources.optJSONArray("calendars"), data.getCalendars(), json -> Calendar.fromJSON(json, org));
						store(sources.optJSONArray("mediaSources"), data.getMediaSources(), json -> MediaSource.fromJSON(json, org));
						store(sources.optJSONArray("cafeteriaMenus"), data.getCafeteriaMenus(), json -> CafeteriaMenu.fromJSON(json, org));
						return null;
					}
				});
			}
			catch (InterruptedException | ExecutionException e)
			{
				PLLog.error(PLApplication.getContext(), "Error loading the sources of organization " + this.orgID, e);
			}
			return null;
		}

		private static <T> void store(JSONArray list, Dao<T, Integer> dao, Function<JSONObject, T> fromJSON) throws SQLException
		{
			// A missing array (optJSONArray gives null) stores nothing; createOrUpdate inserts new
			// IDs and replaces existing rows, so reloading does not duplicate sources.
			for (int i = 0; list != null && i < list.length(); ++i)
			{
				dao.createOrUpdate(fromJSON.apply(list.optJSONObject(i)));
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after doInBackground returns.
			this.callback.onPostExecute(null);
		}
	}

	/**
	 * Saves each source type's IDs under its setting, the grid mash as news and sports together,
	 * and marks every mash's article IDs stale, so the next load shows the new choice.
	 */
	public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void>
	{
		private final Map<SourceSelection.SourceType, List<Integer>> selectedSources;
		private final PLCallback<Void, Void> callback;

		public SelectOrgsSourcesTask(Map<SourceSelection.SourceType, List<Integer>> selectedSources, PLCallback<Void, Void> callback)
		{
			this.selectedSources = selectedSources;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// LinkedHashSet drops IDs chosen in both news and sports while keeping first-seen
			// order, e.g. news [1, 2] then sports [2, 3] gives "1,2,3".
			Set<Integer> mashSources = new LinkedHashSet<>();

			for (Map.Entry<SourceSelection.SourceType, List<Integer>> entry : this.selectedSources.entrySet())
			{
				// Each type's list is written as given, replacing its earlier choice.
				entry.getKey().setSelectedIDs(entry.getValue());

				if (entry.getKey() == SourceSelection.SourceType.NEWS || entry.getKey() == SourceSelection.SourceType.SPORTS)
				{
					mashSources.addAll(entry.getValue());
				}
			}
			// MashName(0) is "mash", so the union goes to "mash_selected", which FeedEntryIDsGet
			// sends for mash 0. It is written even when neither type is in the map, then as an
			// empty list.
			SettingsManager.setIntegerList(Setting.fromKey(MashName(0) + "_selected"), new ArrayList<>(mashSources));

			for (String mashName : MASH_NAMES)
			{
				// Zeroing every mash's stamp makes isResourceStale true for all of them, so each
				// mash refetches its entry IDs.
				clearUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			this.callback.onPostExecute(null);
		}
	}
}
