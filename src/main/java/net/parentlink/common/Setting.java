package net.parentlink.common;

/** The name of one value kept by SettingsManager. */
public class Setting
{
	private final String key;

	private Setting(String key)
	{
		this.key = key;
	}

	public static Setting fromKey(String key)
	{
		return new Setting(key);
	}

	public String getKey()
	{
		return key;
	}
}
