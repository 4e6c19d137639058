/*
 * Receives the Location that a location broadcast carries, as createBroadcastReceiver passes it.
 */
package net.parentlink.common.util.location;

import android.location.Location;

public interface ILocationUtilSuccessCallback
{
	void run(Location location);
}
