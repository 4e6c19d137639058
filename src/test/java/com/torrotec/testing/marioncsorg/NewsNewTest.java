/*
 * Tests the news list screen against the fake server: first-run routing to the setup wizard, rows
 * with ads, paging, empty-state messages, refresh and failed-fetch behaviour, row actions, and
 * counting of ad impressions. openNews or emptyText sets main, and the row readers depend on it.
 * started pops the next intent Robolectric recorded, so tests call it once to throw away an
 * earlier intent before they click. The article and positionOf helpers look up rows by the title
 * stored in the server data, which makes checks independent of row order.
 */
package com.torrotec.testing.marioncsorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

public class NewsNewTest extends AppTest
{
	private MainActivity main;
	private RecyclerView list;

	private void openNews(int mash)
	{
		main = launch(false, mash).get();
		list = main.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
	}

	private String text(int position, int viewID)
	{
		return ((TextView) row(list, position).findViewById(viewID)).getText().toString();
	}

	private JSONObject article(int id)
	{
		// This is a linear scan of the server's articles array. It returns null when no article
		// has the id.
		JSONArray articles = server.data.optJSONArray("articles");
		for (int i = 0; i < articles.length(); ++i)
		{
			if (articles.optJSONObject(i).optInt("id") == id)
			{
				return articles.optJSONObject(i);
			}
		}
		return null;
	}

	private int positionOf(int articleID)
	{
		// The loop has no upper bound and ends only on a matching title. The article must
		// therefore be in the server data, and its title must appear in the list.
		for (int i = 0; ; ++i)
		{
			if (text(i, R.id.stream_post_title).equals(article(articleID).optString("title")))
			{
				return i;
			}
		}
	}

	private Intent started()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theLauncherOpensTheWizardFirstAndShowsTheChoiceOnReturn()
	{
		ActivityController<MainActivity> launcher = launch(false, 1);
		// No schools are chosen yet, so launching the list starts the wizard instead.
		assertEquals(new ComponentName(launcher.get(), SetupWizard.class), started().getComponent());
		launcher.pause();
		// The launcher is paused while the wizard finishes and resumed afterwards, the way a
		// return to it would happen. It then has to show the 23 rows for the school just chosen.
		chooseSchools("Washington Elementary").findViewById(R.id.close).performClick();
		launcher.resume();
		list = launcher.get().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 23);

