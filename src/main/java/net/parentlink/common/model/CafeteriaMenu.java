/*
 * Maps a CafeteriaMenu row, a named menu of an organization, built from server JSON with the
 * caller's Organization saved as organizationID; with no auto-refresh, a queried menu's
 * organization holds only its id.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu extends BasicInfo
{
	@DatabaseField(foreign = true, columnName = "organizationID")
	private Organization organization;
	@DatabaseField
	private String name;

	public static CafeteriaMenu fromJSON(JSONObject json, Organization organization)
	{
		CafeteriaMenu cafeteriaMenu = new CafeteriaMenu();
		cafeteriaMenu.id = json.optInt("id");
		cafeteriaMenu.organization = organization;
		cafeteriaMenu.name = text(json, "name");
		return cafeteriaMenu;
	}
}
