/*
 * Checks the configured permissions against the application context, then either reports a grant
 * right away or asks the user through a rationale dialog on PLActivity's current activity. The
 * dialog's confirm button stores the listener and denied message in the PermissionUtil singleton
 * before it starts the system request, so the result handler finds them. Each setter returns this
 * so calls chain from create().
 */
package net.parentlink.common.permission;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import net.parentlink.common.PLActivity;
import net.parentlink.common.PLApplication;
import net.parentlink.common.util.PermissionUtil;

/**
 * Builds and starts one permission request. The answer reaches the listener through
 * PermissionUtil.processPermissionsResult, which the activity calls from onRequestPermissionsResult.
 */
public class TedPermission
{
	private static final int REQUEST_CODE = 42;

	private PermissionListener listener;
	private String rationaleTitle;
	private String rationaleMessage;
	private String rationaleConfirmText;
	private String deniedMessage;
	/**
	 * Empty until setPermissions is called, so check() with none set finds nothing missing and
	 * grants at once.
	 */
	private String[] permissions = new String[0];

	private TedPermission()
	{
	}

	public static TedPermission create()
	{
		return new TedPermission();
	}

	public TedPermission setPermissionListener(PermissionListener listener)
	{
		this.listener = listener;
		return this;
	}

	public TedPermission setRationaleTitle(String rationaleTitle)
	{
		this.rationaleTitle = rationaleTitle;
		return this;
	}

	public TedPermission setRationaleMessage(String rationaleMessage)
	{
		this.rationaleMessage = rationaleMessage;
		return this;
	}

	public TedPermission setRationaleConfirmText(String rationaleConfirmText)
	{
		this.rationaleConfirmText = rationaleConfirmText;
		return this;
	}

	public TedPermission setPermissions(String... permissions)
	{
		this.permissions = permissions;
		return this;
	}

	public TedPermission setDeniedMessage(String deniedMessage)
	{
		this.deniedMessage = deniedMessage;
		return this;
	}

	/**
	 * Calls onPermissionGranted at once when every permission is held. Otherwise it shows the
	 * rationale on the activity in front and, on confirm, requests only the missing permissions.
	 */
	public void check()
	{
		final List<String> missing = new ArrayList<>();
		for (String permission : permissions)
		{
			// checkSelfPermission on a Context needs API 23; any status other than granted counts
			// as missing.
			if (PLApplication.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission);
			}
		}

		if (missing.isEmpty())
		{
			listener.onPermissionGranted();
			return;
		}

		final PLActivity activity = PLActivity.getCurrentActivity();
		new AlertDialog.Builder(activity)
				.setTitle(rationaleTitle)
				.setMessage(rationaleMessage)
				.setPositiveButton(rationaleConfirmText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Stored before the request so processPermissionsResult can reach this
						// listener; a later confirmed check replaces it.
						PermissionUtil.getInstance().setPendingRequest(listener, deniedMessage);
						// Asks only for the missing ones: with three set and one already held, the
						// system is asked for two.
						activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
					}
				})
				.show();
	}
}
