package net.parentlink.common.model;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Organization")
public class Organization extends BasicInfo implements Comparable<Organization>
{
	public interface OrganizationsLoadedCallback
	{
		void organizationsLoaded(List<Organization> orgs);
	}

	// The state below belongs to loadedContext; a new application context starts it afresh.
	private static final Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();
	private static Context loadedContext;
	private static List<Organization> loadedOrgs;
	private static boolean requesting;

	@DatabaseField
	private String name;
	@DatabaseField
	private String shortName;
	@DatabaseField
	private String image;
	@DatabaseField
	private String type;
	@DatabaseField
	private Double latitude;
	@DatabaseField
	private Double longitude;
	@DatabaseField
	private String addressLine1;

	public static Organization fromJSON(JSONObject json)
	{
		Organization org = new Organization();
		org.id = json.optInt("id");
		org.name = text(json, "name");
		org.shortName = text(json, "shortName");
		org.image = text(json, "image");
		org.type = text(json, "type");
		org.latitude = json.isNull("latitude") ? null : json.optDouble("latitude");
		org.longitude = json.isNull("longitude") ? null : json.optDouble("longitude");
		org.addressLine1 = text(json, "addressLine1");
		return org;
	}

	/**
	 * Calls back on the main thread with the organizations: at once when they were loaded before,
	 * otherwise after one shared request to the server, or with those the database holds when the
	 * server fails. A callback registered under the same tag replaces the earlier one.
	 */
	public static synchronized void loadOrganizationsWithCompletion(String tag, OrganizationsLoadedCallback callback)
	{
		final Context context = PLApplication.getContext();

		if (context != loadedContext)
		{
			loadedContext = context;
			loadedOrgs = null;
			requesting = false;
			callbacks.clear();
		}

		callbacks.put(tag, callback);

		if (loadedOrgs != null)
		{
			deliver(loadedOrgs);
		}
		else if (!requesting)
		{
			requesting = true;
			PLApplication.getRequestQueue().add(new JsonArrayRequest(Request.Method.GET, PLApplication.getServerUrl("organizations"), null,
					response -> loaded(context, store(response), true),
					error -> loaded(context, stored(), false)));
		}
	}

	public static synchronized void cancelOrgLoadedCallback(String tag)
	{
		callbacks.remove(tag);
	}

	private static List<Organization> store(JSONArray json)
	{
		final List<Organization> orgs = new ArrayList<>();

		for (int i = 0; i < json.length(); ++i)
		{
			orgs.add(fromJSON(json.optJSONObject(i)));
		}

		DatabaseUtil.executeTransactionBlock(data ->
		{
			Dao<Organization, Integer> dao = data.getOrganizations();
			for (Organization org : orgs)
			{
				dao.createOrUpdate(org);
			}
			return null;
		});
		return orgs;
	}

	private static List<Organization> stored()
	{
		List<Organization> orgs = DatabaseUtil.executeTransactionBlock(data -> data.getOrganizations().queryForAll());
		return (orgs == null) ? new ArrayList<>() : orgs;
	}

	// Orgs from the database after a server error are not kept, so the next call asks again.
	private static synchronized void loaded(Context context, List<Organization> orgs, boolean fromServer)
	{
		if (context != loadedContext)
		{
			return;
		}

		requesting = false;
		if (fromServer)
		{
			loadedOrgs = orgs;
		}
		deliver(orgs);
	}

	// Calls whichever callbacks are registered when the main thread gets to it, then forgets them.
	private static void deliver(final List<Organization> orgs)
	{
		new Handler(Looper.getMainLooper()).post(() ->
		{
			List<OrganizationsLoadedCallback> ready;
			synchronized (Organization.class)
			{
				ready = new ArrayList<>(callbacks.values());
				callbacks.clear();
			}
			for (OrganizationsLoadedCallback callback : ready)
			{
				callback.organizationsLoaded(new ArrayList<>(orgs));
			}
		});
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}

	public String getImage()
	{
		return image;
	}

	/** ELEMENTARY, MIDDLE, HIGH or another kind of organization. */
	public String getType()
	{
		return type;
	}

	public String getAddressLine1()
	{
		return addressLine1;
	}

	/** null when the organization has no coordinates */
	public Location getLocation()
	{
		if (latitude == null || longitude == null)
		{
			return null;
		}

		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Override
	public int compareTo(Organization other)
	{
		return name.compareToIgnoreCase(other.name);
	}
}
