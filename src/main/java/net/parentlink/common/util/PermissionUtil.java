package net.parentlink.common.util;

import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.parentlink.common.PLApplication;
import net.parentlink.common.permission.PermissionListener;

/**
 * Holds the one permission request in flight, so the activity's onRequestPermissionsResult can
 * hand its answer to the listener that asked.
 */
public class PermissionUtil
{
	private static final PermissionUtil instance = new PermissionUtil();

	private PermissionListener listener;
	private String deniedMessage;

	public static PermissionUtil getInstance()
	{
		return instance;
	}

	public void setPendingRequest(PermissionListener listener, String deniedMessage)
	{
		this.listener = listener;
		this.deniedMessage = deniedMessage;
	}

	public void processPermissionsResult(String[] permissions, int[] grantResults)
	{
		PermissionListener listener = this.listener;
		String deniedMessage = this.deniedMessage;
		setPendingRequest(null, null);

		if (listener == null)
		{
			return;
		}

		List<String> denied = new ArrayList<>();
		for (int i = 0; i < permissions.length; ++i)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				denied.add(permissions[i]);
			}
		}

		// An interrupted request arrives with empty arrays and counts as denied.
		if (grantResults.length > 0 && denied.isEmpty())
		{
			listener.onPermissionGranted();
		}
		else
		{
			if (deniedMessage != null)
			{
				Toast.makeText(PLApplication.getContext(), deniedMessage, Toast.LENGTH_LONG).show();
			}
			listener.onPermissionDenied(denied);
		}
	}
}
