package net.parentlink.common;

import android.graphics.Bitmap;
import android.util.LruCache;

public class PLBitmapCache
{
	/** Sized in kilobytes, to an eighth of the memory the VM may use. */
	public static LruCache<String, Bitmap> buildCache()
	{
		return new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8))
		{
			@Override
			protected int sizeOf(String url, Bitmap bitmap)
			{
				return bitmap.getByteCount() / 1024;
			}
		};
	}
}
