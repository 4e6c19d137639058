/*
 * Receives a request's outcome: granted, or denied with the permissions not granted.
 */
package net.parentlink.common.permission;

import java.util.List;

public interface PermissionListener
{
	void onPermissionGranted();

	void onPermissionDenied(List<String> deniedPermissions);
}
