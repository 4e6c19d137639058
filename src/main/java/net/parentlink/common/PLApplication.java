package net.parentlink.common;

import android.app.Application;
import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public class PLApplication extends Application
{
	private static Context context;
	private static RequestQueue requestQueue;
	private static Context requestQueueContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Answers are delivered on the network thread, so a background thread may block on them; a
	 * listener that touches views must post to the main thread itself.
	 */
	public static synchronized RequestQueue getRequestQueue()
	{
		if (requestQueue == null || requestQueueContext != context)
		{
			if (requestQueue != null)
			{
				requestQueue.stop();
			}
			requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4, new ExecutorDelivery(Runnable::run));
			requestQueue.start();
			requestQueueContext = context;
		}
		return requestQueue;
	}

	public static String getServerUrl(String path)
	{
		return SettingsManager.getString(Setting.fromKey("base_url"), context.getString(R.string.base_url)) + path;
	}
}
