package com.torrotec.testing.marioncsorg;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.parentlink.common.PLActivity;

/**
 * The launcher: shows the news list, or the grid when the intent asks for it ("grid"), for the
 * mash the intent names ("mash", news by default), and opens the setup wizard while no school has
 * been chosen.
 */
public class MainActivity extends PLActivity
{
	private Fragment fragment;
	private boolean resumedBefore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = new Bundle();
		arguments.putInt("mash", getIntent().getIntExtra("mash", 1));
		arguments.putBoolean("refresh", true);

		this.fragment = getIntent().getBooleanExtra("grid", false) ? new MashFragment() : new NewsNew();
		this.fragment.setArguments(arguments);
		this.fragment.setHasOptionsMenu(true);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.fragment).commit();

		if (SourceSelection.SourceType.SUPERINTENDENT.getSelectedIDs().isEmpty())
		{
			startActivity(new Intent(this, SetupWizard.class));
		}
	}

	// coming back to the front, e.g. from the wizard, shows the sources chosen meanwhile
	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.resumedBefore)
		{
			if (this.fragment instanceof NewsNew)
			{
				((NewsNew) this.fragment).loadFeedIDs();
			}
			else
			{
				((MashFragment) this.fragment).loadFeedIDs();
			}
		}
		this.resumedBefore = true;
	}
}
