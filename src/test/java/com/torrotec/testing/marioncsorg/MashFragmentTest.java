/*
 * Tests the grid screen that mixes articles and ads, using the shared AppTest helpers to launch,
 * wait and read rows. Each test calls openGrid first, because it sets main and grid, and text and
 * the later steps read both fields. The paging tests pass the grid to the same shared helpers that
 * the list tests use, so both screens are held to one set of paging rules.
 */
package com.torrotec.testing.marioncsorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MashFragmentTest extends AppTest
{
	private MainActivity main;
	private RecyclerView grid;

	private void openGrid()
	{
		// The first argument is true here and false in the list tests. The cast further down shows
		// that the content fragment is then a MashFragment.
		main = launch(true, 1).get();
		grid = main.findViewById(R.id.mash);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
	}

	private String text(int position, int viewID)
	{
		return ((TextView) row(grid, position).findViewById(viewID)).getText().toString();
	}

	@Test
	public void gridShowsArticlesAndAdsAsCells()
	{
		chooseSchools("Washington Elementary");
		openGrid();
		// The 23 cells are 20 articles plus 3 ads, with an ad after every 5 articles at positions
		// 5, 11 and 17.
		assertEquals(23, grid.getAdapter().getItemCount());
		assertEquals("Washington: Food drive", text(0, R.id.me_title));
		assertTrue(text(0, R.id.me_age).startsWith("Washington - "));
		assertEquals("Sponsor", text(5, R.id.me_age));
		// an image shows once it has loaded
		ViewSwitcher cell = row(grid, 1).findViewById(R.id.me_switcher);
		// The image side of the switcher is child 0. The test waits for it together with a
		// gradient background on the same cell.
		waitFor(() -> cell.getDisplayedChild() == 0 && row(grid, 1).findViewById(R.id.me_gradient).getBackground() != null);

		row(grid, 0).performClick();
		// getNextStartedActivity removes the intent from Robolectric's queue, so the next call
		// returns the intent from the ad click.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(115, intent.getIntExtra("entryID", 0));
		row(grid, 5).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().startsWith("http://example.com/ads/"));
	}

	@Test
	public void pagingCountsArticlesNotAdsAndGoesOnAfterAFailedPage() throws Exception
	{
		// 22 articles: the first page shows 20 of them and 3 ads
		removeArticles(109, 112, 101);
		chooseSchools("Washington Elementary");
		openGrid();
		// The 26 rows are the 22 articles plus ads at positions 5, 11, 17 and 23.
		pageOnThroughAFailedPage(main, grid, 26);
	}

	@Test
	public void pagingGoesOnAfterTheEndARefreshAndAStoppedLoad() throws Exception
	{
		chooseSchools("Washington Elementary");
		openGrid();
		MashFragment mash = (MashFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		pageOnAfterTheEndARefreshAndAStop(main, grid, mash::stopNewsLoading);
	}

	@Test
	public void refreshShowsNewArticlesAndTellsThatTheNewsChanged() throws Exception
	{
		chooseSchools("Washington Elementary");
		openGrid();
		List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, new IntentFilter("BROADCAST_NEWS_CHANGED"));
		// This article has a later posting time than the seeded ones, so after a refresh it sorts
		// to position 0.
		server.data.getJSONArray("articles").put(new JSONObject().put("id", 199).put("feedID", 11).put("title", "Late news").put("posted", "2026-12-01 08:00:00").put("modified", "2026-12-01 08:00:00"));

		shadowOf(main).clickMenuItem(R.id.ab_refresh);
		waitFor(() -> text(0, R.id.me_title).equals("Late news"));
		// The wait ends only when the count is exactly one, so the refresh must send one
		// news-changed broadcast.
		waitFor(() -> received.size() == 1);
	}
}
