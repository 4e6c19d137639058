package com.torrotec.testing.marioncsorg;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school server's calls. Each request is built from the base URL setting and goes into the one
 * Volley queue of the application.
 */
public class Api
{
	private static final Set<Integer> trackedImpressions = new HashSet<>();

	public static synchronized void clearAdImpressions()
	{
		trackedImpressions.clear();
	}

	// the article IDs of a mash for the sources selected for it
	public static VolleyFuture<JSONObject> FeedEntryIDsGet(int mashID, VolleyFuture<JSONObject> future)
	{
		Map<String, Object> body = new HashMap<>();
		body.put("mashID", mashID);
		body.put("sourceIDs", new JSONArray(SettingsManager.getIntegerList(Setting.fromKey(PLUtil.MashName(mashID) + "_selected"))));

		PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, PLApplication.getServerUrl("feedEntryIDs"), new JSONObject(body), future, future));
		return future;
	}

	// the articles of the given IDs that are missing ("0") or changed since the modified time sent
	public static VolleyFuture<JSONArray> FeedEntriesGet(Map<String, String> modifieds, VolleyFuture<JSONArray> future)
	{
		PLApplication.getRequestQueue().add(new JsonRequest<JSONArray>(Request.Method.POST, PLApplication.getServerUrl("feedEntries"), new JSONObject(modifieds).toString(), future, future)
		{
			@Override
			protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
			{
				try
				{
					return Response.success(new JSONArray(new String(response.data, StandardCharsets.UTF_8)), null);
				}
				catch (JSONException e)
				{
					return Response.error(new ParseError(e));
				}
			}
		});
		return future;
	}

	// the feeds, calendars, media sources and menus of an organization, for the given types
	public static VolleyFuture<JSONObject> OrganizationSourcesGet(int orgID, Set<SourceSelection.SourceType> types, VolleyFuture<JSONObject> future)
	{
		StringBuilder typeNames = new StringBuilder();
		for (SourceSelection.SourceType type : types)
		{
			typeNames.append(typeNames.length() == 0 ? "" : ",").append(type.name());
		}

		PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, PLApplication.getServerUrl("organizations/" + orgID + "/sources?types=" + typeNames), null, future, future));
		return future;
	}

	/** An impression is sent once per ad until clearAdImpressions; other events every time. */
	public static void AdvertisementTrackEvent(Advertisement.Event event, int adID)
	{
		synchronized (Api.class)
		{
			if (event == Advertisement.Event.IMPRESSION && !trackedImpressions.add(adID))
			{
				return;
			}
		}

		PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, PLApplication.getServerUrl("advertisements/" + adID + "/events"), new JSONObject(Collections.singletonMap("event", event.name())), null, error -> PLLog.error("Ad event not sent: " + error)));
	}
}
