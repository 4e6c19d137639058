/*
 * Shows one mash, a grid of articles with ads mixed in, and pages through the mash's article IDs
 * 20 at a time. After the ad request ends, with success or error, loadFeedIDs picks one of three
 * paths: a message when no source is selected, a FetchArticleIDs run when the stored ID list is
 * stale and the network is on, or loadFeedEntries on the stored list. FetchArticleIDs saves the
 * new list and then calls loadFeedEntries, which starts FetchArticles. FetchArticles downloads
 * missing or changed entries into the database and hands one page to MashAdapter, whose binding of
 * the last row starts the next page. The two task fields, articleIDs, loading and keepLoading are
 * shared by all of these, and each task start cancels the task it replaces.
 */
package com.torrotec.testing.marioncsorg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.DateUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLBitmapCache;
import net.parentlink.common.PLBitmapLoader;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.widget.GridRecyclerView;
import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;
import net.parentlink.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class MashFragment extends Fragment {
	private GridRecyclerView gridView;
	private ViewSwitcher viewSwitcher;
	private ViewGroup bottomLoadingBar;
	private TextView messageView;
	/**
	 * Ordered article IDs of this mash, read back from the setting mashName + "_entries"; each
	 * page is a slice of it. FetchArticleIDs only writes the setting, so this list changes when
	 * loadFeedEntries runs.
	 */
	private List<Integer> articleIDs = new ArrayList<>();
	private MashAdapter articleAdapter;
	/**
	 * Set in onCreate: half the screen width passed through toDP, and height at three quarters of
	 * that; for example a width of 180 gives a height of 135.
	 */
	private int itemWidth, itemHeight;
	/**
	 * Turned off when a page comes back empty, which stops paging. It is turned back on only when
	 * a new ID fetch starts.
	 */
	private boolean keepLoading = true;
	private int mashID;
	private String mashName;
	private String maxAge;
	private MenuItem refresh;
	/**
	 * True from startLoading to stopLoading; while set, binding the last row starts no page.
	 */
	private boolean loading = false;
	private Set<String> imageLoadingSet = new HashSet<>();
	/**
	 * A null list or a frequency of 0 leaves the grid without ads.
	 */
	private List<Advertisement> ads;
	private int adFrequency;

	/**
	 * Each start cancels the older task held here. onCancelled compares against these fields to
	 * know whether the task is still the current one.
	 */
	private FetchArticleIDs loadArticleIDs;
	private FetchArticles loadArticles;

	/**
	 * Each constructor sets just one field, so every item is an article or an ad.
	 */
	private class Item {
		public Article article;
		public Advertisement ad;
		public Item(Article article) {
			this.article = article;
		}

		public Item(Advertisement ad) {
			this.ad = ad;
		}
	}

	/**
	 * Reads the saved ID list. The adapter is kept, so FetchArticles carries on from the number of
	 * articles already shown.
	 */
	public void loadFeedEntries() {
		articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));
		if (articleIDs.isEmpty()) {
			stopLoading();
			// Child 0 is the one used for messages, child 1 for the grid.
			viewSwitcher.setDisplayedChild(0);
			if (PLUtil.isNetworkOn()) {
				// maxAge comes from the last ID response read by this fragment.
				if (mashID == 3)
					messageView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				else
					messageView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
			} else {
				messageView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
			}
		} else {
			viewSwitcher.setDisplayedChild(1);
			if (loadArticles != null) {
				loadArticles.cancel(true);
			}
			loadArticles = new FetchArticles();
			PLUtil.executeSerialAsyncTask(loadArticles);
		}
	}

	/**
	 * Cancels both tasks first, so at most one chain of loading runs.
	 */
	public void loadFeedIDs() {
		if (viewSwitcher == null) return; // the fragment may not have a root view yet
		if (loadArticles != null) {
			loadArticles.cancel(true);
		}

		if (loadArticleIDs != null) {
			loadArticleIDs.cancel(true);
		}

		// Sources are read from the setting mashName + "_selected".
		if (SettingsManager.getIntegerSet(Setting.fromKey(mashName + "_selected")).isEmpty()) {
			viewSwitcher.setDisplayedChild(0);
			if (mashID == 3)
				messageView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
			else
				messageView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
		} else if (PLUtil.isResourceStale(net.parentlink.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn()) {
			// Dropping the adapter makes the next FetchArticles start at offset 0 against the new
			// ID list, which pages on even if the old one had reached its end.
			keepLoading = true;
			if(articleAdapter != null) {
				gridView.setAdapter(null);
				gridView.postInvalidate();
				articleAdapter = null;
			}
			viewSwitcher.setDisplayedChild(1);
			// Its onPostExecute calls loadFeedEntries, so the articles follow the fresh IDs.
			loadArticleIDs = new FetchArticleIDs();
			PLUtil.executeSerialAsyncTask(loadArticleIDs);
		} else {
			loadFeedEntries();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs arguments to be set. Without a "mash" key, nextInt(3) picks 0, 1 or 2.
		mashID = getArguments().getInt("mash", new Random().nextInt(3));
		mashName = PLUtil.MashName(mashID);

		// The width is halved as an int before toDP; for example 1081 pixels gives 540.
		itemWidth = (int) PLUtil.toDP(PLUtil.getScreenSize().x / 2);
		itemHeight = (int) (itemWidth * .75);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is added unless the "refresh" argument is false. updateRefreshMenuItem makes it
		// show loading that is already under way.
		boolean showRefresh = getArguments().getBoolean("refresh", true);

		if (showRefresh) {
			refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE,
							   R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateRefreshMenuItem();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);
		if (viewSwitcher != null) {
			viewSwitcher.setDisplayedChild(0);

			bottomLoadingBar = viewSwitcher.findViewById(R.id.loading_bar);
			bottomLoadingBar.setVisibility(View.VISIBLE);

			gridView = viewSwitcher.findViewById(R.id.mash);
			gridView.setOnItemSelectedListener(new OnArticleSelectedListener());

			messageView = viewSwitcher.findViewById(android.R.id.text1);

			Api.clearAdImpressions();

			// Both callbacks call loadFeedIDs, so articles are fetched only once ads and
			// adFrequency are settled, and the first page gets its ads.
			Advertisement.loadAdvertisementsFromServer(new net.parentlink.common.PLUtil.Callback<List<Advertisement>>() {
				@Override
				public void onError(Exception e) {
					PLLog.error(getActivity(), "Error fetching ads", e);

					ads = null;
					adFrequency = 0;
					loadFeedIDs();
				}

				@Override
				public void onSuccess(List<Advertisement> result) {
					ads = result;
					adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);

					// insertAds cycles through the ads in this shuffled order.
					Collections.shuffle(ads);

					loadFeedIDs();
				}
			}, Advertisement.Location.NEWS, "news");
		}

		return viewSwitcher;
	}

	public View getFragmentView() {
		return viewSwitcher;
	}

	@Override
	public void onDestroy() {
		// The tag matches the "news" tag passed when the ads were requested.
		Advertisement.cancelLoadAdvertisementsCallback("news");

		if (loadArticleIDs != null) {
			loadArticleIDs.cancel(true);
		}
		if (loadArticles != null) {
			loadArticles.cancel(true);
		}
		// A NullPointerException from super.onDestroy is printed, not passed on.
		try {
			super.onDestroy();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ab_refresh:
				// Clears the update times of the ID list and of the refresh pass over existing
				// entries before loadFeedIDs checks staleness again.
				PLUtil.clearUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
				PLUtil.clearUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
				loadFeedIDs();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		String analyticsName;
		// Mash 0, which the random default can pick, sends an empty view name.
		switch (mashID) {
			case 1:
				analyticsName = "Mash - News";
				break;
			case 2:
				analyticsName = "Mash - Sports";
				break;
			case 3:
				analyticsName = "Mash - Superintendent";
				break;
			default:
				analyticsName = "";
		}
		PLUtil.analyticsSendView(analyticsName);
	}

	/**
	 * Lets a host supply the refresh item; its state is set at once to match loading.
	 */
	public void setRefreshMenuItem(MenuItem item) {
		refresh = item;
		updateRefreshMenuItem();
	}

	private class OnArticleSelectedListener implements OnRecyclerViewItemSelectedListener {
		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long deprecated) {
			// User has tapped on a feedEntry in the mash, open the article view pager
			Item item = articleAdapter.getItem(position);
			if (item.article != null) {
				Intent intent = new Intent(getActivity(), ArticleViewPager.class);
				intent.putExtra("entryID", item.article.getId());
				intent.putExtra("mashID", mashID);
				intent.putExtra("title", getActivity().getTitle().toString());
				getActivity().startActivity(intent);
			} else if (item.ad != null) {
				Intent intent = Advertisement.viewDetailIntent(getActivity(), item.ad);
				getActivity().startActivity(intent);
			}
		}
	}

	// Loads the mash items as needed and maintains the adapter
	private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {
		@Override
		protected List<Article> doInBackground(Void... params) {
			// Counts articles only, leaving ads out, so it indexes articleIDs. For example, 40
			// articles and 3 ads give offset 40 and a slice from 40 to 60.
			final int offset = articleAdapter == null ? 0
					: articleAdapter.getFeedEntryCount();

			// Only the first page can do the refresh pass, and then nextEntries is the whole ID
			// list, so every stored entry is checked.
			final boolean refreshExisting = offset == 0
					&& PLUtil.isResourceStale(net.parentlink.common.PLUtil.Resource.FEED_ENTRIES,
											  "refreshExisting");
			final int increment;
			// Trims the last page: 45 IDs at offset 40 give an increment of 5; an offset equal to
			// the size gives 0.
			if ((offset + 20) > articleIDs.size())
				increment = articleIDs.size() - offset;
			else
				increment = 20;
			List<Integer> nextEntries = PLUtil.newArrayList(
					refreshExisting ? articleIDs
					: articleIDs.subList(offset, offset + increment));

			// Holds feed lookups for the rest of this task, so each feed ID is queried once when a
			// row is found.
			final SparseArray<Feed> cachedFeeds = new SparseArray<>();
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>() {
				@Override
				public List<Article> databaseTransaction(Data data) throws SQLException {
					Dao<Article, Integer> articleDao = data.getArticles();
					JSONArray entries;
					Map<String, String> modified = new HashMap<>();
					boolean failed = false;
					// One query fetches every stored entry for the requested IDs, then the rows
					// are indexed by ID.
					List<Article> entryList = articleDao.queryBuilder().where().in("_id", nextEntries).query();
					SparseArray<Article> sparseEntryList = new SparseArray<>(entryList.size());
					for (Article entry : entryList) sparseEntryList.put(entry.getId(), entry);

					Article entry;
					int entryId;
					// Stored entries are sent only in a refresh pass, with their modified time.
					// Missing ones are sent with "0", and only at positions below increment. In a
					// refresh pass those are the first page's IDs; otherwise every missing ID of
					// the slice is sent.
					for (int i = 0; i < nextEntries.size(); i++) {
						entryId = nextEntries.get(i);
						entry = sparseEntryList.get(entryId);
						String modifiedDate = entry == null ? "0"
								: DateUtil.formatDateTime(entry.getModified(),
														  "yyyy-MM-dd HH:mm:ss");
						if ((entry != null && refreshExisting)
								|| (entry == null && i < increment))
							modified.put(String.valueOf(entryId), modifiedDate);
					}

					// With nothing to send, no request is made and only stored rows are returned.
					if (!modified.isEmpty()) {
						try {
							// Blocks this background thread until the response arrives.
							entries = Api.FeedEntriesGet(modified,
														 new VolleyFuture<JSONArray>()).get();

							Feed feed;
							for (int i = 0; i < entries.length(); i++) {
								// Checked for each entry, so a cancel stops the loop and no page
								// is delivered.
								if (FetchArticles.this.isCancelled()) {
									return null;
								}
								JSONObject e = entries.optJSONObject(i);
								int feedID = e.optInt("feedID");
								feed = cachedFeeds.get(feedID);
								if (feed == null) {
									feed = data.getFeeds().queryForId(feedID);
									cachedFeeds.put(feedID, feed);
								}
								articleDao.createOrUpdate(Article.fromJSON(e, feed));
							}
						} catch (InterruptedException | ExecutionException e) {
							failed = true;
						}
					}

					// The refresh time is saved even when the download failed.
					if (refreshExisting) {
						PLUtil.setUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRIES,
											  "refreshExisting");
					}
					// Only this page's rows are returned, newest first by postedDate. Their order
					// within the page does not follow articleIDs. A failed download with none of
					// the page stored gives no page, since an empty one would end the paging.
					List<Article> results = articleDao.queryBuilder()
							.orderBy("postedDate", false)
							.where().in("_id", articleIDs.subList(offset, offset + increment))
							.query();
					return (failed && results.isEmpty()) ? null : results;
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Marks loading so binding the last row can't start a second page at once.
			startLoading();
		}

		// A cancelled task skips onPostExecute. The bar goes unless the other task still loads.
		@Override
		protected void onCancelled() {
			if (loadArticles == this && (loadArticleIDs == null || loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED)) {
				stopLoading();
			}
		}

		@Override
		protected void onPostExecute(List<Article> results) {
			// A null result leaves the adapter and keepLoading as they are, so a later bind of the
			// last row can try again.
			stopLoading();
			if (results == null) return;
			// The first page creates the adapter; later pages append to it and get ads placed
			// again.
			if (articleAdapter == null) {
				articleAdapter = new MashAdapter(results);
				gridView.setAdapter(articleAdapter);
			} else {
				articleAdapter.addAll(results);
				articleAdapter.notifyDataSetChanged();
			}

			// An empty page ends paging until loadFeedIDs fetches IDs again.
			if (results.size() == 0) {
				keepLoading = false;
			}
		}
	}

	private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag> {
		private List<Item> items = new ArrayList<>();
		/**
		 * One bitmap cache per adapter, dropped with the adapter when IDs are fetched again.
		 */
		private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

		public MashAdapter(List<Article> entryList) {
			addAll(entryList);
		}

		/**
		 * Articles are appended in the order given, and ads are placed again over the whole list.
		 */
		public void addAll(Collection<Article> results) {
			for (Article result : results) {
				items.add(new Item(result));
			}
			insertAds();
		}

		/**
		 * Scans every item, and is called for each last-row bind and for each page's offset.
		 */
		public int getFeedEntryCount() {
			int count = 0;
			for (Item item : items) {
				if (item.article != null) {
					count++;
				}
			}
			return count;
		}

		public Item getItem(int position) { return items.get(position); }

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * index starts at the count of ads already placed, so positions carry on rather than start
		 * over. Each insertion grows the list, and the loop stops at the first position past its
		 * end. The ad list is cycled: with 3 ads, index 4 picks the second ad.
		 */
		private void insertAds() {
			if (adFrequency == 0 || !PLUtil.validateCollection(ads)) return;
			int index = 0;

			// need to make sure we factor in existing ads in the position we are inserting
			for (Item item : items) {
				if (item.ad != null) {
					index++;
				}
			}

			while (true) {
				int pos = PLUtil.generateAdvertisementIndex(index, adFrequency, Advertisement.Location.NEWS);
				if (pos < items.size()) {
					items.add(pos, new Item(ads.get(index++ % ads.size())));
				} else {
					break;
				}
			}
		}

		@Override
		public void onBindViewHolder(final Tag holder, int position) {
			// Binding the last row while idle starts the next page, while fewer articles (ads
			// left out) are shown than there are IDs.
			if (position == items.size() - 1 && !loading && keepLoading &&
					(articleAdapter == null || getFeedEntryCount() < articleIDs.size())) {
				// Load more feedEntries if user is at bottom of mash
				if (loadArticles != null) {
					// The stale task is cancelled before its replacement is stored.
					loadArticles.cancel(true);
				}
				loadArticles = new FetchArticles();
				PLUtil.executeSerialAsyncTask(loadArticles);
			}
			String title = "";
			String imgURL = null;
			String thumbnailURL = null;
			String age = "";
			String feedType = "RSS";

			Item item = items.get(position);
			if (item.article != null) {
				// Newlines in titles become spaces.
				title = item.article.getTitle().replaceAll("\n", " ");
				imgURL = item.article.getImageURL();
				thumbnailURL = item.article.getThumbnailURL();
				// Any exception while building organization name and age falls back to the age
				// alone.
				try {
					age = item.article.getFeed().getOrganization().getShortName() + " - " + PLUtil.calculateAge(item.article.getPosted());
				} catch (Exception e) {
					age = PLUtil.calculateAge(item.article.getPosted());
				}
				// Without a feed the type stays "RSS" and the gap is logged.
				try {
					feedType = item.article.getFeed().getType();
				} catch (NullPointerException npe) {
					PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
				}
			} else if (item.ad != null) {
				// An impression is sent on every bind of an ad row, including rebinds after
				// scrolling.
				Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());
				title = item.ad.getTitle();
				imgURL = item.ad.getImageUrl();
				thumbnailURL = item.ad.getThumbnailImageUrl();
				age = getString(R.string.Sponsor);
				feedType = "AD";
			}

			holder.title.setText(title);
			holder.age.setText(age);
			int icon;
			// "AD" and unknown types get no icon, which hides the type view.
			switch (feedType) {
				case "FACEBOOK":
					icon = R.drawable.ic_facebook_small;
					break;
				case "TWITTER":
					icon = R.drawable.ic_twitter_small;
					break;
				case "RSS":
					icon = R.drawable.ic_rss_small;
					break;
				case "YOUTUBE":
					icon = R.drawable.ic_youtube_small;
					break;
				case "SCHOOLWIRES":
					icon = R.drawable.ic_website_small;
					break;
				default:
					icon = 0;
			}
			if (icon != 0) {
				holder.type.setImageResource(icon);
				holder.type.setVisibility(View.VISIBLE);
			} else {
				holder.type.setVisibility(View.GONE);
			}

			// Holders are reused, so the gradient is cleared on every bind and put back only when
			// this row's bitmap arrives.
			holder.gradient.setBackgroundResource(0);

			// The color depends on the article ID; ads use index 0.
			holder.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex(item.article == null ? 0 : item.article.getId())));

			// Whether there is an image depends on the full image URL alone, but the thumbnail is
			// loaded when it is valid. A row with only a thumbnail shows no image.
			final boolean hasImg = PLUtil.validateString(imgURL);
			imgURL = PLUtil.validateString(thumbnailURL) ? thumbnailURL : imgURL;

			if (hasImg) {
				holder.switcher.setDisplayedChild(1);

				// The callback changes the row only when the loaded URL is the one requested in
				// this bind. The host activity must be a PLActivity for the cast below.
				final String targetUrl = imgURL;
				PLBitmapLoader.getLoader(imgURL, itemWidth, itemHeight)
					.intoImageView(holder.image)
					.withCache(cache)
					.withActivity((PLActivity) getActivity())
					.load(new net.parentlink.common.PLUtil.BitmapLoadedCallback() {
					@Override
					public void bitmapLoaded(String url, Bitmap bitmap) {
						if (url.equals(targetUrl)) {
							holder.gradient.setBackgroundResource(R.drawable.mash_entry_title_background);
							holder.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
							// Child 0 is shown once the bitmap is in; until then child 1 stays
							// shown.
							holder.switcher.setDisplayedChild(0);
						}
					}
				});
			} else {
				holder.image.setImageResource(android.R.color.transparent);
				holder.switcher.setDisplayedChild(0);
			}
		}

		@Override
		public MashAdapter.Tag onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mash_entry, parent, false);
			return new Tag(v);
		}

		/**
		 * Looks up the row's views once, for reuse on every bind.
		 */
		class Tag extends RecyclerView.ViewHolder {
			ViewSwitcher switcher;
			ImageView image, type;
			TextView title;
			TextView age;
			View gradient;

			public Tag(View root) {
				super(root);

				switcher = root.findViewById(R.id.me_switcher);
				image = root.findViewById(R.id.background);
				type = root.findViewById(R.id.me_type);
				title = root.findViewById(R.id.me_title);
				age = root.findViewById(R.id.me_age);
				gradient = root.findViewById(R.id.me_gradient);
			}
		}
	}

	// Loads the mash feedEntry IDs from the server and removes cached feedEntries that aren't needed
	private class FetchArticleIDs extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Blocks this background thread until the response arrives.
				JSONObject json = Api.FeedEntryIDsGet(mashID,
													  new VolleyFuture<JSONObject>()).get();
				JSONArray entryIDsJSONArray = json.optJSONArray("feedEntryIDs");
				maxAge = json.optString("maxAge");
				List<Integer> newIDs = new ArrayList<>();
				// With no ID array, the stored list, its update time and the database are left
				// unchanged.
				if (entryIDsJSONArray != null) {
					for (int i = 0; i < entryIDsJSONArray.length(); i++) {
						newIDs.add(entryIDsJSONArray.optInt(i));
					}
					SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), newIDs);

					PLUtil.setUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRY_IDS,
										  mashName);

					// Deletes stored entries of this mash's feeds that are not in the new list;
					// for a list of 5 and 8, every other entry of those feeds is removed.
					DatabaseUtil.executeRawQuery(String.format("DELETE FROM FeedEntry WHERE _id IN " +
																		 "(SELECT " +
														"FeedEntry._id " +
														"FROM FeedEntry " +
														"JOIN Feed ON FeedEntry.feedID = Feed._id " +
														"AND Feed.mashID = %1$s " +
														"WHERE FeedEntry._id NOT IN (%2$s))",
																 mashID, PLUtil.join(newIDs)));
				}
				// articleIDs still holds the old list here, so the broadcast goes out only when
				// the news mash's list really changed from a non-empty one.
				if (mashID == 1
						&& newIDs.size() != 0
						&& articleIDs.size() != 0
						&& !newIDs.equals(articleIDs)) {
					PLUtil.sendBroadcast(new Intent("BROADCAST_NEWS_CHANGED"));
				}

			} catch (InterruptedException | ExecutionException e) {
			}
			// A failed request is dropped, and onPostExecute still shows the stored list.
			return null;
		}

		@Override
		protected void onPreExecute() {
			startLoading();
		}

		@Override
		protected void onCancelled() {
			// Hides the bar only if this task is still the current one and no article task is
			// still loading.
			if (loadArticleIDs == this && (loadArticles == null || loadArticles.getStatus() == AsyncTask.Status.FINISHED)) {
				stopLoading();
			}
		}

		@Override
		protected void onPostExecute(Void results) {
			// Reads the list just saved, or the old one if the request failed.
			loadFeedEntries();
		}
	}

	private void startLoading() {
		// Repeated calls do nothing, so the menu is updated once per loading run.
		if (loading) return;
		loading = true;
		bottomLoadingBar.setVisibility(View.VISIBLE);
		updateRefreshMenuItem();
	}

	private void stopLoading() {
		loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		updateRefreshMenuItem();
	}

	/**
	 * While loading, the refresh item shows the progress layout in place of its icon.
	 */
	private void updateRefreshMenuItem() {
		if (refresh == null) {
			return;
		}
		if (loading) {
			refresh.setActionView(R.layout.abs_refresh);
		} else {
			refresh.setActionView(null);
		}
	}

	/**
	 * True while either task exists and has not finished.
	 */
	public boolean isArticleLoading() {
		return !((loadArticles == null || loadArticles.getStatus() == AsyncTask.Status.FINISHED)
				 && (loadArticleIDs == null || loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED));
	}

	/**
	 * cancel(false) doesn't interrupt the thread; FetchArticles still stops at its next check of
	 * isCancelled, and onCancelled runs in place of onPostExecute.
	 */
	public void stopNewsLoading() {
		if (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED) {
			loadArticles.cancel(false);
		}
		if (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED) {
			loadArticleIDs.cancel(false);
		}
	}
}
