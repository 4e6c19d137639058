package com.torrotec.testing.marioncsorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

/** Starts the school-server stand-in for each test and points the app's base URL setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected SchoolServer server;

	@Before
	public void startServer()
	{
		server = SchoolServer.start(0);
		SettingsManager.setString(Setting.fromKey("base_url"), "http://127.0.0.1:" + server.port() + "/");
		// Robolectric creates no manifest providers; Android would create this one
		Robolectric.setupContentProvider(PicassoProvider.class);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs the main looper and its clock while background work lands, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.nanoTime() + 15_000_000_000L;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	protected static void settle()
	{
		long end = System.nanoTime() + 1_500_000_000L;
		waitFor(() -> System.nanoTime() > end);
	}

	/** The texts a user sees under the view, top to bottom. */
	protected static List<String> shownTexts(View view)
	{
		List<String> texts = new ArrayList<>();
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
		{
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Scrolls the row in on each turn, as a late image above it can push it back out of view. */
	protected static View row(RecyclerView list, int position)
	{
		waitFor(() ->
		{
			list.scrollToPosition(position);
			return list.findViewHolderForAdapterPosition(position) != null;
		});
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Scrolls up through the list and back down to the row, so the row is bound anew. */
	protected static void scrollAwayAndBack(RecyclerView list, int position)
	{
		for (int i = position; i >= 0; --i)
		{
			row(list, i);
		}
		row(list, position);
	}

	protected void removeArticles(Integer... ids) throws JSONException
	{
		JSONArray articles = server.data.getJSONArray("articles");
		for (int i = articles.length() - 1; i >= 0; --i)
		{
			if (Arrays.asList(ids).contains(articles.getJSONObject(i).getInt("id")))
			{
				articles.remove(i);
			}
		}
	}

	/** The last row asks for the next page while the server is down, then again once it is back. */
	protected void pageOnThroughAFailedPage(MainActivity main, RecyclerView list, int rows)
	{
		View bar = main.findViewById(R.id.loading_bar);
		int last = list.getAdapter().getItemCount() - 1;
		SettingsManager.setString(Setting.fromKey("base_url"), "http://127.0.0.1:1/");
		row(list, last);
		waitFor(() -> bar.getVisibility() == View.GONE);
		SettingsManager.setString(Setting.fromKey("base_url"), "http://127.0.0.1:" + server.port() + "/");
		scrollAwayAndBack(list, last);
		waitFor(() -> list.getAdapter().getItemCount() == rows);
	}

	/**
	 * Washington's news: its second page is gone from the server when the list reaches it, and
	 * back for a refresh, after which the last row pages on, even after a load that was stopped.
	 */
	protected void pageOnAfterTheEndARefreshAndAStop(MainActivity main, RecyclerView list, Runnable stopLoading) throws JSONException
	{
		View bar = main.findViewById(R.id.loading_bar);
		JSONArray articles = new JSONArray(server.data.getJSONArray("articles").toString());
		removeArticles(120, 109, 123, 112, 101);
		row(list, 22);
		waitFor(() -> bar.getVisibility() == View.GONE);
		assertEquals(23, list.getAdapter().getItemCount());

		server.data.put("articles", articles);
		RecyclerView.Adapter<?> before = list.getAdapter();
		shadowOf(main).clickMenuItem(R.id.ab_refresh);
		// the new list is shown from its top
		list.scrollToPosition(0);
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != before && bar.getVisibility() == View.GONE);
		assertEquals(23, list.getAdapter().getItemCount());
		// the server answers nothing while the test holds it, so the load is stopped while it runs
		synchronized (server)
		{
			row(list, 22);
			stopLoading.run();
		}
		waitFor(() -> bar.getVisibility() == View.GONE);
		scrollAwayAndBack(list, 22);
		waitFor(() -> list.getAdapter().getItemCount() == 29);
	}

	/** Goes through the setup wizard's list as a user would, choosing the named schools. */
	protected SetupWizard chooseSchools(String... names)
	{
		SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
		waitFor(() -> wizard.findViewById(R.id.pager).isShown());
		wizard.segueToList(null);
		RecyclerView list = wizard.findViewById(R.id.setup_list);
		waitFor(() -> list.getAdapter().getItemCount() > 0);
		for (String name : names)
		{
			for (int i = 0; i < list.getAdapter().getItemCount(); ++i)
			{
				if (((TextView) row(list, i)).getText().toString().equals(name))
				{
					row(list, i).performClick();
				}
			}
		}
		wizard.findViewById(R.id.next).performClick();
		waitFor(() -> wizard.getCurrentPage() == SetupWizard.FINISH_FRAGMENT_PAGE_INDEX);
		return wizard;
	}

	protected static ActivityController<MainActivity> launch(boolean grid, int mash)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("grid", grid).putExtra("mash", mash);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}
}
