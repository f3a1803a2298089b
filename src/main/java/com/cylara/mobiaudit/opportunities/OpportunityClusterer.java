/*
 * Turns loaded opportunity rows into map markers, merging rows that sit close together on screen.
 * reloadProfile keeps one row list per profile and concatenates them into allRows. startClustering
 * copies allRows, groups the rows on a background thread by projected distance, and then redraws
 * one marker per group on the main thread through the host fragment. Icons layer the pin drawable
 * with a count label, a logo or a placeholder, and are cached. Single-row groups still waiting for
 * their logo are indexed by image key so refreshGroupsForKey can redraw them. Nothing is drawn
 * unless a host is set and the clusterer is active, and the clustering flag with pendingRecluster
 * allows one pass at a time plus one queued rerun.
 */
package com.cylara.mobiaudit.opportunities;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


import utils.StringHolder;

public class OpportunityClusterer {
    private OpportunitiesFragment host = null;
    OpportunityManager store;
    private Context context;
    /**
     * Maps each drawn marker to its group; clicks use it to find the rows behind a marker.
     */
    private HashMap<Marker, MarkerGroup> groupsByMarker;
    /**
     * Markers currently showing the "..." icon, keyed by profile id plus logo.
     */
    private HashMap<String, ArrayList<Marker>> markersByImageKey;
    /**
     * Remembers each profile's last row list so reloadProfile can take exactly those rows out of
     * allRows.
     */
    Map<String, ArrayList<MailboxRow>> rowsByProfileId = new HashMap<String, ArrayList<MailboxRow>>();
    ArrayList<MailboxRow> allRows = new ArrayList<MailboxRow>();


    /**
     * Soft values let the system reclaim icons under memory pressure. Keys are a group size,
     * profile id plus logo, "..." or "no_image_cache_key".
     */
    Cache<String, BitmapDescriptor> imageCache;

    private boolean active;
    private boolean clustering;
    /**
     * Set when a recluster or image refresh arrives mid-pass; onPostExecute then runs exactly one
     * more pass.
     */
    private boolean pendingRecluster;


    public OpportunityClusterer(Context context) {
        store = OpportunityManager.getInstance();
        groupsByMarker = new HashMap<Marker, MarkerGroup>();
        markersByImageKey = new HashMap<String, ArrayList<Marker>>();
        this.context = context;

        imageCache = CacheBuilder.newBuilder()
                .softValues()
                .build();

    }

    private void addGroupMarker(MarkerGroup group) {
        if (host == null)
            return;

        // Build the icon; the key is set when the icon still waits for its image
        StringHolder imageKey = new StringHolder();
        // createGroupIcon fills imageKey only when the logo is still loading, and only then is the
        // marker indexed for refresh.
        BitmapDescriptor icon = createGroupIcon(group, imageKey);


        Marker marker = host.createMarker(new MarkerOptions()
                .position(group.geoPoint)
                .anchor(0.5f, 0.8965517f) // offset around point of pin
                .icon(icon));

        groupsByMarker.put(marker, group);
        if (imageKey.value != null)
            indexMarker(imageKey.value, marker);

    }

    private double weightedAverage(double a, double b, int count) {
        // Running mean: with a mean of 10 over 3 rows and a new value of 14, the result is (30 +
        // 14) / 4 = 11.
        return (a * count + b) / (count + 1);
    }

    private LatLng mergeLatLng(LatLng a, LatLng b, int count) {
        double lat = weightedAverage(a.latitude, b.latitude, count);
        double lng = weightedAverage(a.longitude, b.longitude, count);
        return new LatLng(lat, lng);
    }

