/*
 * Wraps database work in ORMLite transactions on the shared Data helper and offers source queries
 * filtered by organization. Each query goes through list, so a failure is logged and turns into an
 * empty list instead of an exception or null.
 */
package net.parentlink.common;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.parentlink.common.model.CafeteriaMenu;
import net.parentlink.common.model.Calendar;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.MediaSource;

public class DatabaseUtil
{
	public interface DatabaseBlock<T>
	{
		T databaseTransaction(Data data) throws SQLException;
	}

	/** Runs the block in one transaction on the shared helper; null when it fails. */
	public static <T> T executeTransactionBlock(final DatabaseBlock<T> block)
	{
		final Data data = Data.getInstance();

		try
		{
			// callInTransaction commits when the block returns and rolls back when it throws, so a
			// block's writes apply all together or not at all.
			return TransactionManager.callInTransaction(data.getConnectionSource(), () -> block.databaseTransaction(data));
		}
		catch (SQLException e)
		{
			PLLog.error(PLApplication.getContext(), "Database transaction failed", e);
			// Null also comes back when the block itself returns null, so callers cannot tell that
			// apart from a failure.
			return null;
		}
	}

	public static void executeRawQuery(String sql)
	{
		try
		{
			// The articles DAO only provides a connection for the statement; a failure is logged
			// together with the SQL and not thrown.
			Data.getInstance().getArticles().executeRawNoArgs(sql);
		}
		catch (SQLException e)
		{
			PLLog.error(PLApplication.getContext(), "Raw query failed: " + sql, e);
		}
	}

	public static List<Feed> getFeedsInMash(int mashID, Set<Integer> orgIDs)
	{
		return list(data -> data.getFeeds().queryBuilder().where().eq("mashID", mashID).and().in("organizationID", orgIDs).query());
	}

	public static List<Calendar> getCalendars(boolean activeOnly, Set<Integer> orgIDs, boolean cafeteria)
	{
		return list(data ->
		{
			// The cafeteria flag always filters; activeOnly adds a third condition to the same
			// where clause.
			Where<Calendar, Integer> where = data.getCalendars().queryBuilder().where().in("organizationID", orgIDs).and().eq("cafeteria", cafeteria);
			if (activeOnly)
			{
				where.and().eq("active", true);
			}
			return where.query();
		});
	}

	public static List<MediaSource> getMediaSources(Set<Integer> orgIDs)
	{
		return list(data -> data.getMediaSources().queryBuilder().where().in("organizationID", orgIDs).query());
	}

	public static List<CafeteriaMenu> getCafeteriaMenus(Set<Integer> orgIDs)
	{
		return list(data -> data.getCafeteriaMenus().queryBuilder().where().in("organizationID", orgIDs).query());
	}

	// an empty list instead of null, so callers can iterate the result of a failed query
	private static <T> List<T> list(DatabaseBlock<List<T>> query)
	{
		List<T> result = executeTransactionBlock(query);
		return (result == null) ? new ArrayList<>() : result;
	}
}