		// Now that schools are saved, a second launch must start no other activity.
		launch(false, 1);
		assertNull(started());
	}

	@Test
	public void showsTheChosenSchoolsArticlesWithAdsAndPagesOnAtTheEnd()
	{
		chooseSchools("Washington Elementary");
		openNews(1);
		// 20 articles, newest first, and an ad after every 5 rows
		assertEquals(23, list.getAdapter().getItemCount());
		assertEquals("Washington: Food drive", text(0, R.id.stream_post_title));
		assertEquals("Washington Elementary", text(0, R.id.card_title));
		assertEquals("@Washington", text(0, R.id.card_subtitle));
		assertEquals("7 Apr 2026", text(0, R.id.tv_timestamp));
		assertEquals("View on Web", text(0, R.id.tv_view_on));
		// Only the first row carries the "@" subtitle. The second row's subtitle is empty.
		assertEquals("", text(1, R.id.card_subtitle));
		for (int ad : new int[] {5, 11, 17})
		{
			assertEquals("Sponsor", text(ad, R.id.card_subtitle));
		}

		// binding the last row fetches the last 5 articles, and the ads go on after every 5 rows
		row(list, 22);
		// 29 rows are 25 articles plus ads at 5, 11, 17 and 23, which is every i where i % 6 == 5.
		waitFor(() -> list.getAdapter().getItemCount() == 29);
		Set<String> titles = new HashSet<>();
		for (int i = 0; i < 29; ++i)
		{
			titles.add(text(i, R.id.stream_post_title));
			assertEquals(i % 6 == 5, text(i, R.id.card_subtitle).equals("Sponsor"));
		}
		// 25 article titles plus only 2 distinct ad titles, so the 4 ad rows repeat ads.
		assertEquals(25 + 2, titles.size());
	}

	@Test
	public void aScreenClosedBeforeItsAdsArriveIsLeftAlone()
	{
		// The activity is destroyed before any background work finishes. settle then runs whatever
		// is still pending, and the test passes as long as nothing throws.
		Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop().destroy();
		settle();
	}

	@Test
	public void pagingCountsArticlesNotAdsAndGoesOnAfterAFailedPage() throws Exception
	{
		// 22 articles: the first page shows 20 of them and 3 ads
		removeArticles(109, 112, 101);
		chooseSchools("Washington Elementary");
		openNews(1);
		pageOnThroughAFailedPage(main, list, 26);
	}

	@Test
	public void pagingGoesOnAfterTheEndARefreshAndAStoppedLoad() throws Exception
	{
		chooseSchools("Washington Elementary");
		openNews(1);
		NewsNew news = (NewsNew) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		pageOnAfterTheEndARefreshAndAStop(main, list, news::stopNewsLoading);
	}

	@Test
	public void anArticleWhoseFeedIsGoneStillOpens() throws Exception
	{
		chooseSchools("Washington Elementary");
		// The article stays in the database while its feed is removed. Both the image and the row
		// click must still open something.
		Data.getInstance().getFeeds().deleteById(11);
		openNews(1);
		// This throws away any intent left from the launch, so the next call returns the one from
		// the image click.
		started();
		row(list, positionOf(104)).findViewById(R.id.stream_post_image).performClick();
		assertTrue(started().getDataString().endsWith("/images/news.png"));
		row(list, 0).performClick();
		assertEquals(115, started().getIntExtra("entryID", 0));
	}

	private String emptyText(int mash)
	{
		main = launch(false, mash).get();
		TextView empty = main.findViewById(android.R.id.empty);
		waitFor(() -> empty.isShown() && empty.getText().length() > 0);
		return empty.getText().toString();
	}

	@Test
	public void emptyMessagesSayWhyThereIsNothing() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		String tryLater = "\n\n" + app.getString(R.string.please_try_again_later);
		// Mash 1 with no schools chosen explains that no source is selected.
		assertEquals(app.getString(R.string.no_sources) + "\n\n" + app.getString(R.string.select_at_least_one_source), emptyText(1));
		// Mash 3 gives the "try later" message both before and after a school is chosen.
		assertEquals(app.getString(R.string.no_articles_at_this_time) + tryLater, emptyText(3));

		chooseSchools("Washington Elementary");
		assertEquals(app.getString(R.string.no_articles_at_this_time) + tryLater, emptyText(3));
		server.data.put("articles", new JSONArray());
		// An empty article list from the server gives the message for the selected sources,
		// formatted with "30 days".
		assertEquals(app.getString(R.string.no_articles_from_selected_sources, "30 days"), emptyText(1));

		// The network goes off last, so every earlier launch could still reach the fake server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.no_network) + tryLater, emptyText(1));
	}

	@Test
	public void refreshFetchesTheIDsAgainAndUpdatesChangedArticles() throws Exception
	{
		chooseSchools("Washington Elementary");
		openNews(1);
		article(115).put("title", "Food drive moved").put("modified", "2026-12-01 10:00:00");
		// The server now holds 24 articles, with 115 retitled and 104 gone.
		removeArticles(104);

		// until a refresh, a stored article is not asked for again
		openNews(1);
		assertEquals("Washington: Food drive", text(0, R.id.stream_post_title));

		shadowOf(main).clickMenuItem(R.id.ab_refresh);
		waitFor(() -> text(0, R.id.stream_post_title).equals("Food drive moved"));
		// 24 articles still fill a 20-article first page, which gives the same 23 rows.
		assertEquals(23, list.getAdapter().getItemCount());
		// entries no longer listed are deleted
		assertNull(Data.getInstance().getArticles().queryForId(104));
	}

	@Test
	public void aFailedFetchShowsWhatTheDatabaseHolds()
	{
		chooseSchools("Washington Elementary");
		openNews(1);
		RecyclerView.Adapter<?> before = list.getAdapter();
		// The base URL now points to port 1 on the local host, so the refresh cannot reach the
		// test server.
		SettingsManager.setString(Setting.fromKey("base_url"), "http://127.0.0.1:1/");

		shadowOf(main).clickMenuItem(R.id.ab_refresh);
		// The wait is for a new adapter instance, which shows that the list was rebuilt after the
		// failed fetch and was not just left as it was.
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
		assertEquals(23, list.getAdapter().getItemCount());
		assertEquals("Washington: Food drive", text(0, R.id.stream_post_title));
	}

	@Test
	public void rowActionsOpenTheArticleTheAdTheMediaTheLinkAndShare()
	{
		chooseSchools("Washington Elementary");
		// Mash 0 is used here so the test can check that the article intent carries mashID 0
		// rather than the -1 default.
		openNews(0);
		started();

		row(list, positionOf(126)).performClick();
		Intent intent = started();
		assertEquals(new ComponentName(main, ArticleViewPager.class), intent.getComponent());
		assertEquals(126, intent.getIntExtra("entryID", 0));
		assertEquals(0, intent.getIntExtra("mashID", -1));

		row(list, 5).performClick();
		assertTrue(started().getDataString().startsWith("http://example.com/ads/"));

		row(list, positionOf(110)).findViewById(R.id.stream_post_image).performClick();
		intent = started();
		assertEquals("image/*", intent.getType());
		assertTrue(intent.getDataString().endsWith("/images/news.png"));
		row(list, positionOf(103)).findViewById(R.id.stream_post_image).performClick();
		assertEquals("http://example.com/video.mp4", started().getDataString());
		row(list, positionOf(126)).findViewById(R.id.stream_post_image).performClick();
		assertEquals("vnd.youtube:abc126XYZ", started().getDataString());

		row(list, positionOf(115)).findViewById(R.id.tv_view_on).performClick();
		assertEquals("http://example.com/articles/115", started().getDataString());
		row(list, positionOf(115)).findViewById(R.id.social_share_button).performClick();
		// The share click starts a chooser. The actual share intent travels inside it as
		// EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title, a blank line, and then the article URL.
		assertEquals("Washington: Food drive\n\nhttp://example.com/articles/115", share.getStringExtra(Intent.EXTRA_TEXT));

		// with no YouTube app, its web page opens
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// With checkActivities on, Robolectric refuses intents that no registered activity
		// resolves. The vnd.youtube intent then fails, while the http browser registered below
		// resolves.
		app.checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
		row(list, positionOf(126)).findViewById(R.id.stream_post_image).performClick();
		assertEquals("http://www.youtube.com/watch?v=abc126XYZ", started().getDataString());
	}

	@Test
	public void articleViewPagerOpensAtTheTappedArticle()
	{
		chooseSchools("Washington Elementary");
		openNews(1);
		String title = text(2, R.id.stream_post_title);
		row(list, 2).performClick();

		ArticleViewPager viewer = Robolectric.buildActivity(ArticleViewPager.class, started()).setup().get();
		settle();
		assertEquals(main.getTitle(), viewer.getTitle());
		assertTrue(shownTexts(viewer.getWindow().getDecorView()).contains(title));
		// There are 20 pages for the 20 articles on the first page; the 3 ad rows get no page.
		assertEquals(20, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.article_pager)).getAdapter().getCount());
	}

	@Test
	public void eachAdIsCountedOnceAScreen()
	{
		chooseSchools("Washington Elementary");
		for (int screen = 1; screen <= 2; ++screen)
		{
			openNews(1);
			for (int pass = 0; pass < 2; ++pass)
			{
				// Every row, ads included, is bound twice per screen, from the last row to the
				// first.
				for (int i = 22; i >= 0; --i)
				{
					row(list, i);
				}
			}
			final int expected = screen;
			// Each of the two ads must have one impression per screen opened so far: 1 after the
			// first screen, 2 after the second.
			waitFor(() -> server.eventCount(1, "IMPRESSION") == expected && server.eventCount(2, "IMPRESSION") == expected);
			// settle and the repeated asserts catch any extra impression that arrives late.
			settle();
			assertEquals(screen, server.eventCount(1, "IMPRESSION"));
			assertEquals(screen, server.eventCount(2, "IMPRESSION"));
		}
	}
}