    private int screenDistance(Point a, Point b) {
        // Euclidean pixel distance truncated to int, e.g. (0,0) to (3,4) gives 5.
        return (int) Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    public static Bitmap drawableToBitmap(Drawable drawable, Rect bounds) {
        // A BitmapDrawable comes back as-is, ignoring bounds; any other drawable is drawn into a
        // new bitmap the size of bounds.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }


    private Drawable pinDrawable;
    /**
     * Loaded once and shared by every icon; the bounds are reset to the intrinsic size on each
     * call, so callers always see the full pin rectangle.
     */
    private Drawable getPinDrawable() {
        if (pinDrawable == null)
            pinDrawable = MobiAuditBaseApplication.getAppContext().getResources().getDrawable(R.drawable.oo_pin);

        pinDrawable.setBounds(0, 0, pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight());
        return pinDrawable;
    }

    /**
     * Positions of the logo circle in a 58-wide pin, scaled to the real pin width.
     */
    final static int PIN_WIDTH = 58;
    final static int CIRCLE_DIAMETER = 42;
    final static int CIRCLE_PADDING = 8;
    final static int CIRCLE_PADDING_TOP = 2;
    static Rect markerBounds;

    private Rect computeMarkerBounds() {
        // Static, so it is computed once per process. Example: a pin 116 wide gives scale 2, so
        // left 16, top 4, right 100 and bottom 88.
        if (markerBounds == null) {
            // these numbers are all hard-coded, to fit the specific layout of the image assets.
            Rect bounds = getPinDrawable().getBounds();
            double scale = bounds.width() / (double) PIN_WIDTH;

            int left, top, right, bottom;

            left = bounds.left + (int) Math.ceil(scale * CIRCLE_PADDING);
            top = bounds.top + (int) Math.ceil(scale * CIRCLE_PADDING_TOP);
            right = left + (int) Math.floor(scale * CIRCLE_DIAMETER);
            bottom = top + (int) Math.floor(scale * CIRCLE_DIAMETER);

            markerBounds = new Rect(left, top, right, bottom);
        }
        return markerBounds;
    }

    /**
     * Fits inner into the circle while keeping its aspect ratio, and centers it. Example: an 84x84
     * circle and a 42x21 logo give scale 2, leftover space of 0 and 42, and an inset of 0
     * horizontally and 21 vertically. A leftover of exactly 1 is not halved.
     */
    private Rect computeInnerBounds(Drawable inner) {
        // now scale the inner

        Rect circleInnerBounds = computeMarkerBounds();
        float circleW = circleInnerBounds.width();
        float circleH = circleInnerBounds.height();
        float logoW = inner.getMinimumWidth();
        float logoH = inner.getMinimumHeight();

        float minScale = Math.min(circleW / logoW, circleH / logoH);
        // Reads the static markerBounds directly; the call above guarantees it is filled.
        circleW = markerBounds.width() - (int) (logoW * minScale);
        circleH = markerBounds.height() - (int) (logoH * minScale);

        if (circleW > 1)
            circleW /= 2;
        if (circleH > 1)
            circleH /= 2;

        return new Rect(markerBounds.left + (int) circleW, markerBounds.top + (int) circleH, markerBounds.right - (int) circleW, markerBounds.bottom - (int) circleH);
    }

    private void indexMarker(String imageKey, Marker marker) {
        ArrayList<Marker> markers = markersByImageKey.get(imageKey);
        if (markers == null) {
            markers = new ArrayList<Marker>();
            markers.add(marker);
            markersByImageKey.put(imageKey, markers);
        } else {
            markers.add(marker);
        }
    }

    /**
     * Without a host it returns early and the indexes are left untouched; otherwise the map is
     * wiped through host.resetMap as well.
     */
    void clearMarkers() {
        if (host == null)
            return;

        for (Iterator<Marker> it = groupsByMarker.keySet().iterator(); it.hasNext(); ) {
            it.next().remove();
        }
        groupsByMarker.clear();
        host.resetMap();

        markersByImageKey.clear();
    }

    /**
     * Covers three cases: groups of more than one row show their size, single rows show their
     * logo, and rows without a logo show a placeholder. Example: a group of 3 rows uses cache key
     * "3".
     */
    public BitmapDescriptor createGroupIcon(MarkerGroup group, StringHolder waitingImageKey) {
        String cacheKey = Integer.toString(group.markers.size());
        Drawable base = getPinDrawable();
        Rect bounds = base.getBounds();
        Drawable inner;
        if (group.markers.size() > 1) {
            BitmapDescriptor icon = imageCache.getIfPresent(cacheKey);
            if (icon != null) {
                return icon;
            }
            inner = new CenteredTextDrawable(context, cacheKey, bounds);
        } else {
            MailboxRow row = group.markers.get(0);
            if (row.getLocationLogo() != null && !row.getLocationLogo().equals("")) {
                group.key = row.getProfileId() + row.getLocationLogo();
                inner = store.getCachedDrawable(group.key);
                // The logo is not cached yet, so a prefetch starts and the group is marked as
                // waiting; until then the icon shows "...".
                if (inner == null) {
                    store.prefetchLocationLogo(row);
                    waitingImageKey.value = group.key;
                    group.waitingForImage = true;

                    BitmapDescriptor icon = imageCache.getIfPresent("...");
                    if (icon != null) {
                        return icon;
                    }
                    inner = new CenteredTextDrawable(context, "...", bounds);
                    cacheKey = "...";
                } else {
                    cacheKey = group.key;
                    BitmapDescriptor icon = imageCache.getIfPresent(cacheKey);
                    if (icon != null) {
                        return icon;
                    }
                    inner.setBounds(computeInnerBounds(inner));
                }
            } else {
                // The placeholder fills the whole circle instead of being scaled like a logo.
                cacheKey = "no_image_cache_key";
                BitmapDescriptor icon = imageCache.getIfPresent(cacheKey);
                if (icon != null) {
                    return icon;
                }
                inner = MobiAuditBaseApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_oo);
                inner.setBounds(computeMarkerBounds());
            }
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[]{base, inner});

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(layers, getPinDrawable().getBounds()));
        // Every newly built icon is cached under the key chosen above.
        imageCache.put(cacheKey, icon);
        return icon;
    }

