package com.torrotec.testing.marioncsorg;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

public class SourceSelection
{
	/**
	 * Each type keeps the IDs chosen for it under one setting; the news, sports and superintendent
	 * mashes read theirs from the same settings.
	 */
	public enum SourceType
	{
		NEWS("news_selected"),
		SPORTS("sports_selected"),
		CALENDAR("calendar_selected"),
		CAFETERIA("cafeteria_selected"),
		MEDIA("media_selected"),
		MENUS("menus_selected"),
		SUPERINTENDENT("superintendent_selected");

		private final Setting setting;

		SourceType(String key)
		{
			this.setting = Setting.fromKey(key);
		}

		public Set<Integer> getSelectedIDs()
		{
			return SettingsManager.getIntegerSet(this.setting);
		}

		public void setSelectedIDs(List<Integer> ids)
		{
			SettingsManager.setIntegerList(this.setting, ids);
		}
	}

	/** Types whose sources are the organizations themselves. */
	public static final Set<SourceType> SingletonSourceTypes = EnumSet.of(SourceType.SUPERINTENDENT);
}
