/*
 * Shared types: resources with freshness limits, and callbacks for results, errors and loaded
 * bitmaps.
 */
package net.parentlink.common;

import android.graphics.Bitmap;

public class PLUtil
{
	public enum Resource
	{
		/**
		 * 15 * 60 * 1000 = 900000 ms, fifteen minutes; entries below allow an hour.
		 */
		FEED_ENTRY_IDS(15 * 60 * 1000L),
		FEED_ENTRIES(60 * 60 * 1000L);

		private final long maxAge;

		Resource(long maxAge)
		{
			this.maxAge = maxAge;
		}

		/** Milliseconds after which a stored copy is stale. */
		public long getMaxAge()
		{
			return maxAge;
		}
	}

	public interface Callback<T>
	{
		void onSuccess(T result);

		void onError(Exception error);
	}

	public interface BitmapLoadedCallback
	{
		void bitmapLoaded(String url, Bitmap bitmap);
	}
}
