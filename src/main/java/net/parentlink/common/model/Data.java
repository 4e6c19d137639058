/*
 * ORMLite helper for the parentlink.db SQLite file at schema version 1. getInstance hands out one
 * shared helper and builds a new one whenever PLApplication reports a different context. onCreate
 * makes a table for each model class, and the getters return ORMLite DAOs keyed by the int ids.
 */
package net.parentlink.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.parentlink.common.PLApplication;

public class Data extends OrmLiteSqliteOpenHelper
{
	/**
	 * Every entity kept in the database; onCreate creates their tables in this order, so a new
	 * model class needs adding here to get a table.
	 */
	private static final Class<?>[] TABLES = {Organization.class, Feed.class, Article.class, Calendar.class, MediaSource.class, CafeteriaMenu.class};
	private static Data instance;
	private static Context instanceContext;

	private Data(Context context)
	{
		super(context, "parentlink.db", null, 1);
	}

	/** One helper per application context. */
	public static synchronized Data getInstance()
	{
		Context context = PLApplication.getContext();

		// A changed application context gets a new helper, so getInstance returns only a helper
		// built with the current context.
		if (instance == null || instanceContext != context)
		{
			instance = new Data(context);
			instanceContext = context;
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			for (Class<?> table : TABLES)
			{
				TableUtils.createTable(connectionSource, table);
			}
		}
		catch (SQLException e)
		{
			// onCreate cannot throw the checked SQLException, so a failed table creation is
			// rethrown unchecked with its cause kept.
			throw new IllegalStateException("Cannot create the tables", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
	}

	public Dao<Article, Integer> getArticles() throws SQLException
	{
		return getDao(Article.class);
	}

	public Dao<Feed, Integer> getFeeds() throws SQLException
	{
		return getDao(Feed.class);
	}

	public Dao<Organization, Integer> getOrganizations() throws SQLException
	{
		return getDao(Organization.class);
	}

	public Dao<Calendar, Integer> getCalendars() throws SQLException
	{
		return getDao(Calendar.class);
	}

	public Dao<MediaSource, Integer> getMediaSources() throws SQLException
	{
		return getDao(MediaSource.class);
	}

	public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException
	{
		return getDao(CafeteriaMenu.class);
	}
}
