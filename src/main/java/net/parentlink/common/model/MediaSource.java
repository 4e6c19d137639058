/*
 * Maps a MediaSource row, a named source of an organization, built from server JSON with the
 * caller's Organization saved as organizationID; an absent id reads as 0.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable(tableName = "MediaSource")
public class MediaSource extends BasicInfo
{
	@DatabaseField(foreign = true, columnName = "organizationID")
	private Organization organization;
	@DatabaseField
	private String name;

	public static MediaSource fromJSON(JSONObject json, Organization organization)
	{
		MediaSource mediaSource = new MediaSource();
		mediaSource.id = json.optInt("id");
		mediaSource.organization = organization;
		mediaSource.name = text(json, "name");
		return mediaSource;
	}
}