    public MarkerGroup getGroup(Marker marker) {
        return groupsByMarker.get(marker);
    }

    public void refreshGroupsForKey(String imageKey) {
        // A pass in progress would redraw everything anyway, so only a rerun is queued.
        if (clustering) {
            pendingRecluster = true;
            return; // its all going to be reclustered later.
        }

        ArrayList<Marker> markers = markersByImageKey.get(imageKey);
        if (markers != null) {
            for (Marker m : markers) {
                if (m != null) {
                    MarkerGroup group = groupsByMarker.get(m);

                    m.remove();

                    // The index entry is dropped before redrawing; addGroupMarker now finds the
                    // cached logo, or indexes the marker again if the logo is still missing.
                    markersByImageKey.remove(imageKey);
                    addGroupMarker(group);

                }
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public void onProfileChanged(String profileId) {
        reloadProfile(profileId);
    }

    public void setFragment(OpportunitiesFragment hostFragment) {
        host = hostFragment;
    }

    public void setActive(boolean active) {
        // Acts only on a real change: turning on starts a pass, and turning off removes all
        // markers.
        boolean changed = this.active != active;

        this.active = active;

        if (changed) {
            if (active) {
                startClustering();
            } else {
                clearMarkers();
            }
        }
    }

    public void startClustering() {
        if (host == null)
            return;

        // debounce + defer clustering until later
        if (clustering) {
            pendingRecluster = true;
            return;
        }

        if (!isActive())
            return;

        clustering = true;
        new AsyncTask<Void, Void, String>() {
            ArrayList<MarkerGroup> markerGroups = new ArrayList<MarkerGroup>();
            // Field initializers run on the calling thread, so the projection and the copy of
            // allRows are taken at call time, and the background pass never touches the live list.
            Projection projection = host.getProjection();
            ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>(allRows);

            @Override
            protected String doInBackground(Void... params) {
                for (MailboxRow row : rows) {
                    LatLng lt = row.getLatLng();
                    if (lt == null)
                        continue;
                    Point p = projection.toScreenLocation(lt);

                    // Join the first group closer than 90 pixels on screen, else start a new one
                    boolean rowIsGrouped = false;
                    for (MarkerGroup group : markerGroups) {
                        // First-fit grouping, so the result depends on row order. Example: a group
                        // at (100,100) takes a row at (150,100), which is 50 away; the group
                        // center moves to the running mean and its screen point is projected
                        // again.
                        if (screenDistance(group.screenPoint, p) < 90) {
                            rowIsGrouped = true;

                            group.geoPoint = mergeLatLng(group.geoPoint, row.getLatLng(), group.markers.size());
                            group.screenPoint = projection.toScreenLocation(group.geoPoint);
                            group.markers.add(row);
                            break;
                        }
                    }
                    if (!rowIsGrouped) {
                        MarkerGroup group = new MarkerGroup();
                        group.geoPoint = row.getLatLng();
                        group.screenPoint = p;
                        group.markers.add(row);
                        markerGroups.add(group);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Cleared first so that the rerun below can start; if the clusterer was
                // deactivated in the meantime, the groups are discarded.
                clustering = false;
                if (!isActive())
                    return;
                clearMarkers();

                for (MarkerGroup markerGroup : markerGroups) {
                    addGroupMarker(markerGroup);
                }

                if (pendingRecluster) {
                    pendingRecluster = false;
                    startClustering();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Swaps this profile's old rows in allRows for the manager's current ones; a null list drops
     * the profile entirely. Each call then starts a pass.
     */
    public void reloadProfile(String profileId) {
        ArrayList<MailboxRow> rows = rowsByProfileId.get(profileId);
        if (rows != null)
            allRows.removeAll(rows);

        rows = OpportunityManager.getInstance().getRowsForProfile(profileId);
        if (rows != null) {
            rowsByProfileId.put(profileId, rows);

            allRows.addAll(rows);
        } else {
            rowsByProfileId.remove(profileId);
        }

        startClustering();
    }

}
