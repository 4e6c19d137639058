package net.parentlink.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a bitmap resized and cropped to the given size, through an optional cache, into an
 * optional image view.
 */
public class PLBitmapLoader
{
	// The URL each image view was asked for last, so a slower earlier load does not overwrite a
	// recycled row. Used on the main thread only.
	private static final Map<ImageView, String> requestedUrls = new WeakHashMap<>();

	private final String url;
	private final int width;
	private final int height;
	private ImageView imageView;
	private LruCache<String, Bitmap> cache;
	private PLActivity activity;

	private PLBitmapLoader(String url, int width, int height)
	{
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public static PLBitmapLoader getLoader(String url, int width, int height)
	{
		return new PLBitmapLoader(url, width, height);
	}

	public PLBitmapLoader intoImageView(ImageView imageView)
	{
		this.imageView = imageView;
		return this;
	}

	public PLBitmapLoader withCache(LruCache<String, Bitmap> cache)
	{
		this.cache = cache;
		return this;
	}

	/** A load that ends after this activity began finishing is dropped. */
	public PLBitmapLoader withActivity(PLActivity activity)
	{
		this.activity = activity;
		return this;
	}

	/** Calls back on the main thread, at once when the cache holds the bitmap. */
	public void load(final PLUtil.BitmapLoadedCallback callback)
	{
		if (imageView != null)
		{
			requestedUrls.put(imageView, url);
		}

		Bitmap cached = (cache == null) ? null : cache.get(url);
		if (cached != null)
		{
			show(cached, callback);
			return;
		}

		AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
		{
			try
			{
				final Bitmap bitmap = Picasso.get().load(url).resize(width, height).centerCrop().get();
				if (bitmap == null)
				{
					PLLog.error("No bitmap decoded from " + url);
					return;
				}

				new Handler(Looper.getMainLooper()).post(() ->
				{
					if (activity != null && activity.isFinishing())
					{
						return;
					}
					if (cache != null)
					{
						cache.put(url, bitmap);
					}
					show(bitmap, callback);
				});
			}
			catch (Exception e)
			{
				PLLog.error(activity, "Error loading bitmap " + url, e);
			}
		});
	}

	private void show(Bitmap bitmap, PLUtil.BitmapLoadedCallback callback)
	{
		if (imageView != null)
		{
			if (!url.equals(requestedUrls.get(imageView)))
			{
				return;
			}
			imageView.setImageBitmap(bitmap);
		}
		callback.bitmapLoaded(url, bitmap);
	}
}
