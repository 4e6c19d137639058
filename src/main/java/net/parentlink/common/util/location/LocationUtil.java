package net.parentlink.common.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.parentlink.common.PLLog;

/**
 * Sends every location fix as the local broadcast "LocationUtilBroadcastUpdate" with the
 * Location in the extra "location".
 */
public class LocationUtil
{
	private static final String ACTION = "LocationUtilBroadcastUpdate";
	private static final String EXTRA_LOCATION = "location";

	private static LocationManager locationManager;
	private static LocationListener locationListener;

	/**
	 * The caller registers the receiver with LocalBroadcastManager for "LocationUtilBroadcastUpdate".
	 * failure, when not null, runs for a broadcast without a location.
	 */
	public static BroadcastReceiver createBroadcastReceiver(final ILocationUtilSuccessCallback success, final Runnable failure)
	{
		return new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Location location = intent.getParcelableExtra(EXTRA_LOCATION);
				if (location != null)
				{
					success.run(location);
				}
				else if (failure != null)
				{
					failure.run();
				}
			}
		};
	}

	/**
	 * Listens on each enabled provider among GPS and network. Earlier updates are stopped first,
	 * so only one listener is ever registered.
	 */
	public static void startLocationUpdates(Context context)
	{
		stopLocationUpdates();

		final Context appContext = context.getApplicationContext();
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				Intent intent = new Intent(ACTION);
				intent.putExtra(EXTRA_LOCATION, location);
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
			}

			// abstract before API 30, so phones older than that need them
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			@Override
			public void onProviderEnabled(String provider)
			{
			}

			@Override
			public void onProviderDisabled(String provider)
			{
			}
		};

		try
		{
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			{
				if (locationManager.isProviderEnabled(provider))
				{
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
				}
			}
		}
		catch (SecurityException e)
		{
			PLLog.error(appContext, "No permission for location updates", e);
		}
	}

	public static void stopLocationUpdates()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		locationListener = null;
	}
}
