/*
 * Drives the setup wizard through Robolectric: the welcome page, choosing from a list, search,
 * location-based nearest schools with permission prompts, and saving the chosen sources. open
 * builds the activity and waits for the pager, and the helpers then read views through the wizard
 * field. shownChild reports which view the map/list flipper shows; the tests read 4 as the full
 * list, 3 as nearest schools, 2 as search results, 1 as the empty message, and 0 while a search is
 * still waiting. fix and answerPermission stand in for the location service and the permission
 * system.
 */
package com.torrotec.testing.marioncsorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupWizardTest extends AppTest
{
	private SetupWizard wizard;

	private void open()
	{
		wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
		waitFor(() -> wizard.findViewById(R.id.pager).isShown());
	}

	private String text(int id)
	{
		return ((TextView) wizard.findViewById(id)).getText().toString();
	}

	private void click(String text)
	{
		ArrayList<View> found = new ArrayList<>();
		wizard.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case. The
		// first match is clicked, and the helper throws if nothing matches.
		found.get(0).performClick();
	}

	private List<String> rows(int listID)
	{
		RecyclerView list = wizard.findViewById(listID);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); ++i)
		{
			// Each row view must itself be a TextView.
			names.add(((TextView) row(list, i)).getText().toString());
		}
		return names;
	}

	private int shownChild()
	{
		return ((ViewFlipper) wizard.findViewById(R.id.setup_map_list_flipper)).getDisplayedChild();
	}

	@Test
	public void opensOnTheWelcomePageOnceSchoolsLoad()
	{
		ActivityController<SetupWizard> controller = Robolectric.buildActivity(SetupWizard.class).create();
		wizard = controller.get();
		// Right after create, only the loading overlay is shown and the button bar stays hidden
		// until schools load.
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.loading_overlay).getVisibility());
		assertEquals(View.GONE, wizard.findViewById(R.id.button_bar).getVisibility());

		controller.start().resume().visible();
		waitFor(() -> wizard.findViewById(R.id.pager).isShown());
		assertFalse(wizard.findViewById(R.id.loading_overlay).isShown());
		assertEquals("1 of 3", text(R.id.vpi));
		assertTrue(text(R.id.frag_text).contains("find your schools"));
	}

	@Test
	public void listLeavesOutTheLoginSchoolAndTogglesChoices()
	{
		SettingsManager.setLong(Setting.fromKey("login_org_id"), 1);
		open();
		click("Choose from a list");
		assertEquals("2 of 3", text(R.id.vpi));
		waitFor(() -> shownChild() == 4);
		// These ten names are in alphabetical order. Washington Elementary, which appears
		// elsewhere in these tests, is the one missing here.
		assertEquals(Arrays.asList("Adams Elementary", "Burke High School", "Central Middle School", "Jefferson Middle School", "Lincoln Elementary", "North High School", "Oak Hill Academy", "Riverton Public Schools", "Roosevelt Middle School", "Westside High School"), rows(R.id.setup_list));

		RecyclerView list = wizard.findViewById(R.id.setup_list);
		Button next = wizard.findViewById(R.id.next);
		assertFalse(next.isEnabled());
		row(list, 0).performClick();
		// Next is enabled only while at least one school is checked. The second click below
		// disables it again.
		assertTrue(next.isEnabled());
		waitFor(() -> ((CheckedTextView) row(list, 0)).isChecked());
		// The wait confirms that the choice is also written to the database, checked through
		// getFeedsInMash.
		waitFor(() -> !DatabaseUtil.getFeedsInMash(1, Set.of(2)).isEmpty());

		row(list, 0).performClick();
		assertFalse(next.isEnabled());
		waitFor(() -> !((CheckedTextView) row(list, 0)).isChecked());
	}

	@Test
	public void searchFiltersByNameAfterThePause()
	{
		open();
		click("Choose from a list");
		wizard.findViewById(R.id.search_button).performClick();
		assertTrue(wizard.findViewById(R.id.dialog_search_bar).isShown());
		EditText field = wizard.findViewById(R.id.pl__searchbar_textview);

		field.setText("HIGH ");
		// Right after typing, the flipper still shows child 0. The results appear only once the
		// pause has passed.
		assertEquals(0, shownChild());
		waitFor(() -> shownChild() == 2);
		// "HIGH " with a trailing space still matches the three High Schools, so matching ignores
		// case and the trailing space.
		assertEquals(Arrays.asList("Burke High School", "North High School", "Westside High School"), rows(R.id.results_list));

		field.setText("h");
		waitFor(() -> shownChild() == 1);
		assertEquals(wizard.getString(R.string.Please_enter_at_least_2_characters), text(android.R.id.empty));
		field.setText("zzz");
		waitFor(() -> text(android.R.id.empty).equals(wizard.getString(R.string.No_results)));

		wizard.findViewById(R.id.pl__searchbar_clear_btn).performClick();
		// Clearing the search returns the flipper to the full list and hides the search bar.
		assertEquals(4, shownChild());
		assertFalse(wizard.findViewById(R.id.dialog_search_bar).isShown());
	}

	private void fix(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The current time is set so the fix counts as fresh.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private void answerPermission(int result)
	{
		AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The rationale dialog comes first, and its positive button leads to the system request.
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so that the permission request from the button actually runs.
		shadowOf(Looper.getMainLooper()).idle();
		String[] asked = shadowOf(wizard).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		if (result == PackageManager.PERMISSION_GRANTED)
		{
			// The permission is granted only for PERMISSION_GRANTED; a denial leaves it ungranted.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		}
		int[] results = new int[asked.length];
		Arrays.fill(results, result);
		// The result is delivered by calling onRequestPermissionsResult directly, with the request
		// code Robolectric recorded.
		wizard.onRequestPermissionsResult(shadowOf(wizard).getLastRequestedPermission().requestCode, asked, results);
	}

	private GoogleMap map()
	{
		// The one-element array lets the getMapAsync callback store the map, which a lambda could
		// not do with a plain local.
		GoogleMap[] map = new GoogleMap[1];
		for (Fragment page : wizard.getSupportFragmentManager().getFragments())
		{
			if (page instanceof SetupWizard.SchoolSelectFragment)
			{
				((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.setup_map)).getMapAsync(ready -> map[0] = ready);
			}
		}
		waitFor(() -> map[0] != null);
		return map[0];
	}

	@Test
	public void nearestSchoolsShowOnTheMapAfterALocationFix()
	{
		open();
		Button find = wizard.findViewById(R.id.find_by_my_location);
		find.performClick();
		answerPermission(PackageManager.PERMISSION_GRANTED);
		// Once the permission is granted, the button shows the waiting text until a fix arrives.
		assertEquals(wizard.getString(R.string.Getting_User_Location), find.getText().toString());

		fix(41.255, -95.94);
		waitFor(() -> shownChild() == 3);
		// two of each type, nearest first, then listed by name; the district has no location
		assertEquals(Arrays.asList("Adams Elementary", "Central Middle School", "North High School", "Roosevelt Middle School", "Washington Elementary", "Westside High School"), rows(R.id.closest_schools_list));
		assertEquals("2 of 3", text(R.id.vpi));
		assertEquals(wizard.getString(R.string.Location), text(R.id.dialog_action_bar_title));
		// There is one marker for each of the six listed schools.
		assertEquals(6, map().getMarkers().size());
		assertNotNull(map().getCameraPosition().getBounds());

		Button mapListSwitch = wizard.findViewById(R.id.map_list_switch);
		mapListSwitch.performClick();
		// The switch shows the list, and its label then offers the map.
		assertEquals(4, shownChild());
		assertEquals(wizard.getString(R.string.map), mapListSwitch.getText().toString());

		// a school at 0,0 has no valid location, however near
		mapListSwitch.performClick();
		fix(0.001, 0.001);
		waitFor(() -> shownChild() == 3);
		assertFalse(rows(R.id.closest_schools_list).contains("Oak Hill Academy"));
	}

	@Test
	public void deniedPermissionLeavesThePageAsItWas()
	{
		open();
		wizard.findViewById(R.id.find_by_my_location).performClick();
		answerPermission(PackageManager.PERMISSION_DENIED);

		assertEquals(wizard.getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE), ShadowToast.getTextOfLatestToast());
		assertEquals("1 of 3", text(R.id.vpi));
		// A denial shows a toast and leaves the wizard on its first page.
		assertEquals(0, wizard.getCurrentPage());
	}

	@Test
	public void nextSavesEveryTypeOfSourceAndFinishCloses()
	{
		wizard = chooseSchools("Washington Elementary", "Riverton Public Schools");
		assertEquals("3 of 3", text(R.id.vpi));
		// On the last page Next is hidden and Close reads as Finish.
		assertEquals(View.GONE, wizard.findViewById(R.id.next).getVisibility());
		assertEquals(wizard.getString(R.string.finish), text(R.id.close));

		// Each source type holds one ID per chosen school, so two schools give two IDs for every
		// type.
		assertEquals(Set.of(11, 101), SourceSelection.SourceType.NEWS.getSelectedIDs());
		assertEquals(Set.of(12, 102), SourceSelection.SourceType.SPORTS.getSelectedIDs());
		assertEquals(Set.of(14, 104), SourceSelection.SourceType.CALENDAR.getSelectedIDs());
		assertEquals(Set.of(15, 105), SourceSelection.SourceType.CAFETERIA.getSelectedIDs());
		assertEquals(Set.of(16, 106), SourceSelection.SourceType.MEDIA.getSelectedIDs());
		assertEquals(Set.of(17, 107), SourceSelection.SourceType.MENUS.getSelectedIDs());
		assertEquals(Set.of(1, 10), SourceSelection.SourceType.SUPERINTENDENT.getSelectedIDs());
		// The saved mash selection combines the news and sports IDs of both schools.
		assertEquals(Set.of(11, 101, 12, 102), SettingsManager.getIntegerSet(Setting.fromKey("mash_selected")));

		wizard.findViewById(R.id.close).performClick();
		assertTrue(wizard.isFinishing());
	}
}
