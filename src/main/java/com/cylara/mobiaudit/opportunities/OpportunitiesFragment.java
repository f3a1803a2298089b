/*
 * Shows open opportunities as grouped markers on a Google map hosted in a child
 * SupportMapFragment, and loads them around the camera center once zoom reaches 11. Camera changes
 * flow through onCameraChange into onZoomChange and maybeReloadAt, which ask OpportunityManager to
 * load and set pendingRefresh while its tasks are still running. OpportunityManager reports back
 * through onProfileLoaded, and OpportunityClusterer then redraws through createMarker,
 * getProjection and resetMap. onPause saves the camera and map type to static fields and
 * preferences and then drops googleMap. onResume fetches the map again and reruns setupMap, so
 * every map-touching method must cope with googleMap being null in between.
 */
package com.cylara.mobiaudit.opportunities;

import androidx.core.view.MenuItemCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.i18n.LocalizationManager;
import app.storage.GeoUtils;

import dialogs.BaseAlertDialog;
import dialogs.HasErrorCode;
import dialogs.HasMessage;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;


public class OpportunitiesFragment extends Fragment implements GoogleMap.OnCameraChangeListener, OpportunityManager.OpportunityListener, HasErrorCode, HasMessage, OnMapReadyCallback {

    /**
     * Static, so they outlive this fragment instance and carry the last camera and map type to the
     * next setupMap in the same process; -1 means no map type was captured yet.
     */
    private static int savedMapType = -1;
    private static CameraPosition savedCameraPosition = null;

    public GoogleMap googleMap;
    private LatLng latLng;
    private float currentZoom = 0.0f;
    private View zoomin;
    private View loading;
    private OpportunityManager dataStore = OpportunityManager.getInstance();
    private TextView opposBadge;
    private View buttonList;
    /**
     * Center of the last requested load; maybeReloadAt compares each new camera target against it,
     * and the initial (0,0) is replaced before any load starts.
     */
    private LatLng lastCenter = new LatLng(0.0, 0.0);
    /**
     * True while zoom is below 11; in that state maybeReloadAt ignores every camera move.
     */
    private boolean isGlobalZoom = true;
    private boolean restoringCamera;
    /**
     * Set when a reload is wanted while manager tasks are still running; onProfileLoaded consumes
     * it once no task is running.
     */
    private boolean pendingRefresh;
    /**
     * Limits the load driven by the saved camera position in setupMap to once per fragment
     * instance.
     */
    private boolean hasCenteredOnLocation;
    private OpportunityClusterer clusterer;

    public void setRestoringCamera(boolean restoringCamera) {
        this.restoringCamera = restoringCamera;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (googleMap == null) {
            return;
        }

        // Exact float comparison, so any zoom step, however small, reruns onZoomChange; a pure pan
        // skips it but still reaches maybeReloadAt.
        if (currentZoom != cameraPosition.zoom) {
            currentZoom = cameraPosition.zoom;

            onZoomChange(currentZoom);
        }

        maybeReloadAt(cameraPosition.target);
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        // Replaces this profile's rows in the clusterer (which reclusters), then updates the
        // spinner and the list badge.
        clusterer.reloadProfile(profile.getId());
        updateLoadingVisibility();
        refreshUi();

        // One-shot flag: it is cleared before loading so that the next load callback for this
        // profile does not loop.
        if (profile.opposRefreshOnLoad) {
            profile.opposRefreshOnLoad = false;
            dataStore.loadOpportunities(profile, lastCenter);
        }
        // if a refresh was postponed and no tasks are running any more, request it now.
        if (!OpportunityManager.getInstance().hasRunningTasks() && pendingRefresh) {
            // Local copy, because onPause may have nulled googleMap by the time a load finishes.
            GoogleMap map = googleMap;
            if (map != null) {
                pendingRefresh = false;
                maybeReloadAt(map.getCameraPosition().target);
            }
        }
    }

    @Override
    public void onProfileRemoved(String profileId) {
        clusterer.onProfileChanged(profileId);
    }

