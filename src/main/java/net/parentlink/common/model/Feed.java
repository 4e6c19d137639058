/*
 * Maps a Feed row, built from server JSON with the caller's Organization saved as organizationID
 * and with mashID and type taken from the JSON. foreignAutoRefresh loads the organization's fields
 * whenever a feed is read, which an Article reaches through its feed.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed extends BasicInfo
{
	@DatabaseField(columnName = "mashID")
	private int mashID;
	@DatabaseField
	private String type;
	@DatabaseField
	private String name;
	@DatabaseField(foreign = true, columnName = "organizationID", foreignAutoRefresh = true)
	private Organization organization;

	public static Feed fromJSON(JSONObject json, Organization organization)
	{
		Feed feed = new Feed();
		feed.id = json.optInt("id");
		feed.mashID = json.optInt("mashID");
		feed.type = text(json, "type");
		feed.name = text(json, "name");
		feed.organization = organization;
		return feed;
	}

	public String getType()
	{
		return type;
	}

	public Organization getOrganization()
	{
		return organization;
	}
}
