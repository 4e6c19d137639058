/*
 * Checks two stored-state rules directly, with no screen: when PLUtil marks a resource as stale,
 * and how SettingsManager stores an integer list.
 */
package com.torrotec.testing.marioncsorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.parentlink.common.PLUtil.Resource;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	@Test
	public void aResourceIsStaleWhenNeverSetClearedOrOlderThanItsLimit()
	{
		// Nothing has been set yet, so the resource reads as stale.
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "news"));
		PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, "news");
		assertFalse(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "news"));
		// The updated time is kept per resource and name, so other names and other resources stay
		// stale.
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "sports"));
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRIES, "news"));

		// the time as PLUtil stores it, set back past the age limit
		SettingsManager.setLong(Setting.fromKey("FEED_ENTRY_IDS_news_updated"), System.currentTimeMillis() - Resource.FEED_ENTRY_IDS.getMaxAge() - 1000);
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "news"));

		PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, "news");
		// Clearing the time after setting it makes the resource stale again.
		PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, "news");
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "news"));
	}

	@Test
	public void integerListsKeepTheirOrderAndReadBackAsSets()
	{
		Setting entries = Setting.fromKey("news_entries");
		assertTrue(SettingsManager.getIntegerList(entries).isEmpty());
		SettingsManager.setIntegerList(entries, Arrays.asList(30, 10, 20));
		// Reading the list back keeps the insertion order 30, 10, 20, while getIntegerSet returns
		// the same values as a set.
		assertEquals(List.of(30, 10, 20), SettingsManager.getIntegerList(entries));
		assertEquals(Set.of(10, 20, 30), SettingsManager.getIntegerSet(entries));
		// Saving an empty list leaves an empty set.
		SettingsManager.setIntegerList(entries, List.of());
		assertTrue(SettingsManager.getIntegerSet(entries).isEmpty());
	}
}
