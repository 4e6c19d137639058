/*
 * Reads the mash's stored entry-ID list from settings, loads each article from the database in
 * that order, and hands the resulting list to a view pager whose adapter builds one page per
 * article on demand. The list is filled completely in onCreate before the adapter is set and is
 * not changed afterwards, so the adapter's count and positions stay fixed.
 */
package com.torrotec.testing.marioncsorg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.parentlink.common.DateUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.Data;

/**
 * Pages through the stored articles of a mash, in the order of its entry IDs, opened at the tapped
 * one.
 */
public class ArticleViewPager extends PLActivity
{
	private final List<Article> articles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_view_pager);
		setTitle(getIntent().getStringExtra("title"));

		int entryID = getIntent().getIntExtra("entryID", 0);
		int current = 0;
		try
		{
			// The mash ID defaults to 1, which MashName turns into "news", so the key read is then
			// "news_entries".
			for (Integer id : SettingsManager.getIntegerList(Setting.fromKey(PLUtil.MashName(getIntent().getIntExtra("mashID", 1)) + "_entries")))
			{
				Article article = Data.getInstance().getArticles().queryForId(id);
				if (article != null)
				{
					// Records the position the tapped article will take before it is added; IDs
					// with no stored article are skipped, so positions close up. Example: entries
					// [4, 9, 7] with 9 missing and 7 tapped give articles [4, 7] and current 1.
					// When no ID matches, the pager opens at 0.
					current = (id == entryID) ? this.articles.size() : current;
					this.articles.add(article);
				}
			}
		}
		catch (SQLException e)
		{
			// On a database error the articles read so far stay in the list and are still shown.
			PLLog.error(this, "Error reading articles", e);
		}

		ViewPager pager = findViewById(R.id.article_pager);
		pager.setAdapter(new ArticleAdapter());
		pager.setCurrentItem(current);
	}

	private class ArticleAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return articles.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Article article = articles.get(position);
			View page = LayoutInflater.from(container.getContext()).inflate(R.layout.article_page, container, false);

			((TextView) page.findViewById(R.id.article_title)).setText(article.getTitle());
			((TextView) page.findViewById(R.id.article_info)).setText(article.getAuthor() + "\n" + DateUtil.formatDateTime(article.getPosted(), "d MMM yyyy") + "\n" + article.getLink());
			container.addView(page);
			// The page view itself is the key object, so isViewFromObject only has to compare
			// identity.
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object page)
		{
			container.removeView((View) page);
		}

		@Override
		public boolean isViewFromObject(View view, Object page)
		{
			return view == page;
		}
	}
}
