/*
 * Runs a three-page setup dialog in which the user picks schools, and then saves which content
 * sources to follow for those schools. The activity shows a loading overlay until organizations
 * arrive. A pager that cannot be swiped then moves between welcome, select and finish pages only
 * through the segue methods, and each segue also updates the shared header views. The
 * school-select fragment lists every organization and offers a debounced name search. It also
 * offers a map of the closest schools, built from one location fix that arrives as a local
 * broadcast after the location permission is granted. Picking a school starts loading its sources,
 * and the save runs only once every pending load has finished and Next has been pressed.
 */
package com.torrotec.testing.marioncsorg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLCallback;
import net.parentlink.common.model.BasicInfo;
import net.parentlink.common.model.Organization;
import net.parentlink.common.permission.PermissionListener;
import net.parentlink.common.permission.TedPermission;
import net.parentlink.common.util.PermissionUtil;
import net.parentlink.common.util.ToastUtil;
import net.parentlink.common.util.location.ILocationUtilSuccessCallback;
import net.parentlink.common.util.location.LocationUtil;
import net.parentlink.common.widget.ListRecyclerView;
import net.parentlink.common.widget.NonSwipeViewPager;
import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;

public class SetupWizard extends PLActivity implements View.OnClickListener {
    /**
     * Computed once, when the class loads, from the application context. setupWindow uses these
     * two values as the largest dialog size.
     */
    private static final float MAX_HEIGHT = PLUtil.dipsToPixels(PLApplication.getContext(), 700);
    private static final float MAX_WIDTH = PLUtil.dipsToPixels(PLApplication.getContext(), 400);

    /**
     * These indices must match the positions that SectionsPagerAdapter.getItem switches on, and
     * its getCount of 3.
     */
    public static final int WELCOME_FRAGMENT_PAGE_INDEX = 0;
    public static final int SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX = 1;
    public static final int FINISH_FRAGMENT_PAGE_INDEX = 2;
    public static String locationProvider=null;
    /**
     * Static, and updated on every onResume through setPlayServicesStatus. segueToList reads it to
     * decide whether the map/list switch gets its map label.
     */
    public static boolean hasPlayServices = false;
    /**
     * onCreate seeds this with DEVELOPER_ERROR, and the real availability check replaces it in
     * onResume.
     */
    private int playServicesStatus;
    /**
     * Read by the fragment's setSearchBarActive to decide whether the map/list switch comes back
     * when the search bar collapses.
     */
    public static boolean mapEnabled = true;

    private WelcomeFragment welcomeFragment;
    private SchoolSelectFragment schoolSelectFragment;
    private FinishedFragment finishedFragment;
    private Button nextButton;
    private Button closeButton;
    private ImageButton searchButton;
    private Button mapListSwitch;
    private TextView dialogTitle;
    private TextView vpi;
    private ImageView abPrevious;
    private LinearLayout loadingView;
    private LinearLayout buttonBar;
    private RelativeLayout searchBar;
    private NonSwipeViewPager viewPager;
    /**
     * onDestroy unregisters this receiver only when it is non-null.
     */
    private BroadcastReceiver onDataLoadedReceiver;
    /**
     * Set to true the first time the map's closest-school results are filled in from a location
     * fix.
     */
    public boolean canShowMap = false;
    /**
     * Built lazily by createMapListener and reset to null by clearLocationReceiver. A non-null
     * value means a location listener is registered and waiting for a fix.
     */
    private BroadcastReceiver mLocationReceiver;

    /**
     * Mirrors the page that the segue methods last chose. showList reads it so the search button
     * appears only on the select page.
     */
    private int currentFragmentIndex = 0;

    /**
     * Also handles the Finish button, because segueToFinish only relabels the close button and
     * keeps the same click handler.
     */
    public void exitSetupWizard(View v) {
        finish();
    }