    @Override
    public String getMessage() {
        return getMyString("R.string.title_open_opportunities");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        initializeMap();

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                MarkerGroup group = clusterer.getGroup(marker);
                dataStore.setAllRows(group.markers);
                ((MobiAudit) getActivity()).showSelectedOpportunities();
                // Returning false lets the map also run its default marker-click handling after
                // the selection is shown.
                return false;
            }
        });
    }

    /**
     * Called from onMapReady, the first time the map arrives; setupMap repeats the camera listener
     * on every resume.
     */
    private void initializeMap() {
        googleMap.setOnCameraChangeListener(this);
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setBuildingsEnabled(true);
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getErrorCode() {
        return 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate; the clusterer keeps the activity context for drawing
        // its count labels.
        dataStore.setListener(this);
        clusterer = new OpportunityClusterer(getActivity());
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.oppos_fragment, menu);
        setMenuTitles(menu);

        // The spinner view exists only after the menu is inflated, which is why
        // updateLoadingVisibility checks for null.
        loading = MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_loading));
        updateLoadingVisibility();

        View list = MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_list));
        buttonList = (ImageButton) list.findViewById(R.id.buttonList);

        buttonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MobiAudit) getActivity()).buttonOpportunitiesList(null);
            }
        });
        opposBadge = (TextView) list.findViewById(R.id.opportunitiesBadge);

        // Starts hidden; refreshUi shows the list button and badge once at least one row is
        // loaded.
        list.setVisibility(View.GONE);
        buttonList.setVisibility(View.GONE);
        opposBadge.setVisibility(View.GONE);

        refreshUi();
    }

    private void setMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_oppos_list).setTitle(getMyString("R.string.title_open_opportunities"));
        menu.findItem(R.id.menu_toggle_satellite).setTitle(getMyString("R.string.toggle_satellite_map"));
    }

    private void updateLoadingVisibility() {
        if (this.loading != null) {
            this.loading.setVisibility(OpportunityManager.getInstance().hasRunningTasks() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        setHasOptionsMenu(true);

        View layout;
        SupportMapFragment mapFragment;
        // Any inflation failure, including NoClassDefFoundError, returns no view; no map fragment
        // is then added, so onResume finds none and setupMap reports the map unavailable.
        try {
            layout = inflater.inflate(R.layout.opportunities, null);
            setupLayoutStrings(layout);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            return null;
        }

        zoomin = layout.findViewById(R.id.zoomin);

        if (MobiAuditBaseApplication.isTourShown())
            layout.findViewById(R.id.oo_tour_mode_message).setVisibility(View.VISIBLE);

        mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();

        // Delivers the map to onMapReady on this fragment.
        mapFragment.getMapAsync(this);

        return layout;
    }

    private void setupLayoutStrings(View layout) {
        ((TextView) layout.findViewById(R.id.zoomin)).setText(getMyString("R.string.zoom_to_load"));
        ((TextView) layout.findViewById(R.id.oo_tour_mode_message)).setText(getMyString("R.string.message_oo_in_tour_mode"));
    }

    /**
     * Runs on every resume after the map is obtained: it restores the camera, attaches the
     * clusterer, syncs the zoom state and only then may show the geofencing prompt.
     */
    private void setupMap() {
        GoogleMap map = googleMap;
        if (map == null) {
            ((MobiAudit) getActivity()).showMapUnavailable();
            return;
        }

        map.setOnCameraChangeListener(this);

        if (savedMapType > -1) {
            googleMap.setMapType(savedMapType);
        }
        // restore state...
        if (savedCameraPosition == null) {
            // Reads preferences only when no position was captured in this process;
            // loadSavedCameraPosition also applies the stored map type.
            savedCameraPosition = loadSavedCameraPosition();
        }
        if (getLatLng() != null) {
            // if center is given, then zoom to that point at 14
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(), 11f));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(), 14f));
            lastCenter = getLatLng();
            updateCenter(lastCenter);
        } else if (savedCameraPosition != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
            // A restore does not load: lastCenter equals the target, so when onZoomChange reaches
            // maybeReloadAt the distance is 0 and nothing reloads.
            if (isRestoringCamera()) {
                lastCenter = savedCameraPosition.target;
                onZoomChange(savedCameraPosition.zoom);
                setRestoringCamera(false);
            } else if (savedCameraPosition.zoom >= 11f && !hasCenteredOnLocation) {
                hasCenteredOnLocation = true;
                lastCenter = savedCameraPosition.target;
                updateCenter(lastCenter);
            }
        }

        clusterer.setFragment(this);

        // Each reloadProfile call starts clustering, and later calls are folded into one pending
        // rerun while a pass is running.
        for (Profile profile : ProfileStore.getInstance().getActiveProfiles()) {
            clusterer.reloadProfile(profile.getId());
        }
        dataStore.setListener(this);
        refreshUi();
        // Brings clusterer activity and the zoom hint in line with the restored camera.
        onZoomChange(googleMap.getCameraPosition().zoom);

        updateLoadingVisibility();
        // Checks the spinner again after 1000 ms, since loads started just above may change the
        // running-task state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLoadingVisibility();
            }
        }, 1000L);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Show the message to enable geofencing if this preference isn't already on
        if (!"on".equals(prefs.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)))) {
            if (!MobiAuditBaseApplication.geofencingDialogShown) {
                MobiAuditBaseApplication.geofencingDialogShown = true;

                BaseAlertDialog.setDefaultTitle("ENABLE_GEOFENCING_DIALOG");
                BaseAlertDialog dialog = BaseAlertDialog.create();
                dialog.setTitle(getMyString("R.string.settings_geofence"));
                dialog.setMessage(getMyString("R.string.message_enable_geofencing"));
                dialog.setOkButton(getMyString("R.string.string_yes"));
                dialog.setCancelButton(getMyString("R.string.string_no"));

                BaseAlertDialog.setDefaultPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("pref_oo_geofencing", "on");
                        edit.commit();
                    }
                });

                dialog.show(getActivity().getSupportFragmentManager(), "geofencingDialog");
            }

        }
    }

    private CameraPosition loadSavedCameraPosition() {
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", Context.MODE_PRIVATE);
            // Side effect: the stored map type (default normal) is applied to the map here. Zoom
            // defaults to 11.4, which is above the 11 load threshold.
            int saveType = prefs.getInt("MAPTYPE", GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setMapType(saveType);

            float savezoom = prefs.getFloat("ZOOM", 11.4f);
            float savelat = prefs.getFloat("LAT", 0);
            float savelng = prefs.getFloat("LNG", 0);

            // A stored (0,0) counts as nothing saved, so the latest known location is used and
            // then a fixed fallback point.
            if (savelat == 0 && savelng == 0) {
                MobiAuditApplication application = (MobiAuditApplication) getActivity().getApplication();
                // center map on the latest known location.
                Location location = application.geoBroker.latestLocation;

                if (location != null) {
                    savelat = (float) location.getLatitude();
                    savelng = (float) location.getLongitude();
                } else { // last ditch fallback center.
                    savelat = 38.88972f;
                    savelng = -77.00889f;
                }
            }

            return CameraPosition.fromLatLngZoom(new LatLng(savelat, savelng), savezoom);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        removeMapFragment();
        super.onDestroyView();
    }

    private void removeMapFragment() {
        try {
            Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.map_container);
            if (mapFragment != null)
                getChildFragmentManager().beginTransaction().remove(mapFragment).commitNowAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_toggle_satellite && googleMap != null) {
            // Any type other than normal, not just hybrid, goes back to normal.
            googleMap.setMapType((GoogleMap.MAP_TYPE_NORMAL == googleMap.getMapType()) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL); // toggle between satellite and normal mode.
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (googleMap == null) {
            super.onPause();
            return;
        }
        savedCameraPosition = googleMap.getCameraPosition();
        savedMapType = googleMap.getMapType();
        // The listener and clusterer host are detached so that load callbacks and clustering
        // results while paused draw nothing.
        dataStore.setListener(null);
        clusterer.setFragment(null);
        try {
            // Must run before googleMap is nulled, because saveMapState reads the map type from
            // it.
            saveMapState(savedCameraPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideLoading();
        // From here until onResume delivers a map, every method that checks googleMap returns
        // early.
        googleMap = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        // onPause drops googleMap, so each resume asks the child map fragment for the map again
        // and reruns setupMap. The map fragment is the one onCreateView added to the child manager
        // under R.id.map_container; without one (no view) setupMap reports the map unavailable.
        super.onResume();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            setupMap();
            return;
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                setupMap();
            }
        });
    }

    private void saveMapState(CameraPosition pos) {
        if (pos == null)
            return;

        // Same file and keys that loadSavedCameraPosition reads; coordinates are stored as floats,
        // so some precision is lost.
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", Context.MODE_PRIVATE).edit();

        edit.putBoolean("HAS_SAVED_GEO_LOCATIONS", true);
        edit.putFloat("LAT", (float) pos.target.latitude);
        edit.putFloat("LNG", (float) pos.target.longitude);
        edit.putFloat("ZOOM", pos.zoom);//zoom
        edit.putInt("MAPTYPE", googleMap.getMapType());

        edit.commit();
    }

    private void hideLoading() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Used by the clusterer only while it has this fragment as host, which is between setupMap and
     * onPause, when googleMap is set.
     */
    protected Marker createMarker(MarkerOptions markerOptions) {
        return googleMap.addMarker(markerOptions);
    }

    protected void resetMap() {
        // Removes every marker and shape from the map, not only the clusterer's.
        googleMap.clear();
        resetState();
    }

    /**
     * Zoom 11 is the load threshold: going from 10.5 to 12 activates clustering and reloads at the
     * camera target, while going from 12 to 13 leaves reloading to onCameraChange.
     */
    private void onZoomChange(float zoom) {
        if (googleMap == null) {
            return;
        }
        boolean wasZoomedOut = isGlobalZoom;

        if (zoom >= 11f) {
            isGlobalZoom = false;
            zoomin.setVisibility(View.GONE);
            clusterer.setActive(true);
            clusterer.startClustering();
        } else {
            isGlobalZoom = true;
            zoomin.setVisibility(View.VISIBLE);
            clusterer.setActive(false);
        }

        refreshUi();

        if (wasZoomedOut && !isGlobalZoom) {
            maybeReloadAt(googleMap.getCameraPosition().target);
        }
    }

    private void resetState() {
    }

    /** The toolbar's list of all opportunities, with their number, once some are loaded. */
    private void refreshUi() {
        if (opposBadge == null) {
            return;
        }
        // Counted across all profiles, so the badge shows the total number of rows.
        int count = dataStore.getRowsForAllProfiles().size();
        int visibility = count > 0 ? View.VISIBLE : View.GONE;
        ((View) opposBadge.getParent()).setVisibility(visibility);
        buttonList.setVisibility(visibility);
        opposBadge.setVisibility(visibility);
        opposBadge.setText(String.valueOf(count));
    }

    /**
     * Looks the text up by its resource-name string through LocalizationManager, which supplies a
     * fallback when needed.
     */
    private String getMyString(String resourceName) {
        return LocalizationManager.getInstance().getStringOrFallback(resourceName);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    protected Projection getProjection() {
        return googleMap.getProjection();
    }

    /**
     * Example: when no task is running, a target within 75 (as measured by
     * GeoUtils.distanceBetween) of lastCenter does nothing; one beyond 75 loads around the current
     * camera.
     */
    private void maybeReloadAt(LatLng latLng) {
        if (isGlobalZoom)
            return; // Don't reload when zoomed out !

        if (OpportunityManager.getInstance().hasRunningTasks()) {
            // Later on when the current load task finish, reload new center
            pendingRefresh = true;
        } else if (GeoUtils.distanceBetween(latLng, lastCenter) > 75) {
            recenterOnCamera();
        }
    }

    private void recenterOnCamera() {
        if (googleMap == null)
            return;
        // No loads happen in tour mode, and lastCenter stays put as well.
        if (MobiAuditBaseApplication.isTourShown())
            return;

        // Uses the live camera target rather than the point maybeReloadAt was given.
        LatLng center = googleMap.getCameraPosition().target;
        lastCenter = center;
        updateCenter(center);
    }

    private void updateCenter(final LatLng center) {
        resetState();
        // resetState does nothing, so this only requests a load for all profiles and shows the
        // spinner.
        dataStore.loadAllOpportunities(center);
        updateLoadingVisibility();
    }

    public boolean isRestoringCamera() {
        return restoringCamera;
    }

    @Override
    public void onImageLoaded(String url, Boolean didLoad) {
        // Only successful loads trigger a redraw of the markers indexed under this key.
        if (didLoad)
            clusterer.refreshGroupsForKey(url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guarantees that outState holds at least one entry before the superclass saves.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
