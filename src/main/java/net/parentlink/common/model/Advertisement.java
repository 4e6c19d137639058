/*
 * Ad model plus the client side of ad loading. loadAdvertisementsFromServer registers a callback
 * under a tag, fetches the ads and the location's frequency, and hands the result to deliver,
 * which runs the callback on the main thread only if that same callback is still registered under
 * the tag. The frequency is kept per location for getFrequency to read later.
 */
package net.parentlink.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.parentlink.common.PLApplication;
import net.parentlink.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Advertisement extends BasicInfo
{
	public enum Location
	{
		NEWS
	}

	public enum Event
	{
		IMPRESSION
	}

	/**
	 * Maps each tag to the callback awaiting it; guarded by its own lock because the network
	 * thread and the main thread both touch it.
	 */
	private static final Map<String, PLUtil.Callback<List<Advertisement>>> callbacks = new HashMap<>();
	/**
	 * Written on the network thread when a response arrives and read by getFrequency from any
	 * thread, hence the lock.
	 */
	private static final Map<Location, Integer> frequencies = new EnumMap<>(Location.class);

	private String title;
	private String content;
	private String imageUrl;
	private String thumbnailImageUrl;
	private String sponsorName;
	private String sponsorThumbnailImageUrl;
	private String url;

	/**
	 * Fetches the ads of a location and its ad frequency, then calls back on the main thread,
	 * unless the tag was cancelled or registered again meanwhile.
	 */
	public static void loadAdvertisementsFromServer(final PLUtil.Callback<List<Advertisement>> callback, final Location location, final String tag)
	{
		synchronized (callbacks)
		{
			// Registering again with the same tag replaces the earlier callback, so the earlier
			// request's answer is then dropped in deliver.
			callbacks.put(tag, callback);
		}

		// The response listener runs on the network thread, per PLApplication's delivery setup, so
		// parsing happens off the main thread.
		PLApplication.getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, PLApplication.getServerUrl("advertisements?location=" + location.name()), null, response ->
		{
			List<Advertisement> ads = new ArrayList<>();
			JSONArray json = response.optJSONArray("advertisements");

			for (int i = 0; json != null && i < json.length(); ++i)
			{
				ads.add(fromJSON(json.optJSONObject(i)));
			}
			synchronized (frequencies)
			{
				// A response without "frequency" stores 0.
				frequencies.put(location, response.optInt("frequency"));
			}
			deliver(tag, callback, () -> callback.onSuccess(ads));
		}, error -> deliver(tag, callback, () -> callback.onError(error))));
	}

	private static void deliver(final String tag, final PLUtil.Callback<List<Advertisement>> callback, final Runnable call)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			boolean registered;
			synchronized (callbacks)
			{
				// Compares by identity, so only the callback registered for this request counts;
				// removing it makes delivery happen at most once per registration.
				registered = (callbacks.get(tag) == callback);
				if (registered)
				{
					callbacks.remove(tag);
				}
			}
			if (registered)
			{
				// The callback runs outside the lock, so it may register or cancel tags itself.
				call.run();
			}
		});
	}

	public static void cancelLoadAdvertisementsCallback(String tag)
	{
		synchronized (callbacks)
		{
			callbacks.remove(tag);
		}
	}

	/** Rows between two ads at the location, as the server last said; 0 before that. */
	public static int getFrequency(Location location)
	{
		synchronized (frequencies)
		{
			Integer frequency = frequencies.get(location);
			return (frequency == null) ? 0 : frequency;
		}
	}

	public static Intent viewDetailIntent(Context context, Advertisement ad)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url));
	}

	private static Advertisement fromJSON(JSONObject json)
	{
		Advertisement ad = new Advertisement();
		ad.id = json.optInt("id");
		ad.title = text(json, "title");
		ad.content = text(json, "content");
		ad.imageUrl = text(json, "imageUrl");
		ad.thumbnailImageUrl = text(json, "thumbnailImageUrl");
		ad.sponsorName = text(json, "sponsorName");
		ad.sponsorThumbnailImageUrl = text(json, "sponsorThumbnailImageUrl");
		ad.url = text(json, "url");
		return ad;
	}

	public String getTitle()
	{
		return title;
	}

	public String getContent()
	{
		return content;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getThumbnailImageUrl()
	{
		return thumbnailImageUrl;
	}

	public String getSponsorName()
	{
		return sponsorName;
	}

	public String getSponsorThumbnailImageUrl()
	{
		return sponsorThumbnailImageUrl;
	}
}
