/*
 * Maps a Calendar row of an organization, built from server JSON with the caller's Organization
 * saved as organizationID. The cafeteria and active flags come from optBoolean, so an absent flag
 * reads as false and an absent id as 0.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable(tableName = "Calendar")
public class Calendar extends BasicInfo
{
	@DatabaseField(foreign = true, columnName = "organizationID")
	private Organization organization;
	@DatabaseField
	private String name;
	@DatabaseField
	private boolean cafeteria;
	@DatabaseField
	private boolean active;

	public static Calendar fromJSON(JSONObject json, Organization organization)
	{
		Calendar calendar = new Calendar();
		calendar.id = json.optInt("id");
		calendar.organization = organization;
		calendar.name = text(json, "name");
		calendar.cafeteria = json.optBoolean("cafeteria");
		calendar.active = json.optBoolean("active");
		return calendar;
	}
}
