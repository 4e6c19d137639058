/*
 * Shows a paged news stream for one mash as a RecyclerView of article cards with sponsor ads mixed
 * in. onCreateView loads the ads first, and both outcomes go on to loadFeedIDs. That either shows
 * the empty view, refetches the ID list with FetchArticleIDs, or starts FetchArticles through
 * loadFeedEntries. Each FetchArticles run reads up to 20 articles at the current offset, fetching
 * missing or stale ones from the server into the local database. Binding the last row starts the
 * next page. The fragment fields articleIDs, articleAdapter, keepLoading, loading and the two task
 * references are shared by all of these steps.
 */
package com.torrotec.testing.marioncsorg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.DateUtil;
import net.parentlink.common.PLBitmapCache;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Advertisement;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.StreamItem;
import net.parentlink.common.util.VolleyFuture;
import net.parentlink.common.widget.ListRecyclerView;
import net.parentlink.widget.MashEntry;
import net.parentlink.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsNew extends Fragment
{
	public int mashID;
	public String mashName;
	public String maxAge;
	public ListRecyclerView streamListView;
	public int adFrequency;
	public MashAdapter articleAdapter;
	public List<Advertisement> ads;
	/**
	 * Ordered IDs of the mash's articles, read from the setting mashName + "_entries". Paging
	 * offsets index into this list, so it must not change length while a FetchArticles task runs.
	 */
	public List<Integer> articleIDs = new ArrayList<>();
	public FetchArticles loadArticles;
	private ViewGroup bottomLoadingBar;
	private MenuItem refresh;
	private FetchArticleIDs loadArticleIDs;
	private TextView emptyView;
	private LinearLayout loadingView;
	private RelativeLayout streamView;
	private ViewFlipper viewFlipper;
	/**
	 * Cleared by onLowMemory through clearCachedBitmaps. MashAdapter builds its own separate
	 * cache.
	 */
	private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
	/**
	 * Set to false when a page comes back empty. Set back to true only when a fresh ID list is
	 * fetched in loadFeedIDs.
	 */
	public boolean keepLoading = true;
	/** true if currently fetching data */
	public boolean loading = false;
	private boolean needsRefresh = false;
	private DateTime pageDateTime = null;
	private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<>();
	private Map<String, Set<Object>> tiebreakerIDs = new HashMap<>();

	private void clearCachedBitmaps()
	{
		cache.evictAll();
	}

	private Bitmap getCachedBitmap(String key)
	{
		return cache.get(key);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() must not be null. Without a "mash" argument the ID is random, from 0 to
		// 2.
		mashID = getArguments().getInt("mash", new Random().nextInt(3));
		mashName = PLUtil.MashName(mashID);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated root is a ViewFlipper. Its children (loading overlay, stream layout, empty
		// text) are switched with setDisplayedChild(indexOfChild(...)).
		this.viewFlipper = (ViewFlipper) inflater.inflate(R.layout.layout_news_new, container, false);
		
		if (this.viewFlipper != null)
		{
			this.streamListView = this.viewFlipper.findViewById(android.R.id.list);
			this.loadingView = this.viewFlipper.findViewById(R.id.loading_overlay);
			this.streamView = this.viewFlipper.findViewById(R.id.stream_layout);
			this.bottomLoadingBar = this.viewFlipper.findViewById(R.id.loading_bar);
			this.emptyView = this.viewFlipper.findViewById(android.R.id.empty);

			// Shown while the ads load, before any article task has called startLoading.
			// stopLoading later hides it.
			this.bottomLoadingBar.setVisibility(View.VISIBLE);

			this.articleAdapter = new MashAdapter();

			this.streamListView.setAdapter(this.articleAdapter);

			Api.clearAdImpressions();

			// Articles start loading only after this callback, whether it succeeds or fails. On
			// error, ads stays null and insertAds places no ads. The "news" tag is the one
			// onDetach cancels.
			Advertisement.loadAdvertisementsFromServer(new net.parentlink.common.PLUtil.Callback<List<Advertisement>>()
			{
				@Override
				public void onError(Exception error)
				{
					PLLog.error(NewsNew.this.getActivity(), "Error fetching ads", error);

					loadFeedIDs();
				}

				@Override
				public void onSuccess(List<Advertisement> result)
				{
					NewsNew.this.ads = result;
					NewsNew.this.adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);

					// insertAds picks ads in list order by index modulo size, so shuffling changes
					// which ad appears in each slot on each visit.
					Collections.shuffle(NewsNew.this.ads);

					loadFeedIDs();
				}
			}, Advertisement.Location.NEWS, "news");
		}
		return viewFlipper;
	}
		@Override
		public void onDetach()
		{
			// Cancels the callback registered under the same "news" tag, so it cannot call
			// loadFeedIDs after the fragment leaves its activity.
			Advertisement.cancelLoadAdvertisementsCallback("news");
			super.onDetach();
		}
		@Override
		public void onLowMemory()
		{
			clearCachedBitmaps();
			super.onLowMemory();
		}

		public View getFragmentView()
		{
			return viewFlipper;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			// add refresh menu unless disabled by the fragment arguments
			if (getArguments().getBoolean("refresh", true))
			{
				// R.id.ab_refresh is the ID onOptionsItemSelected checks.
				this.refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);

				this.refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Shows the spinner at once if a load is already running when the menu is built.
				updateRefreshMenuItem();
			}
		}

		// fetches the entry IDs if they are stale, otherwise loads the entries
		public void loadFeedIDs()
		{
			// Nothing can be shown before onCreateView has run, so the call is dropped.
			if (this.viewFlipper == null)
			{
				return;
			}

			// Both tasks are cancelled with interruption before a new one starts, so that only one
			// load chain writes to the adapter and the flags.
			if (this.loadArticles != null)
			{
				this.loadArticles.cancel(true);
			}

			if (this.loadArticleIDs != null)
			{
				this.loadArticleIDs.cancel(true);
			}

			// An empty "_selected" set is treated as no sources chosen. Mash 3 gets the generic
			// "no articles" text instead of the prompt to pick a source.
			if (SettingsManager.getIntegerSet(Setting.fromKey(this.mashName + "_selected")).isEmpty())
			{
				this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(this.emptyView));
				if (this.mashID == 3)
				{
					this.emptyView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				}
				else
				{
					this.emptyView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
				}
			}
			else if (PLUtil.isResourceStale(net.parentlink.common.PLUtil.Resource.FEED_ENTRY_IDS, this.mashName) && PLUtil.isNetworkOn())
			{
				// Dropping the adapter makes the next FetchArticles start at offset 0. Its
				// onPostExecute then builds a fresh adapter instead of appending to old rows, and
				// the new list pages on even if the old one had reached its end.
				this.keepLoading = true;
				if (this.articleAdapter != null)
				{
					this.streamListView.setAdapter(null);
					this.streamListView.postInvalidate();

					this.articleAdapter = null;
				}
				
				this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(this.streamView));
				
				// The task is stored before it runs, so onCancelled and isArticleLoading can tell
				// that it is the current one.
				PLUtil.executeSerialAsyncTask(this.loadArticleIDs = new FetchArticleIDs());
			}
			else
			{
				loadFeedEntries();
			}
		}
	public  void loadFeedEntries()
	{
		// Reads the list saved by FetchArticleIDs, or the list saved on an earlier run when the
		// IDs were not refetched.
		this.articleIDs = SettingsManager.getIntegerList(Setting.fromKey(this.mashName + "_entries"));

		if (this.articleIDs.isEmpty())
		{
			// Nothing will load, so the bar and refresh spinner are cleared here, since no task's
			// onPostExecute will do it.
			stopLoading();

			this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(this.emptyView));
			
			if (PLUtil.isNetworkOn())
			{
				if (this.mashID == 3)
				{
					this.emptyView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				}
				else
				{
					// maxAge is filled in only by FetchArticleIDs.
					this.emptyView.setText(getString(R.string.no_articles_from_selected_sources, this.maxAge));
				}
				
			}
			else
			{
				this.emptyView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
			}
		}
		else
		{
			this.viewFlipper.setDisplayedChild(this.viewFlipper.indexOfChild(this.streamView));

			if (this.loadArticles != null)
			{
				this.loadArticles.cancel(true);
			}

			// The offset comes from articleAdapter. The empty adapter made in onCreateView gives
			// offset 0, and a null adapter (after a fresh ID fetch) also gives 0.
			PLUtil.executeSerialAsyncTask(this.loadArticles = new FetchArticles());
		}
	}
		private void startLoading()
		{
			// Repeat calls are ignored, so a second task starting during a load does not refresh
			// the UI again.
			if (this.loading)
			{
				return;
			}
	
			this.loading = true;
			this.bottomLoadingBar.setVisibility(View.VISIBLE);
	
			updateRefreshMenuItem();
		}
	
	/**
	 * Not guarded by the flag, so it can be called from any finishing task.
	 */
	private void stopLoading()
		{
			this.loading = false;
			this.bottomLoadingBar.setVisibility(View.GONE);
	
			updateRefreshMenuItem();
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			int itemId = item.getItemId();
			if (itemId == R.id.ab_refresh) {
				// Clearing both stamps makes the ID list stale, so it is refetched when the
				// network is on. The next first page also re-sends all cached articles with their
				// modified dates.
				PLUtil.clearUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRY_IDS, this.mashName);
				PLUtil.clearUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
				
				loadFeedIDs();
				return true;
			}
	
			return false;
		}

		/**
		 * Lets a host supply its own refresh item. It then gets the same spinner handling as the
		 * one added in onCreateOptionsMenu.
		 */
		public void setRefreshMenuItem(MenuItem refresh)
		{
			this.refresh = refresh;
			updateRefreshMenuItem();
		}
		private void updateRefreshMenuItem()
		{
			if(this.refresh != null)
			{
				if (loading)
				{
					// Replaces the icon with a progress view while loading. Passing null restores
					// the icon.
					this.refresh.setActionView(R.layout.abs_refresh);
				}
				else
				{
					this.refresh.setActionView(null);
				}
			}

		}

	public boolean isArticleLoading()
	{
		// True while either task exists and has not reached FINISHED, including a task that is
		// still pending.
		if ((this.loadArticles == null || this.loadArticles.getStatus() == AsyncTask.Status.FINISHED) && (this.loadArticleIDs == null || this.loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED))
		{
			return false;
		}
		return true;
	}

	public void stopNewsLoading()
	{

		if (this.loadArticles != null && this.loadArticles.getStatus() != AsyncTask.Status.FINISHED)
		{
			// cancel(false) lets a running doInBackground finish, but onCancelled then runs
			// instead of onPostExecute, so no page is added.
			this.loadArticles.cancel(false);
		}

		if (this.loadArticleIDs != null && this.loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED)
		{
			this.loadArticleIDs.cancel(false);
		}
	}
	/**
	 * Holds articles and ads in one list, in display order. Ads are inserted after each batch of
	 * articles is appended.
	 */
	private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag>
	{
		private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
		private List<Item> items = new ArrayList<>();
		public MashAdapter()
		{
		}
		public MashAdapter(List<Article> feedEntries)
		{
			// Used by FetchArticles for the first page once the adapter was dropped. Ads are
			// inserted right away.
			addAll(feedEntries);
		}
		public void addAll(Collection<Article> articles)
		{
			for (Article a : articles)
			{
				this.items.add(new Item(a));
			}

			// Runs over the whole list, but ads already present are counted and not placed again.
			insertAds();
		}
		/**
		 * Counts article rows only, so the paging offset is not moved by ads. For example, 20
		 * articles and 3 ads give 20.
		 */
		public int getFeedEntryCount()
		{
			int i = 0;

			for (Item item : this.items)
			{
				if (item.article != null)
				{
					++i;
				}
			}

			return i;
		}
		public Item getItem(int position)
		{
			return this.items.get(position);
		}
		@Override
		public int getItemCount()
		{
			return this.items.size();
		}
		private void insertAds()
		{
			// A frequency of 0, or an ad list that is null or fails validateCollection, leaves the
			// list without ads.
			if ((NewsNew.this.adFrequency == 0) || !PLUtil.validateCollection(NewsNew.this.ads))
			{
				// no ads or no need to insert ads
				return;
			}

			int existingAds = 0;
			for (Item item : this.items)
			{
				if (item.ad != null)
				{
					++existingAds;
				}
			}

			// Continues numbering from the ads already placed. Each index comes from
			// generateAdvertisementIndex and is applied to the list as it grows, ads included. The
			// loop ends at the first index at or past the list end, so an ad is never appended
			// after the last row.
			for (int adIndex = existingAds; true; ++adIndex)
			{
				int index = PLUtil.generateAdvertisementIndex(adIndex, NewsNew.this.adFrequency, Advertisement.Location.NEWS);
				if (index >= this.items.size())
				{
					return;
				}
				// Ads are reused in turn. With 3 ads, adIndex 4 shows ads.get(1).
				this.items.add(index, new Item(NewsNew.this.ads.get(adIndex % NewsNew.this.ads.size())));
			}
		}
		@Override
		public void onBindViewHolder(final Tag holder, int position)
		{
			// Binding the last row starts the next page. This happens only when nothing is
			// loading, the last page was not empty, and the list holds fewer articles than there
			// are IDs. Ads are left out of that count.
			if ((position == getItemCount() - 1) && !loading && NewsNew.this.keepLoading && (NewsNew.this.articleAdapter == null || getFeedEntryCount() < NewsNew.this.articleIDs.size()))
			{
				// Only one page task may run. A pending task is replaced, not run twice.
				if (loadArticles != null)
				{
					loadArticles.cancel(true);
				}

				loadArticles = new FetchArticles();

				PLUtil.executeSerialAsyncTask(loadArticles);
			}

			String title = "";
			final String imageurl;
			String heading = "";
			String age = "";
			String subheading = "";
			String type = "RSS";

			Item item = this.items.get(position);
			boolean isVideo = false;
			boolean isYoutube = false;
			if (item.article != null)
			{
				// Newlines are flattened so a title reads as one line.
				title = item.article.getTitle().replaceAll("\n", " ");
				imageurl = item.article.getImageURL();
				age = DateUtil.formatDateTime(item.article.getPosted(), "d MMM yyyy");

				// A missing feed, organization or author throws NullPointerException, which is
				// logged. Fields not yet set keep their defaults. With no feed, type stays "RSS",
				// so the card shows the RSS icon and "View on Web".
				try
				{
					type = item.article.getFeed().getType();
					heading = item.article.getFeed().getOrganization().getName();
					String author = item.article.getAuthor();
					if (!author.isEmpty())
					{
						subheading = '@' + item.article.getAuthor();
					}
					if ("YOUTUBE".equals(item.article.getFeed().getType()))
					{
						isYoutube = true;
					}
					if (PLUtil.validateString(item.article.getVideoURL()))
					{
						isVideo = true;
					}
					holder.profileIcon.init("", "", item.article.getFeed().getOrganization().getImage());
				}
				catch (NullPointerException e)
				{
					PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
				}
			}
			else
			{
				if (item.ad != null)
				{
					// log ad impression
					Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION,
							item.ad.getId());
					title = item.ad.getTitle();
					imageurl = item.ad.getImageUrl();
					age = getString(R.string.Sponsor);

					heading = item.ad.getSponsorName();
					subheading = getString(R.string.Sponsor);
					holder.profileIcon.init("", "", item.ad.getSponsorThumbnailImageUrl());
					type = "AD";
				}
				else
				{
					// A row with neither article nor ad shows blank text and no image.
					imageurl = null;
				}
			}

			holder.title.setText(title);
			holder.age.setText(age);
			holder.cardTitle.setText(heading);
			holder.cardSubTitle.setText(subheading);
			int typeIconResource = 0;
			switch (type)
			{
				case "RSS":
					typeIconResource = R.drawable.ic_rss;
					holder.viewOn.setText("View on Web");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "YOUTUBE":
					typeIconResource = R.drawable.ic_youtube;
					holder.viewOn.setVisibility(View.GONE);
					holder.bulletView.setVisibility(View.GONE);
					break;
				case "TWITTER":
					typeIconResource = R.drawable.ic_twitter_new2;
					holder.viewOn.setText("View on Twitter");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "INSTAGRAM":
					typeIconResource = R.drawable.ic_instagram;
					holder.viewOn.setText("View on Instagram");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "FACEBOOK":
					typeIconResource = R.drawable.ic_facebook_new;
					holder.viewOn.setText("View on Facebook");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "SCHOOLWIRES":
					typeIconResource = R.drawable.ic_website_new;
					holder.viewOn.setText("View on Web");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				// Covers "AD" and any unknown type. typeIconResource stays 0, so the type icon is
				// hidden below.
				default:
					holder.viewOn.setVisibility(View.GONE);
					holder.bulletView.setVisibility(View.GONE);
					holder.viewOn.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					break;
			}
			if (typeIconResource != 0)
			{
				holder.type.setImageResource(typeIconResource);
				holder.type.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.type.setVisibility(View.GONE);
			}

			// The colour is chosen from the article ID and fills the frame while the image loads.
			// Ads use index 0. On a successful load the background turns white.
			holder.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex(item.article == null ? 0 : item.article.getId())));

			boolean hasImage = PLUtil.validateString(imageurl);

			if (hasImage)
			{
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);

				Picasso.get()
						.load(imageurl)
						.resize(800,800)
						.into(holder.image, new Callback() {
							@Override
							public void onSuccess() {
								holder.image.setVisibility(View.VISIBLE);
								holder.progressBar.setVisibility(View.GONE);
								holder.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
							}

							@Override
							public void onError(Exception e) {
								// A failed load hides the image but keeps imageLayout visible.
								holder.image.setVisibility(View.GONE);
								holder.progressBar.setVisibility(View.GONE);
								Log.e("Picasso exception", e.getMessage());
							}
						});
				holder.title.setText(title);
			}
			else
			{
				holder.image.setImageResource(android.R.color.transparent);
				holder.progressBar.setVisibility(View.GONE);
				holder.imageLayout.setVisibility(View.GONE);
				holder.image.setVisibility(View.GONE);
				holder.title.setText(title);
				// Without an image the title may take up to 10 lines, ending with an ellipsis.
				holder.title.setMaxLines(10);
				holder.title.setEllipsize(TextUtils.TruncateAt.END);

			}

			// A YouTube feed or any valid video URL shows the play overlay.
			if (isYoutube || isVideo)
			{
				holder.playVideo.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.playVideo.setVisibility(View.GONE);
			}
		}
		@Override
		public MashAdapter.Tag onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new Tag(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_new, parent, false));
		}
		private void actionButtonClicked(Tag holder)
		{

		}
		private void imageClicked(Tag holder)
		{

		}
		/**
		 * The click listeners look up the row through the fragment's current articleAdapter at
		 * getAdapterPosition(), not through the adapter that made the holder.
		 */
		class Tag extends RecyclerView.ViewHolder
		{
			public RelativeLayout postContentLayout;
			public RelativeLayout imageLayout;
			public View progressBar;
			TextView title;
			ImageView image;
			TextView viewOn;
			TextView age;
			ProfileIcon profileIcon;
			TextView cardTitle;
			TextView cardSubTitle;
			ImageView type;
			ImageView playVideo;
			ImageView share;
			View gradient;
			View bulletView;

			public Tag(View itemLayout)
			{
				super(itemLayout);
				this.image = itemLayout.findViewById(R.id.stream_post_image);
				this.share = itemLayout.findViewById(R.id.social_share_button);
				this.type = itemLayout.findViewById(R.id.card_type_image);
				this.title = itemLayout.findViewById(R.id.stream_post_title);
				this.age = itemLayout.findViewById(R.id.tv_timestamp);
				this.cardTitle = itemLayout.findViewById(R.id.card_title);
				this.cardSubTitle = itemLayout.findViewById(R.id.card_subtitle);
				this.viewOn = itemLayout.findViewById(R.id.tv_view_on);
				this.bulletView = itemLayout.findViewById(R.id.view_bullet);
				this.profileIcon = itemLayout.findViewById(R.id.stream_profile_icon);
				this.imageLayout = itemLayout.findViewById(R.id.rl_image);
				this.postContentLayout = itemLayout.findViewById(R.id.ll_post_content);
				this.gradient = itemLayout.findViewById(R.id.me_gradient);
				this.progressBar = itemLayout.findViewById(R.id.stream_post_loading);
				this.playVideo = itemLayout.findViewById(R.id.stream_play_video);


				this.image.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Item item = articleAdapter.getItem(getAdapterPosition());
						boolean isYoutube = false;
						boolean isVideo = false;
						if (item.article != null)
						{
							isYoutube = (item.article.getFeed() != null) && "YOUTUBE".equals(item.article.getFeed().getType());
							isVideo = PLUtil.validateString(item.article.getVideoURL());
						}


						if ((v.getId() == R.id.stream_post_image) || isYoutube || isVideo)
						{
							// Nothing opens unless the article has an image URL, even for YouTube
							// or video rows.
							if ((item.article != null) && (item.article.getImageURL() != null) && (item.article.getImageURL().length() > 0))
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);

								if (isYoutube)
								{
									// launch the youtube app
									intent.setData(Uri.parse("vnd.youtube:" + item.article.geteID()));
								}
								else if (isVideo)
								{
									intent.setData(Uri.parse(item.article.getVideoURL()));
								}
								else
								{
									intent.setDataAndType(Uri.parse(item.article.getImageURL()), "image/*");
								}

								try
								{
									NewsNew.this.startActivity(intent);
								}
								catch (ActivityNotFoundException e)
								{
									// Only YouTube has a fallback, to the web watch URL. Other
									// failures do nothing.
									if (isYoutube)
									{
										intent.setData(Uri.parse("http://www.youtube.com/watch?v=" + item.article.geteID()));

										NewsNew.this.startActivity(intent);
									}
								}
							}

						}
					}
				});
				this.viewOn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Item item = articleAdapter.getItem(getAdapterPosition());

						if (item.article != null)
						{
							// Opens the article's link in whatever app handles ACTION_VIEW for it.
							NewsNew.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.article.getLink())));
						}
					}
				});
				this.share.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						Item item = articleAdapter.getItem(getAdapterPosition());

						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						String message = "";
						if (item.article != null)
						{
							message = item.article.getTitle() + "\n\n" + item.article.getLink();
						}
						else if (item.ad != null)
						{
							// Ads share their title and content instead of a link.
							message = item.ad.getTitle() + "\n\n" + item.ad.getContent();
						}

						// Add data to the intent, the receiving app will decide
						// what to do with it.
						share.putExtra(Intent.EXTRA_SUBJECT, "Check out this article:");
						share.putExtra(Intent.EXTRA_TEXT, message);

						NewsNew.this.startActivity(Intent.createChooser(share, getString(R.string.Share_using)));
					}
				});
				itemLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						Item item = articleAdapter.getItem(getAdapterPosition());

						if (item.article != null)
						{
							// The viewer gets the entry ID, the mash ID, the activity title, and
							// the organization image as both picture extras, or null when the feed
							// or organization is missing.
							Intent intent = new Intent(getContext(), ArticleViewPager.class);
							intent.putExtra("entryID", item.article.getId());
							intent.putExtra("mashID", mashID);
							intent.putExtra("title", getActivity().getTitle().toString());
							boolean hasOrganization = (item.article.getFeed() != null) && (item.article.getFeed().getOrganization() != null);
							intent.putExtra("regardingPictureUrl", hasOrganization ? item.article.getFeed().getOrganization().getImage() : null);
							intent.putExtra("orgThumbnailUrl", hasOrganization ? item.article.getFeed().getOrganization().getImage() : null);
							NewsNew.this.startActivity(intent);
						}
						else if (item.ad != null)
						{
							// Ads open the detail screen built by Advertisement.viewDetailIntent.
							NewsNew.this.startActivity(Advertisement.viewDetailIntent(getContext(), item.ad));
						}

					}
				});
			}
		}
	}

	// holds an item in our FeedEntry adapter, can be either an ad or a FeedEntry object
	private class Item
	{
		/**
		 * Each constructor sets exactly one of ad or article, and the other stays null. Code
		 * throughout checks article first.
		 */
		public Advertisement ad;
		public Article article;

		public Item(Article article)
		{
			this.article = article;
		}

		public Item(Advertisement ad)
		{
			this.ad = ad;
		}
	}
	/**
	 * Loads one page of articles after the adapter's current article count. A null result means no
	 * page, and the adapter is left unchanged.
	 */
	private class FetchArticles extends AsyncTask<Void, Void, List<Article>>
	{
		@Override
		protected List<Article> doInBackground(Void... params)
		{
			int offset;

			if (articleAdapter == null)
			{
				offset = 0;
			}
			else
			{
				// Ads are excluded from the count, so offset matches positions in articleIDs.
				offset = articleAdapter.getFeedEntryCount();
			}

			// load at most 20 entries per page
			final int limit = (offset + 20 > articleIDs.size()) ? articleIDs.size() - offset : 20;

			// The full refresh happens only on the first page, and only when the "refreshExisting"
			// stamp is stale. Then nextEntries is the whole ID list, not just the page.
			boolean refreshExisting = (offset == 0) && PLUtil.isResourceStale(net.parentlink.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
			final List<Integer> nextEntries = PLUtil.newArrayList((!refreshExisting) ? articleIDs.subList(offset, offset + limit) : articleIDs);
			final SparseArray<Feed> cachedFeeds = new SparseArray<>();

			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>()
			{
				@Override
				public List<Article> databaseTransaction(Data data) throws SQLException
				{
					Dao<Article, Integer> articleDao = data.getArticles();
					Article article;
					Map<String, String> modifieds = new HashMap<>();
					boolean failed = false;

					List<Article> existingFeedEntries = articleDao.queryBuilder().where().in("_id", nextEntries).query();

					SparseArray<Article> existingEntries = new SparseArray<>(existingFeedEntries.size());

					for (Article fe : existingFeedEntries)
					{
						existingEntries.put(fe.getId(), fe);
					}

					for (int i = 0; i < nextEntries.size(); ++i)
					{
						Integer entryID = nextEntries.get(i);
						article = existingEntries.get(entryID);
						String modified = (article == null) ? "0" : DateUtil.formatDateTime(article.getModified(), "yyyy-MM-dd HH:mm:ss");

						// Cached articles are sent with their modified time only during a refresh.
						// Missing ones are sent with "0" only when they fall inside the page. For
						// example, on a refresh of 50 IDs with 30 cached, all 30 are sent, plus
						// the missing IDs among the first 20.
						if ((article != null && refreshExisting) || ((article == null) && (i < limit)))
						{
							modifieds.put(String.valueOf(entryID), modified);
						}
					}

					if (!modifieds.isEmpty())
					{
						// After a failed or interrupted request the page is built from whatever
						// the database already holds.
						try
						{
							VolleyFuture<JSONArray> future = Api.FeedEntriesGet(modifieds, new VolleyFuture<JSONArray>());
							JSONArray jsonArray = future.get();
							JSONObject jsonArticle;
							Dao<Feed, Integer> feedDao = data.getFeeds();
							Feed feed;

							for (int i = 0; i < jsonArray.length(); ++i)
							{
								// A cancelled task returns from inside the transaction at once and
								// writes nothing more.
								if (isCancelled())
								{
									return null;
								}

								jsonArticle = jsonArray.optJSONObject(i);
								int feedID = jsonArticle.optInt("feedID");

								// Each feed is looked up once per task. A null lookup reads back
								// as absent, so that ID is queried again.
								feed = cachedFeeds.get(feedID);

								if (feed == null)
								{
									feed = feedDao.queryForId(feedID);
									cachedFeeds.put(feedID, feed);
								}

								article = Article.fromJSON(jsonArticle, feed);

								// createOrUpdate replaces a cached article with the server copy,
								// keyed by its ID.
								articleDao.createOrUpdate(article);
							}
						}
						catch (InterruptedException | ExecutionException e)
						{
							failed = true;
						}
					}

					if (refreshExisting)
					{
						// The stamp is set even when the request failed, so the next refresh waits
						// until it is stale again.
						PLUtil.setUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
					}

					// The page is always read back from the database. It is ordered by posted
					// date, newest first, not by the order of the ID list. IDs the server did not
					// return and the database lacks are simply absent. When the request failed
					// and the database holds none of the page, there is no page: an empty one
					// would end the paging.
					List<Article> page = articleDao.queryBuilder().orderBy("postedDate", false).where().in("_id", articleIDs.subList(offset, offset + limit)).query();
					return (failed && page.isEmpty()) ? null : page;
				}
			});
		}

		@Override
		public void onPostExecute(List<Article> feedEntries)
		{
			// Runs for null results too, so the bar is always cleared when a task finishes
			// uncancelled.
			stopLoading();

			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));

			if (feedEntries != null)
			{
				if (articleAdapter == null)
				{
					// Builds a new adapter after loadFeedIDs dropped the old one, so the new ID
					// list starts from a fresh list.
					articleAdapter = new MashAdapter(feedEntries);

					streamListView.setAdapter(articleAdapter);
				}
				else
				{
					articleAdapter.addAll(feedEntries);
					// A full refresh is used because insertAds may have placed ads in the middle
					// of rows already shown.
					articleAdapter.notifyDataSetChanged();
				}

				// An empty page stops the paging started from onBindViewHolder until a new ID
				// list is fetched.
				if (feedEntries.size() == 0)
				{
					// no more entries available
					keepLoading = false;
				}
			}
		}

		@Override
		public void onPreExecute()
		{
			startLoading();
		}

		// A cancelled task skips onPostExecute. The bar goes unless the other task still loads.
		@Override
		protected void onCancelled()
		{
			// Only the current task may hide the bar, and only when no ID fetch is still running.
			// A task cancelled and replaced in loadFeedIDs leaves the new task's bar alone.
			if ((loadArticles == this) && ((loadArticleIDs == null) || (loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED)))
			{
				stopLoading();
			}
		}
	}

	/**
	 * Fetches the mash's current article IDs and maxAge, saves them, and deletes this mash's
	 * stored articles that are no longer listed. It then always continues to loadFeedEntries.
	 */
	private class FetchArticleIDs extends AsyncTask<Void, Void, Void>
	{
		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				VolleyFuture<JSONObject> future = Api.FeedEntryIDsGet(mashID, new VolleyFuture<JSONObject>());
				JSONObject jsonObject = future.get();


				JSONArray jsonEntryIDs = jsonObject.optJSONArray("feedEntryIDs");
				// Written on the background thread. It is read later in loadFeedEntries, which
				// runs after onPostExecute.
				maxAge = jsonObject.optString("maxAge");
				List<Integer> newArticleIDs = new ArrayList<>();

				// If the response has no feedEntryIDs array, the saved list, its stamp and the
				// database are left untouched.
				if (jsonEntryIDs != null)
				{
					for (int i = 0; i < jsonEntryIDs.length(); ++i)
					{
						newArticleIDs.add(jsonEntryIDs.optInt(i));
					}

					SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), newArticleIDs);

					PLUtil.setUpdatedTime(net.parentlink.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);

					// Removes rows of feeds that belong to this mash whose IDs are not in the new
					// list, so the local store keeps only listed articles for it.
					DatabaseUtil.executeRawQuery(String.format("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s))", mashID, PLUtil.join(newArticleIDs)));
				}
			}
			catch (InterruptedException | ExecutionException e)
			{
				//ignore
			}

			// Errors are swallowed, and onPostExecute still runs, loading from whatever list was
			// saved before.
			return null;
		}

		@Override
		public void onPostExecute(Void params)
		{
			// Called also after a failed fetch, so the stored list, or the empty view, is shown
			// either way.
			loadFeedEntries();
		}

		@Override
		public void onPreExecute()
		{
			startLoading();
		}

		@Override
		protected void onCancelled()
		{
			// This mirrors FetchArticles.onCancelled: the bar stays while the article task is
			// still unfinished.
			if ((loadArticleIDs == this) && ((loadArticles == null) || (loadArticles.getStatus() == AsyncTask.Status.FINISHED)))
			{
				stopLoading();
			}
		}
	}
}
