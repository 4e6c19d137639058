package net.parentlink.common;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.parentlink.common.model.Organization;

public class PLActivity extends FragmentActivity implements Organization.OrganizationsLoadedCallback
{
	private static PLActivity currentActivity;

	/**
	 * The activity resumed last, kept until it is destroyed, so a permission result that arrives
	 * while it is paused still finds it.
	 */
	public static PLActivity getCurrentActivity()
	{
		return currentActivity;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onDestroy()
	{
		if (currentActivity == this)
		{
			currentActivity = null;
		}
		super.onDestroy();
	}

	@Override
	public void organizationsLoaded(List<Organization> orgs)
	{
	}
}
