package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public abstract class BasicInfo
{
	@DatabaseField(id = true, columnName = "_id")
	protected int id;

	public int getId()
	{
		return id;
	}

	@Override
	public boolean equals(Object other)
	{
		return (other != null) && (other.getClass() == getClass()) && (((BasicInfo) other).id == id);
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	// "" for a field that is absent or null, where optString would give "null"
	static String text(JSONObject json, String name)
	{
		return json.isNull(name) ? "" : json.optString(name);
	}
}