    /**
     * Delegates to the fragment, which shows the search bar and hides the header views.
     */
    public void expandSearch() {
        schoolSelectFragment.expandSearch();
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public boolean getHasPlayServices() {
        return hasPlayServices;
    }

    public Button getNextButton() {
        return nextButton;
    }

    /**
     * The fragment starts the save, and the activity then restores the title and page text that
     * search mode may have hidden. It also hides the search and map controls so the mode cannot be
     * switched while the save is running.
     */
    public void nextButtonClicked(View view) {
        schoolSelectFragment.onNextButtonClicked(view);
        dialogTitle.setVisibility(View.VISIBLE);
        vpi.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.GONE);
        mapListSwitch.setVisibility(View.GONE);
        abPrevious.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Routes clicks by view id for the four buttons registered in onCreate. Any other id falls
        // through to default and is ignored.
        switch (view.getId()) {
            case R.id.map_list_switch:
                onSwitchButtonClicked(view);
                break;
            case R.id.search_button:
                expandSearch();
                break;
            case R.id.close:
                exitSetupWizard(view);
                break;
            case R.id.next:
                nextButtonClicked(view);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder status until onResume runs the real Play Services check.
        playServicesStatus = ConnectionResult.DEVELOPER_ERROR;

        setContentView(R.layout.setup_wizard_main);

        nextButton = findViewById(R.id.next);
        closeButton = findViewById(R.id.close);
        searchButton = findViewById(R.id.search_button);
        searchBar = findViewById(R.id.dialog_search_bar);
        mapListSwitch = findViewById(R.id.map_list_switch);
        dialogTitle = findViewById(R.id.dialog_action_bar_title);
        vpi = findViewById(R.id.vpi);
        viewPager = findViewById(R.id.pager);
        loadingView = findViewById(R.id.loading_overlay);
        buttonBar = findViewById(R.id.button_bar);
        abPrevious = findViewById(R.id.ab_previous);

        // All four buttons share this activity as their listener, so adding a button means
        // registering it here and adding a case in onClick.
        mapListSwitch.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Sets the initial header state for the welcome page: no search controls, the setup title,
        // and page 1 of 3.
        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);
        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_1_of_3));

        mapListSwitch.setVisibility(View.GONE);

        // getItem hands out the three fragment fields, so they must be assigned before the pager
        // first asks for its pages.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        welcomeFragment = new WelcomeFragment();
        schoolSelectFragment = new SchoolSelectFragment();
        finishedFragment = new FinishedFragment();
        // The overlay stays up, and the pager and button bar stay hidden, until
        // organizationsLoaded reverses all three.
        loadingView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

        // Registered under the tag "SetupWizard", which onDestroy uses to cancel the callback. The
        // activity itself receives organizationsLoaded.
        Organization.loadOrganizationsWithCompletion("SetupWizard", this);

        setupWindow();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending organizations callback so it cannot touch views after destruction.
        // clearLocationReceiver also stops location updates.
        Organization.cancelOrgLoadedCallback("SetupWizard");
        if (onDataLoadedReceiver != null) {
            PLUtil.unregisterReceiver(onDataLoadedReceiver);
        }
        clearLocationReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so a change in Play Services made while the activity was
        // paused updates hasPlayServices.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
    }


    public void onSwitchButtonClicked(View view) {
        schoolSelectFragment.onSwitchButtonClicked(view,dialogTitle);
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        loadingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the fragment's save callback. Next is hidden and close is relabelled Finish,
     * but it still ends the activity through exitSetupWizard.
     */
    public void segueToFinish(View view) {
        currentFragmentIndex = FINISH_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(FINISH_FRAGMENT_PAGE_INDEX);

        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_3_of_3));
        nextButton.setVisibility(View.GONE);
        closeButton.setText(R.string.finish);
    }

    /**
     * Moves to the select page in list mode. The switch gets its map label only when Play Services
     * were found available.
     */
    public void segueToList(View view) {
        mapListSwitch.setVisibility(View.VISIBLE);

        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX);
        dialogTitle.setText(getString(R.string.Select));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);

        if (hasPlayServices) {
            mapListSwitch.setVisibility(View.VISIBLE);
            mapListSwitch.setText(R.string.map);
        }

        // showList does nothing visible until the fragment's organizations have loaded, and
        // orgsLoaded calls it again later.
        schoolSelectFragment.showList();
    }

    /**
     * Passing null means no button is relabelled or made visible when the map appears.
     */
    public void createMapListener(){
        createMapListener(null);
    }

    /**
     * Builds the location receiver only once, but re-registers it on every call. The callback
     * stores the fix in the fragment and then, on the main thread, asks the fragment to show the
     * map. Once the map is ready, it switches to the select page, fills mapSearchResults with the
     * closest schools, then redraws the markers and zooms.
     */
    public void createMapListener(final View view){
        final SchoolSelectFragment ssf = schoolSelectFragment;
        if (this.mLocationReceiver == null) {
            this.mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
                @Override
                public void run(Location location) {
                    // The location is stored before the main-thread hop because the runnable below
                    // reads ssf.currentLocation.
                    ssf.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    PLUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runnable runs only after getMapAsync delivers a map, so
                            // updateMarkers and zoomMap can rely on map being set.
                            ssf.showMap(new Runnable() {
                                @Override
                                public void run() {

                                    currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
                                    viewPager.setCurrentItem(currentFragmentIndex);
                                    dialogTitle.setText(getString(R.string.Location));
                                    vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
                                    nextButton.setVisibility(View.VISIBLE);
                                    mapListSwitch.setText(R.string.list);
                                    ssf.mapVisible = true;
                                    dialogTitle.setText(R.string.Location);
                                    // When the fragment's switch button started the flow, it is
                                    // relabelled list to offer the way back.
                                    if (view != null) {
                                        view.setVisibility(View.VISIBLE);
                                        ((Button) view).setText(R.string.list);
                                    }
                                    // getClosestOrgs picks by distance, but the sort that follows
                                    // reorders by Organization's natural ordering. The list shown
                                    // therefore follows that ordering, not distance.
                                    List<Organization> closestOrgs = ssf.getClosestOrgs(ssf.currentLocation);
                                    Collections.sort(closestOrgs);
                                    canShowMap = true;
                                    ssf.mapSearchResults.clear();
                                    ssf.mapSearchResults.addAll(closestOrgs);
                                    ssf.updateMarkers();
                                    ssf.zoomMap(ssf.currentLocation);
                                    // The list under the map is bound to mapSearchResults, so it
                                    // must be refreshed after the list is replaced.
                                    ssf.mapList.getAdapter().notifyDataSetChanged();
                                }
                            });
                            clearLocationReceiver();
                        }
                    });
                    // Runs right after the map work is posted, so the receiver is unregistered and
                    // updates are stopped after the first fix. Later fixes are not delivered.
                    clearLocationReceiver();
                }
            }, null);
        }
        // Unregistering first keeps repeated calls from registering the same receiver twice. The
        // filter's action string must match the broadcast LocationUtil sends.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mLocationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));
    }


    /**
     * The listener is registered before the permission prompt, so a broadcast sent once updates
     * start is not missed.
     */
    public void segueToMap(View view) {
        createMapListener();
        mapListSwitch.setVisibility(View.VISIBLE);
        callTedLocationPermission(view);

    }

    /**
     * The activity-side permission prompt. Once both location permissions are granted, it starts
     * updates, and the receiver from createMapListener takes the fix. On denial it only logs, and
     * the switch stays visible on the current page.
     */
    public void callTedLocationPermission(final View view) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d("LocationUpdate", "onPermissionGranted is called");
                // view is dereferenced here, so callers must pass a non-null view. Only the
                // welcome page's find-by-location button gets the interim label.
                if(view.getId() == R.id.find_by_my_location ) {
                    ((Button) view).setText(R.string.Getting_User_Location);
                }
                ToastUtil.showToast(SetupWizard.this, R.string.Getting_User_Location);
                // Updates are started with the application context rather than the activity.
                LocationUtil.startLocationUpdates(SetupWizard.this.getApplicationContext());
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Log.d("LocationUpdate", "onPermissionDenied is called");
            }
        };

        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setRationaleTitle(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
                .setRationaleMessage(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
                .setRationaleConfirmText(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
                .setDeniedMessage(getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE))
                .check();
    }
    /**
     * Unregisters and nulls the receiver so that the next createMapListener builds a fresh one.
     * Location updates are stopped even when no receiver was registered.
     */
    private void clearLocationReceiver() {
        if (this.mLocationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mLocationReceiver);
        }
        this.mLocationReceiver = null;
        LocationUtil.stopLocationUpdates();
    }

    /**
     * This setter and the two below are used by the fragment's setSearchBarActive to hide or show
     * header pieces.
     */
    public void setAbPreviousVisibility(int visibility) {
        abPrevious.setVisibility(visibility);
    }

    public void setDialogTitleVisibility(int visibility) {
        dialogTitle.setVisibility(visibility);
    }

    /**
     * Despite the name, this toggles the vpi text view that shows the page-of-three text, not the
     * ViewPager.
     */
    public void setPagerVisibility(int visibility) {
        vpi.setVisibility(visibility);
    }

    /**
     * Only SUCCESS counts as available. Any other status code leaves hasPlayServices false.
     */
    private void setPlayServicesStatus(int status) {
        this.playServicesStatus = status;
        hasPlayServices = (this.playServicesStatus == ConnectionResult.SUCCESS);
    }

    /**
     * Dims what is behind the dialog to 75%, then sizes the window to the screen minus 120dp of
     * height and 60dp of width, capped at 400dp by 700dp. Example, if dipsToPixels scales by a
     * density of 3 on a 1080x1920 screen: width 1080-180=900 stays under the 1200 cap, and height
     * 1920-360=1560 stays under 2100.
     */
    private void setupWindow() {
        // dim background
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().setAttributes(params);

        // limit height and width
        Point size = PLUtil.getScreenSize();
        float height = size.y;
        float width = size.x;

        // add padding to top and bottom
        height -= PLUtil.dipsToPixels(this, 120);

        // add padding to the sides
        width -= PLUtil.dipsToPixels(this, 60);
        // limit to maximum size

        if (width > MAX_WIDTH) {
            width=MAX_WIDTH;
        }
        if (height > MAX_HEIGHT) {
            height=MAX_HEIGHT;
        }

        // The casts truncate any fractional pixels.
        getWindow().setLayout((int) width, (int) height);

        // Touching outside the dialog does not dismiss it; only the close or Finish button ends
        // the wizard.
        setFinishOnTouchOutside(false);
    }

    /**
     * Returns the distance in meters as computed by Location.distanceBetween. A null point gives
     * 0, so with no current location every org compares as equally far.
     */
    public static float distanceBetween(LatLng point1, LatLng point2) {
        if (point1 == null || point2 == null) {
            return 0f;
        }

        float result[] = new float[1];
        Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude, point2.longitude, result);
        return result[0];
    }

    /**
     * Inflates the intro page and fills its text with the org label in lower case. The
     * find-by-location button found here is the one callTedLocationPermission may relabel.
     */
    public static class WelcomeFragment extends Fragment {
        private Button findByMapButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.setup_wizard_welcome, container, false);

            if (view != null) {
                TextView txt = ((TextView) view.findViewById(R.id.frag_text));
                txt.setText(getString(R.string.to_get_started, PLUtil.getOrgLabel(true).toLowerCase()));
                findByMapButton = view.findViewById(R.id.find_by_my_location);
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    /**
     * The select page. Its ViewFlipper children are 0 loading, 1 empty message, 2 search results,
     * 3 map with closest-schools list, and 4 full list. The fragment shares the activity's search
     * bar, search button and switch, and all three lists report taps to onItemSelected.
     */
    public static class SchoolSelectFragment extends Fragment implements OnRecyclerViewItemSelectedListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {
        /**
         * The maximum number of schools picked for each of the three types, so the map shows at
         * most six.
         */
        private static final int NUM_CLOSEST_SCHOOLS = 2;
        private ImageButton clearSearchButton;
        /**
         * Written by the activity's location callback before showMap runs.
         */
        private LatLng currentLocation;
        private TextView emptyText;
        private ListRecyclerView listView;
        private TextView loadingText;
        private LinearLayout logoButton;
        private GoogleMap map;
        private SupportMapFragment mapFragment;
        private ListRecyclerView mapList;
        /**
         * The marker size is read from one drawable in showMap and compared with the map size in
         * zoomMap to choose the padding.
         */
        private int markerHeight;
        private int markerWidth;
        private RelativeLayout searchBar;
        private ImageButton searchButton;
        private EditText searchEditText;
        private ListRecyclerView searchResultsList;
        /**
         * This field and the two below hold background work that onDestroyView cancels.
         */
        private SearchTask searchTask;
        private Timer searchTimer;
        private PLUtil.SelectOrgsSourcesTask selectTask;
        private ViewFlipper viewFlipper;
        private List<Organization> allOrgs = new ArrayList<>();
        /**
         * Set by onNextButtonClicked. The last finishing source load checks it to start the save.
         */
        private boolean isNextButtonClicked = false;
        /**
         * Pending source loads keyed by orgID. An entry is removed when its load completes, so an
         * empty array means all requested sources are loaded.
         */
        private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks = new SparseArray<>();
        private List<Organization> mapSearchResults = new ArrayList<>();
        /**
         * Records the requested mode even before organizations load, so orgsLoaded can show the
         * map or the list accordingly.
         */
        private boolean mapVisible = false;
        private List<Marker> markers = new ArrayList<>();
        private List<Organization> orgSearchResults = new ArrayList<>();
        private boolean orgsLoaded = false;
        private boolean searchBarActive = false;
        /**
         * Toggled by onItemSelected, and read when binding rows to set each checkmark.
         */
        private Set<Integer> selectedOrgIDs = new HashSet<>();

        /**
         * Converts meter paddings to degrees using the meters-per-degree value at each edge's
         * latitude, for both the latitude and longitude offsets. Example at latitude 60: cos gives
         * 0.5, so one degree is 55659.95 m, and 1000 m of north padding moves the edge up about
         * 0.01797 degrees.
         */
        private LatLngBounds addPaddingToBounds(LatLngBounds bounds,
                                                double paddingNorth,
                                                double paddingEast,
                                                double paddingSouth,
                                                double paddingWest) {
            double northMetersPerDegree = metersPerDegreeAtDegreesLatitude(bounds.northeast.latitude),
                    southMetersPerDegree = metersPerDegreeAtDegreesLatitude(bounds.southwest.latitude);

            LatLng newNE = new LatLng(bounds.northeast.latitude + (paddingNorth / northMetersPerDegree),
                    bounds.northeast.longitude + (paddingEast / northMetersPerDegree)),
                    newSW = new LatLng(bounds.southwest.latitude - (paddingSouth / southMetersPerDegree),
                            bounds.southwest.longitude - (paddingWest / southMetersPerDegree));

            return new LatLngBounds(newSW, newNE);
        }

        /**
         * The bounds cover every current marker plus the user's location. With no markers they
         * collapse to that single point.
         */
        private LatLngBounds calculateBoundsForMarkers(final LatLng currentLocation) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker: markers) {
                builder.include(marker.getPosition());
            }
            builder.include(currentLocation);

            return builder.build();
        }

        public void collapseSearch() {
            setSearchBarActive(false);
        }

        public void expandSearch() {
            setSearchBarActive(true);
        }

        /**
         * Sorts the orgs that have a valid location by distance, then walks them, nearest first,
         * taking up to two of each type. The sort uses the field this.currentLocation, which the
         * activity sets to the same value it passes in. Example, sorted types E,E,H,E,M give
         * E,E,H,M, because the third E is skipped. The walk stops early once all three counts
         * reach two, and other types are never picked.
         */
        private List<Organization> getClosestOrgs(final LatLng currentLocation) {
            List<Organization> closestOrgs = new ArrayList<>();
            List<Organization> orgs = validMapOrgs();
            Collections.sort(orgs, new OrgDistanceComparator(this.currentLocation));

            int numElementary = 0, numMiddle = 0, numHigh = 0;

            for (Organization org : orgs) {
                if (numElementary >= NUM_CLOSEST_SCHOOLS && numMiddle >= NUM_CLOSEST_SCHOOLS && numHigh >= NUM_CLOSEST_SCHOOLS) {
                    break;
                }

                switch (org.getType()) {
                    case "ELEMENTARY":
                        if (numElementary < NUM_CLOSEST_SCHOOLS) {

                            closestOrgs.add(org);
                            numElementary++;
                        }
                        break;
                    case "MIDDLE":
                        if (numMiddle < NUM_CLOSEST_SCHOOLS) {
                            closestOrgs.add(org);
                            numMiddle++;

                        }
                        break;
                    case "HIGH":
                        if (numHigh < NUM_CLOSEST_SCHOOLS) {
                            closestOrgs.add(org);
                            numHigh++;

                        }
                        break;
                    default:
                        break;
                }
            }

            return closestOrgs;
        }

        /**
         * Starts at most one source load per org, and a repeat selection while a load is pending
         * is ignored. Deselecting an org does not cancel its load, so Next still waits for it.
         */
        private void loadOrgSources(final Integer orgID) {
            if (loadingTasks.get(orgID) == null) {
                loadingTasks.put(orgID, PLUtil.loadOrgSources(orgID, EnumSet.allOf(SourceSelection.SourceType.class), new PLCallback<Void, Void>() {

                    @Override
                    public void onPostExecute(Void result) {
                        loadingTasks.remove(orgID);
                        // The save is triggered here only when Next was already pressed and this
                        // was the last pending load. Otherwise onNextButtonClicked starts it.
                        if (loadingTasks.size() == 0 && isNextButtonClicked) {
                            runSelectOrgsSourcesTask();
                        }
                    }
                }));
            }
        }

        /**
         * Scales 111319.9 m per degree at the equator by the cosine of the latitude. Example: 0
         * degrees gives 111319.9 m, 60 degrees gives 55659.95 m.
         */
        private double metersPerDegreeAtDegreesLatitude(double degrees) {
            return Math.cos(Math.toRadians(degrees)) * 111319.9;
        }

        @Override
        public void onClick(View view) {
            // Emptying the text fires onTextChanged, which cancels any pending search and shows
            // the list, and then the search bar is collapsed if it is open.
            if (view == clearSearchButton) {
                searchEditText.setText("");
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    collapseSearch();
                }
            } else if (view == logoButton) {
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    collapseSearch();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.setup_wizard_map, container, false);

            // The flipper child indices used by the show methods depend on the child order in this
            // layout.
            viewFlipper = view.findViewById(R.id.setup_map_list_flipper);
            loadingText = view.findViewById(R.id.loadingText);
            emptyText = view.findViewById(android.R.id.empty);

            searchResultsList = view.findViewById(R.id.results_list);
            mapList = view.findViewById(R.id.closest_schools_list);
            listView = view.findViewById(R.id.setup_list);

            listView.setAdapter(new ListAdapter());
            mapList.setAdapter(new MapListAdapter());
            searchResultsList.setAdapter(new SearchResultsAdapter());

            listView.setOnItemSelectedListener(this);
            mapList.setOnItemSelectedListener(this);
            searchResultsList.setOnItemSelectedListener(this);

            // The fragment takes its search bar, search button and logo from the activity's
            // layout, so the activity's content view must exist before this view is created.
            SetupWizard activity = (SetupWizard) getActivity();
            searchBar = activity.searchBar;
            searchButton = activity.searchButton;

            searchEditText = searchBar.findViewById(R.id.pl__searchbar_textview);
            clearSearchButton = searchBar.findViewById(R.id.pl__searchbar_clear_btn);

            logoButton = activity.findViewById(R.id.dialog_logo_button);
            logoButton.setOnClickListener(this);

            clearSearchButton.setOnClickListener(this);
            searchEditText.setOnEditorActionListener(this);
            searchEditText.addTextChangedListener(this);

            // The loading child stays up until orgsLoaded picks the list or the map.
            showLoading(getString(R.string.Getting_User_Location));

            // A separate load under its own tag, which onDestroyView cancels. The login org is
            // removed from the list, and the rest are sorted by natural ordering before the list
            // is refreshed.
            Organization.loadOrganizationsWithCompletion("SetupWizard.SchoolSelectFragment", new Organization.OrganizationsLoadedCallback() {
                @Override
                public void organizationsLoaded(List<Organization> orgs) {
                    allOrgs.addAll(orgs);
                    final Organization loginOrg = PLUtil.getLoginOrg();

                    if (loginOrg != null) {
                        allOrgs.remove(loginOrg);
                    }
                    Collections.sort(allOrgs);

                    listView.getAdapter().notifyDataSetChanged();

                    orgsLoaded();
                }
            });

            return view;
        }

        @Override
        public void onDestroyView() {
            Organization.cancelOrgLoadedCallback("SetupWizard.SchoolSelectFragment");
            // Pending tasks are cancelled, but their entries stay in loadingTasks.
            if (loadingTasks.size() != 0) {
                for (int i = 0; i < loadingTasks.size(); ++i) {
                    loadingTasks.valueAt(i).cancel(true);
                }
            }

            if (searchTimer != null) {
                searchTimer.cancel();
            }
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            if (selectTask != null) {
                selectTask.cancel(true);
            }

            super.onDestroyView();
        }

        /**
         * Toggles the tapped org, and starts its source load only when it is added. Next is
         * enabled only while at least one org is selected. Rebinding the row updates its
         * checkmark, and the same handler serves all three lists.
         */
        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
            Integer orgID = ((SetupListViewHolder) viewHolder).orgID;

            if (selectedOrgIDs.contains(orgID)) {
                selectedOrgIDs.remove(orgID);
            } else {
                selectedOrgIDs.add(orgID);
                loadOrgSources(orgID);
            }

            ((SetupWizard) getActivity()).nextButton.setEnabled(!selectedOrgIDs.isEmpty());

            parent.getAdapter().notifyItemChanged(position);
        }

        /**
         * Shows the saving message and disables the button so a second tap cannot start another
         * save. If any source load is still pending, the save waits for the completion in
         * loadOrgSources.
         */
        public void onNextButtonClicked(View view) {
            collapseSearch();
            showLoading(getString(R.string.saving_settings));
            view.setEnabled(false);

            isNextButtonClicked = true;
            if (loadingTasks.size() == 0) {
                runSelectOrgsSourcesTask();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Debounces search: each edit cancels the earlier timer and search, empty text goes
         * straight back to the list, and otherwise the check runs 500 ms after the last change.
         * Example: typing "ab" quickly schedules for "a", then cancels and reschedules for "ab",
         * so only one search runs. A one-character term shows the hint instead, and SearchTask
         * reads the field's current text itself.
         */
        public boolean onQueryTextChange(String text) {
            final String searchTerm = text.trim();
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            if (searchTask != null) {
                searchTask.cancel(true);
            }

            if (searchTerm.length() == 0) {
                showList();
                return true;
            }

            showLoading(getString(R.string.searching));
            // The local copy lets the task stop its own Timer even after searchTimer has been
            // replaced or cleared.
            final Timer timer = searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The one task has fired, so the timer's thread may end.
                    timer.cancel();
                    // The timer fires on a background thread, so the view changes and the
                    // AsyncTask start are posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            searchTimer = null; // timer task is done at this point; clear it
                            if (searchTerm.length() < 2) {
                                showEmpty(getString(R.string.Please_enter_at_least_2_characters));
                            } else {
                                searchTask = (SearchTask) new SearchTask().execute();
                            }
                        }
                    });
                }
            }, 500);
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Going from map to list happens at once. Going from list to map needs the permission and
         * a location fix, and the title and switch label are updated later by the activity's map
         * runnable.
         */
        public void onSwitchButtonClicked(View view,View tv) {
            Button switchButton = (Button) view;
            TextView dialogTitle = (TextView) tv;
            if (mapVisible) {
                mapVisible = !mapVisible;
                dialogTitle.setText(R.string.Select);
                switchButton.setText(R.string.map);
                showList();
            } else {
                callTedLocationPermission(switchButton);
            }
        }

        /**
         * On grant, the listener is registered through the activity before updates start, so the
         * first broadcast is caught. The switch button is passed so the runnable can relabel it
         * list. On denial, it only logs.
         */
        public void callTedLocationPermission(final Button switchButton){
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Log.d("LocationUpdate", "onPermissionGranted is called");
                    ToastUtil.showToast(getActivity(), R.string.Getting_User_Location);
                    ((SetupWizard) getActivity()).createMapListener(switchButton);
                    LocationUtil.startLocationUpdates(getActivity());
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    Log.d("LocationUpdate", "onPermissionDenied is called");
                }
            };

            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
                    .setRationaleMessage(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
                    .setRationaleConfirmText(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
                    .setDeniedMessage(getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE))
                    .check();
        }

        @Override
        public void afterTextChanged(Editable editable) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Every change, including the programmatic setText(""), is forwarded to the debounce
         * logic.
         */
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            onQueryTextChange(text.toString());
        }

        /**
         * The flag must be set before the show methods run, because both return early while it is
         * false. The mode recorded in mapVisible decides which one is shown, and showMap gets no
         * runnable here.
         */
        private void orgsLoaded() {
            orgsLoaded = true;

            if (mapVisible) {
                showMap(null);
            } else {
                showList();
            }
        }

        /**
         * For each source type, adds to the set returned by getSelectedIDs. Singleton types take
         * the org ids themselves, and the other types take the source ids looked up for the
         * selected orgs. Each set is copied into a list, and the save task runs on the serial
         * executor, calling segueToFinish when it is done.
         */
        private void runSelectOrgsSourcesTask() {
            Map<SourceSelection.SourceType, List<Integer>> selectedSources = new HashMap<>();

            // prepare the list of selected sources
            for (SourceSelection.SourceType sourceType : SourceSelection.SourceType.values()) {
                Set<Integer> set = sourceType.getSelectedIDs();
                if (SourceSelection.SingletonSourceTypes.contains(sourceType)) {
                    set.addAll(selectedOrgIDs);
                } else {
                    set.addAll(sourceIDsForOrgsSourceType(selectedOrgIDs, sourceType));
                }
                selectedSources.put(sourceType, new ArrayList<>(set));
            }

            PLCallback<Void, Void> selectOrgsSourcesCallback = new PLCallback<Void, Void>() {

                @Override
                public void onPostExecute(Void result) {
                    ((SetupWizard) getActivity()).segueToFinish(null);
                }
            };

            this.selectTask = new PLUtil.SelectOrgsSourcesTask(selectedSources, selectOrgsSourcesCallback);
            PLUtil.executeSerialAsyncTask(this.selectTask);
        }

        /**
         * Active mode shows the search bar, the keyboard and the back arrow, and hides the title,
         * page text, search button and switch. Inactive mode reverses this, with the switch
         * returning only when mapEnabled is true.
         */
        private void setSearchBarActive(boolean active) {
            int visibility;
            SetupWizard activity = (SetupWizard) getActivity();
            searchBarActive = active;

            PLUtil.setSoftKeyboardVisible(searchEditText, active);
            visibility = (active) ? View.VISIBLE : View.GONE;
            activity.mapListSwitch.setVisibility((!active && SetupWizard.mapEnabled) ? View.VISIBLE : View.GONE);
            searchButton.setVisibility((active) ? View.GONE : View.VISIBLE);
            activity.setDialogTitleVisibility((active) ? View.GONE : View.VISIBLE);
            activity.setPagerVisibility((active) ? View.GONE : View.VISIBLE);
            activity.setAbPreviousVisibility((active) ? View.VISIBLE : View.GONE);
            searchBar.setVisibility(visibility);

            if (active) {
                searchEditText.requestFocus();
            } else {
                // Clearing the text fires onTextChanged, which brings back the list after a
                // search.
                searchEditText.setText("");
                searchEditText.clearFocus();
            }
        }

        /**
         * A null message keeps whatever text the empty view had before.
         */
        public void showEmpty(CharSequence msg) {
            if (msg != null) {
                emptyText.setText(msg);
            }
            viewFlipper.setDisplayedChild(1);
        }

        /**
         * mapVisible is cleared before the loaded check, so orgsLoaded later restores the list
         * mode.
         */
        public void showList() {
            mapVisible = false;
            if (!orgsLoaded) return;
            viewFlipper.setDisplayedChild(4);

            listView.getAdapter().notifyDataSetChanged();

            // The search button is revealed only on the select page and outside search mode, since
            // showList also runs from orgsLoaded and from query changes.
            if (((SetupWizard) getActivity()).currentFragmentIndex == SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX && !searchBarActive) {
                searchButton.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
            }

        }

        public void showLoading(CharSequence msg) {
            if (msg != null) {
                loadingText.setText(msg);
            }
            viewFlipper.setDisplayedChild(0);
        }

        /**
         * Shows the map child and asks for the map asynchronously. When organizations are not
         * loaded yet, it returns before the request, and run is not executed. The map fragment is
         * looked up once in the child fragment manager and then reused.
         */
        public void showMap(final Runnable run) {
            mapVisible = true;
            if (!orgsLoaded) return;
            viewFlipper.setDisplayedChild(3);
            mapList.getAdapter().notifyDataSetChanged();

            searchButton.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.GONE);

            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.setup_map);
            }
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            map = googleMap;

                            // Needs the location permission, which the map flows request before
                            // reaching here.
                            map.setMyLocationEnabled(true);

                            UiSettings uiSettings = map.getUiSettings();
                            uiSettings.setMyLocationButtonEnabled(false);
                            uiSettings.setRotateGesturesEnabled(false);
                            uiSettings.setTiltGesturesEnabled(false);
                            uiSettings.setZoomControlsEnabled(false);

                            // The high-school marker is used only as a size sample for the zoom
                            // padding choice.
                            Drawable marker = getResources().getDrawable(R.drawable.ic_locmark_highschool);
                            if (marker != null) {
                                markerWidth = marker.getIntrinsicWidth();
                                markerHeight = marker.getIntrinsicHeight();
                            }

                            // run executes only after map is assigned and configured.
                            if(run!=null){
                                run.run();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Refreshes the results adapter and then flips to the results child, index 2.
         */
        public void showSearchResults() {
            searchResultsList.getAdapter().notifyDataSetChanged();
            viewFlipper.setDisplayedChild(2);
        }

        /**
         * Picks a database query per source type and gathers the returned ids into a set, which
         * drops duplicates. Singleton types are handled in runSelectOrgsSourcesTask and never
         * reach this switch, and any other type outside these six cases throws.
         */
        private Set<Integer> sourceIDsForOrgsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType sourceType) {
            Set<Integer> set = new HashSet<>();
            List<? extends BasicInfo> list;

            switch (sourceType) {
                case NEWS:
                    list = DatabaseUtil.getFeedsInMash(1, orgIDs);
                    break;
                case SPORTS:
                    list = DatabaseUtil.getFeedsInMash(2, orgIDs);
                    break;
                case CALENDAR:
                    list = DatabaseUtil.getCalendars(true, orgIDs, false);
                    break;
                case CAFETERIA:
                    list = DatabaseUtil.getCalendars(true, orgIDs, true);
                    break;
                case MEDIA:
                    list = DatabaseUtil.getMediaSources(orgIDs);
                    break;
                case MENUS:
                    list = DatabaseUtil.getCafeteriaMenus(orgIDs);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected source type");
            }

            for (BasicInfo i : list) {
                set.add(i.getId());
            }

            return set;
        }

        /**
         * Clears every marker from the map, then adds one per org that has a location, with an
         * icon chosen by type. Orgs without a location get no marker, so markers can be shorter
         * than mapSearchResults. map must already be set.
         */
        private void updateMarkers() {
            map.clear();
            markers.clear();

            for (Organization org : mapSearchResults) {
                int markerRes;
                switch (org.getType()) {
                    case "ELEMENTARY":
                        markerRes = R.drawable.ic_locmark_elementary;
                        break;
                    case "MIDDLE":
                        markerRes = R.drawable.ic_locmark_middleschool;
                        break;
                    case "HIGH":
                        markerRes = R.drawable.ic_locmark_highschool;
                        break;
                    default:
                        markerRes = R.drawable.ic_locmark_blank_red;
                }

                LatLng position;
                if (org.getLocation() != null) {
                    Location location = org.getLocation();
                    position = new LatLng(location.getLatitude(), location.getLongitude());
                    MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(markerRes)).title(org.getName()).snippet(org.getAddressLine1()).position(position);

                    Marker marker = map.addMarker(options);
                    markers.add(marker);
                }
            }
        }

        /**
         * Keeps orgs whose coordinates fall within valid latitude and longitude ranges, and drops
         * the exact point 0,0. Example: a latitude of 91 is rejected, 0,0 is rejected, and 0,10 is
         * kept. Each kept org has a non-null location, which OrgDistanceComparator needs.
         */
        private List<Organization> validMapOrgs() {
            List<Organization> orgs = new ArrayList<>();
            for (Organization org : allOrgs) {
                if (org.getLocation() != null) {
                    double lat = org.getLocation().getLatitude();
                    double lng = org.getLocation().getLongitude();

                    if (lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0 &&
                            (lat != 0.0 || lng != 0.0)) {
                        orgs.add(org);
                    }
                }
            }
            return orgs;
        }

        /**
         * With no markers, zooms to level 15 on the user's location. Otherwise, compares the
         * marker size with the map size to pick the padding in meters: north 1000 if the marker is
         * more than 6% of the map height, else 600; east and west 400 or 300; south always 500.
         * Example: a 96px marker on a 1200px map is 0.08, so north gets 1000 m. The camera then
         * animates over 1.5 seconds.
         */
        private void zoomMap(LatLng currentLocation) {
            View view = mapFragment.getView();
            CameraUpdate camera;
            int mapWidth, mapHeight;

            if (view != null) {
                mapWidth = view.getMeasuredWidth();
                mapHeight = view.getMeasuredHeight();
            } else {
                // Without a measured view, a size of 1 makes any marker size over 6% of it, so the
                // larger paddings are chosen.
                mapWidth = mapHeight = 1;
            }

            LatLngBounds northeastSouthwestBounds = calculateBoundsForMarkers(currentLocation);

            if (markers.isEmpty()) {
                // The bounds hold only the user's location here, so northeast is that point.
                camera = CameraUpdateFactory.newLatLngZoom(northeastSouthwestBounds.northeast, 15f);
            } else {
                float markerWidthRatio = (markerWidth / (float) mapWidth),
                        markerHeightRatio = (markerHeight / (float) mapHeight), northPadding, eastWestPadding;

                northPadding = (markerHeightRatio > 0.06f) ? 1000f : 600f;
                eastWestPadding = (markerWidthRatio > 0.06f) ? 400f : 300f;

                LatLngBounds bounds = addPaddingToBounds(northeastSouthwestBounds, northPadding, eastWestPadding,
                        500f, eastWestPadding);
                camera = CameraUpdateFactory.newLatLngBounds(bounds,
                        mapWidth, mapHeight, 0);
            }

            map.animateCamera(camera, 1500, null);
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
            // Consumes every editor action, so the keyboard's action key does nothing extra;
            // searching is driven only by text changes.
            return true;
        }

        /**
         * Does a case-insensitive substring match on org names over allOrgs, using the trimmed
         * text that is in the search field when the task runs.
         */
        class SearchTask extends AsyncTask<Void, Void, List<Organization>> {

            @Override
            protected List<Organization> doInBackground(Void... params) {
                List<Organization> results = new ArrayList<>();
                Editable query = searchEditText.getText();

                if (query != null) {
                    String text = query.toString().toLowerCase().trim();

                    for (Organization org : allOrgs) {
                        if (org.getName().toLowerCase().contains(text)) {
                            results.add(org);
                        }
                    }
                }

                return results;
            }

            @Override
            protected void onPostExecute(List<Organization> result) {
                // Clearing the field marks that no search is pending.
                searchTask = null;

                // No match shows the No results message. Otherwise the results replace the
                // previous ones, are sorted by natural ordering, and the results child is shown.
                if (result.isEmpty()) {
                    showEmpty(getString(R.string.No_results));
                } else {
                    orgSearchResults.clear();
                    orgSearchResults.addAll(result);
                    Collections.sort(orgSearchResults);
                    showSearchResults();
                }
            }
        }

        /**
         * This adapter and the two below share the view holder and row layout. They differ only in
         * their backing list: search results here, the closest schools for the map, and all orgs.
         */
        class SearchResultsAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

            @Override
            public int getItemCount() {
                return orgSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder viewHolder, int position) {
                Organization org = orgSearchResults.get(position);

                viewHolder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false);

                return new SetupListViewHolder(view);
            }
        }

        /**
         * The row's root view is the CheckedTextView. orgID is kept for onItemSelected, and the
         * checkmark is set from selectedOrgIDs on every bind.
         */
        class SetupListViewHolder extends RecyclerView.ViewHolder {
            private Integer orgID;

            private CheckedTextView checkedTextView;

            public SetupListViewHolder(View itemView) {
                super(itemView);

                checkedTextView = (CheckedTextView) itemView;
            }

            public void setOrganization(Organization org) {
                orgID = org.getId();

                checkedTextView.setText(org.getName());
                checkedTextView.setChecked(selectedOrgIDs.contains(orgID));
            }
        }

        class MapListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

            @Override
            public int getItemCount() {
                return mapSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder viewHolder, int position) {
                Organization org = mapSearchResults.get(position);

                viewHolder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false);

                return new SetupListViewHolder(view);
            }
        }

        class ListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {

            @Override
            public int getItemCount() {
                return allOrgs.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder viewHolder, int position) {
                Organization org = allOrgs.get(position);

                viewHolder.setOrganization(org);
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false);

                return new SetupListViewHolder(view);
            }

        }

        /**
         * Orders orgs by ascending distance from the given point and returns 0 on ties. Both orgs
         * must have a non-null location, which validMapOrgs guarantees. With a null point, every
         * distance is 0, and the stable Collections.sort keeps the input order.
         */
        class OrgDistanceComparator implements Comparator<Organization> {
            private LatLng location;

            public OrgDistanceComparator(LatLng location) {
                this.location = location;
            }

            public int compare(Organization org1, Organization org2) {
                LatLng org1location = new LatLng(org1.getLocation().getLatitude(), org1.getLocation().getLongitude());
                float org1Distance = distanceBetween(location, org1location);

                LatLng org2location = new LatLng(org2.getLocation().getLatitude(), org2.getLocation().getLongitude());
                float org2Distance = distanceBetween(location, org2location);

                int compare = 0;

                if (org1Distance < org2Distance) {
                    compare = -1;
                } else if (org2Distance < org1Distance) {
                    compare = 1;
                }

                return compare;
            }
        }
    }

    /**
     * A fixed final page that only inflates its layout; the activity's header changes happen in
     * segueToFinish.
     */
    public static class FinishedFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.setup_wizard_done, container, false);
        }

    }

    /**
     * Returns the activity's pre-built fragment instances by position, and null for any position
     * outside 0 to 2.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case WELCOME_FRAGMENT_PAGE_INDEX:
                    fragment = welcomeFragment;
                    break;
                case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX:
                    fragment = schoolSelectFragment;
                    break;
                case FINISH_FRAGMENT_PAGE_INDEX:
                    fragment = finishedFragment;
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes every permission result to PermissionUtil.
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }
}
