/*
 * Loads open opportunity rows for each active profile from that profile's server, and builds round
 * logo thumbnails for those rows. loadOpportunities starts one background task per profile. The
 * task reuses or fetches the identity alias, posts a dataset request carrying the shopper's
 * location, parses the reply with Gson, and then on the main thread stores or drops that profile's
 * rows and tells the listener. prefetchLocationLogo reads a logo from disk or downloads it, masks
 * it into a circle, caches the drawable under profile id plus logo, and reports the outcome to the
 * listener. The row map, task set and pending-key set are synchronized wrappers because background
 * tasks and the main thread both use them. allRows is a separate flat list that changes only
 * through setAllRows or rebuildAllRows.
 */
package com.cylara.mobiaudit.opportunities;

import com.google.gson.Gson;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.opportunities.dao.DataSetJSON;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import notifications.InboxNotifier;

import app.storage.HttpClient;
import app.storage.UrlEncoder;
import app.sync.ServerApi;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OpportunityManager {

    /**
     * Two lazily built instances that share no fields. resetInstance clears only this one, so the
     * next getInstance starts with empty maps and caches while the secondary instance keeps its
     * state.
     */
    private static OpportunityManager primaryInstance = null;
    private static OpportunityManager secondaryInstance = null;
    /**
     * Rows per profile id. Each finished load replaces the entry, or removes it when the load
     * produced nothing; removeProfileRows also removes entries.
     */
    private Map<String, ArrayList<MailboxRow>> rowsByProfile = Collections.synchronizedMap(new HashMap<String, ArrayList<MailboxRow>>());
    private OpportunityListener listener = null;
    /**
     * Holds opportunity loads that are in flight. A task is added right after it starts and leaves
     * the set in its onPostExecute or in cancelAllTasks. hasRunningTasks reports whether the set
     * is non-empty.
     */
    private Set<AsyncTask<Profile, Void, ArrayList<MailboxRow>>> runningTasks = Collections.synchronizedSet(new HashSet<AsyncTask<Profile, Void, ArrayList<MailboxRow>>>());
    /**
     * Built with no size or expiry limit, so round logos stay cached for the life of the instance.
     * The key is profile id followed by the raw logo string.
     */
    private Cache<String, Drawable> drawableCache = CacheBuilder.newBuilder().build();
    private Set<String> pendingImageKeys = Collections.synchronizedSet(new HashSet<String>());
    private ProfileStore profiles = ProfileStore.getInstance();
    /**
     * Not kept in step with rowsByProfile; it only changes when rebuildAllRows or setAllRows is
     * called.
     */
    private ArrayList<MailboxRow> allRows;

    private OpportunityManager() {
        allRows = new ArrayList<MailboxRow>();
    }

    public static void resetInstance() {
        primaryInstance = null;
    }

    /**
     * Fits the source inside a 160x160 square, keeping its aspect ratio and centring it, then
     * keeps only the pixels inside a circle of radius 80. For example, a 400x200 source gives
     * scale 2.5 and a 160x80 image; yPadding is (160-80)/2 = 40, so destRect is (0,40,160,120).
     * Smaller sources are scaled up: an 80x80 source gives scale 0.5 and fills the whole square.
     */
    private Bitmap toCircleThumbnail(Bitmap sourceBitmap) {
        int destWidth = 160;
        int destHeight = 160;
        Bitmap result = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        final Rect sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        // Setup dest rect to scale down the source bitmap
        double maxDim = Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        double scale = maxDim / destWidth;
        int scaledHeight = (int) (sourceBitmap.getHeight() / scale);
        int scaledWidth = (int) (sourceBitmap.getWidth() / scale);
        // The longer side always scales to exactly 160, so its padding is 0. The else branches
        // only guard against negative values.
        int xPadding = (destWidth - scaledWidth);
        int yPadding = (destHeight - scaledHeight);
        if (xPadding > 0) {
            xPadding /= 2;
        } else {
            xPadding = 0;
        }
        if (yPadding > 0) {
            yPadding /= 2;
        } else {
            yPadding = 0;
        }
        final Rect destRect = new Rect(xPadding, yPadding, xPadding + scaledWidth, yPadding + scaledHeight);

        // Draw image as a circle with a smooth edge
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        // Clears the new bitmap to fully transparent, so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(80, 80, 80, paint);
        // SRC_IN draws the source only where the white circle already has alpha, so the circle's
        // anti-aliased edge becomes the logo's soft edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, sourceRect, destRect, paint);
        return result;
    }

    /**
     * Returns the raw string from HttpClient.post. The identity alias goes in the query string,
     * and the search settings go in a JSON exec request sent as one form field.
     */
    private String requestOpportunities(String identityAlias, Profile profile, LatLng location) {
        int distance = 90;

        HttpClient httpClient = new HttpClient();
        String URL = String.format(
                Locale.US,
                "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
                profile.getUrl(),
                identityAlias);
        // The two %s placeholders print the latitude and longitude doubles through their toString
        // form, which always uses a dot and full precision. Locale.US fixes the formatting of the
        // %d distance.
        String post = String.format(Locale.US,
                "{\"action\":\"exec\"," +
                        "\"dataset\":{\"datasetname\":\"/Apps/SM/Users/MystShopperGetOpenOppsV2\"}," +
                        "\"parameters\":[" +
                        "{\"name\":\"SecurityObjectUserID\",\"value\":null}," +
                        "{\"name\":\"Distance\",\"value\":\"%d\"}," +
                        "{\"name\":\"ShopperLocationLatitude\",\"value\":\"%s\"}," +
                        "{\"name\":\"ShopperLocationLongitude\",\"value\":\"%s\"}," +
                        "{\"name\":\"CountryCode\",\"value\":null}," +
                        "{\"name\":\"PostalCode\",\"value\":null}," +
                        "{\"name\":\"State_Region\",\"value\":null}," +
                        "{\"name\":\"City\",\"value\":null}," +
                        "{\"name\":\"ProtoSurveyOrClientID\",\"value\":null}," +
                        "{\"name\":\"AllowedOpportunitiesProtoSurveyIDs\",\"value\":null}," +
                        "{\"name\":\"AllowedOpportunitiesSurveyInstanceIDs\",\"value\":null}," +
                        "{\"name\":\"MiscSettings\",\"value\":null}" +
                        "]}", distance, location.latitude, location.longitude); // latitude and longitude

        // The whole JSON is URL-encoded and becomes the value of a single form field named post.
        // If the charset lookup throws, post keeps the plain JSON without the post= prefix.
        try {
            post = "post=" + URLEncoder.encode(post, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpClient.setUrl(URL);
        httpClient.setPostData(post);

        return httpClient.post();
    }

    public static OpportunityManager getInstance() {
        if (primaryInstance == null) {
            primaryInstance = new OpportunityManager();
        }
        return primaryInstance;
    }

    public static OpportunityManager getSecondaryInstance() {
        if (secondaryInstance == null) {
            secondaryInstance = new OpportunityManager();
        }
        return secondaryInstance;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show through
     * getAllRows.
     */
    public void setAllRows(ArrayList<MailboxRow> allRows) {
        this.allRows = allRows;
    }

    public void setListener(OpportunityListener listener) {
        this.listener = listener;
    }

    /**
     * Flattens every stored profile's rows in the map's iteration order, which is not tied to
     * profile order. Unlike getRowsForAllProfiles, it also includes profiles that are no longer
     * active.
     */
    public void rebuildAllRows() {
        allRows = new ArrayList<MailboxRow>();
        for (String profileId : rowsByProfile.keySet()) {
            allRows.addAll(rowsByProfile.get(profileId));
        }
    }

    public Drawable getCachedDrawable(String imageKey) {
        return drawableCache.getIfPresent(imageKey);
    }

    /**
     * Follows the order of the active profiles and skips those with no stored rows. The loop runs
     * over a clone, so changes to the store's list while it runs don't affect it.
     */
    public ArrayList<MailboxRow> getRowsForAllProfiles() {
        ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>();
        ArrayList<Profile> activeProfiles = (ArrayList<Profile>) profiles.getActiveProfiles().clone();
        for (Profile profile : activeProfiles) {
            ArrayList<MailboxRow> profileRows = rowsByProfile.get(profile.getId());
            if (profileRows != null && profileRows.size() > 0) {
                rows.addAll(profileRows);
            }
        }

        return rows;
    }

    /**
     * Builds the same cache file path that prefetchLocationLogo writes to, but returns the square
     * thumbnail without the circle mask. It uses the app-wide thumbnailCache keyed by full path.
     * It never downloads, so it returns null until the file is on disk.
     */
    public Drawable getLocationDrawable(MailboxRow row) {

        String profileId = row.getProfileId();
        String fullPath = MobiAuditBaseApplication.getStorageRoot()
                + profileId + "/imageCache/"
                + profileId + UrlEncoder.toSafeFileName(row.getLocationLogo());
        Bitmap locationLogo = MobiAuditBaseApplication.thumbnailCache.getIfPresent(fullPath);
        if (locationLogo == null) {
            locationLogo = AttachmentStore.getInstance().loadBitmap(fullPath, 160, 160);
            if (locationLogo == null) {
                return null;
            }
            MobiAuditBaseApplication.thumbnailCache.put(fullPath, locationLogo);
        }
        return new BitmapDrawable(MobiAuditBaseApplication.getAppContext().getResources(), locationLogo);
    }

    /**
     * Returns null for a profile that was never loaded or whose last load produced no rows.
     */
    public ArrayList<MailboxRow> getRowsForProfile(String profileId) {
        return rowsByProfile.get(profileId);
    }

    /**
     * Returns the profile's cached alias when there is one. Otherwise it posts the URL-encoded
     * login and password to the proxy. Only a non-empty reply is cached on the profile; an empty
     * or null reply is returned as is, and loadOpportunities treats null as failure.
     */
    public String fetchIdentityAlias(Profile profile) {
        String alias = profile.getCachedIdentityAlias();
        if (alias != null) {
            return alias;
        } else {
            HttpClient client = new HttpClient();
            String url = String.format(Locale.US,
                    "%s/mobiaudit/Proxy.asp?proxyCommand=getidalias", profile.getUrl());
            String post = String.format(Locale.US,
                    "login=%s&password=%s",
                    UrlEncoder.encode(profile.getUsername()),
                    UrlEncoder.encode(profile.getPassword()));
            client.setUrl(url);
            client.setPostData(post);
            alias = client.post();

            if (!"".equals(alias)) {
                profile.setCachedIdentityAlias(alias);
            }
            return alias;
        }
    }

    public ArrayList<MailboxRow> getAllRows() {
        return allRows;
    }

    public boolean hasRunningTasks() {
        return runningTasks.size() > 0;
    }

    public void prefetchLocationLogo(MailboxRow row) {

        final String profileId = row.getProfileId();
        final String logo = row.getLocationLogo();
        if (logo == null) {
            return;
        }
        // The same string is the drawableCache key and the name passed to onImageLoaded, so
        // callers of getCachedDrawable must join profile id and logo the same way.
        final String pendingKey = profileId + logo;
        final String imageFileName = profileId + UrlEncoder.toSafeFileName(logo);
        // Skips a logo whose load is queued or running, so each key has at most one task at a
        // time; the key leaves the set when its load ends.
        if (pendingImageKeys.contains(pendingKey)) {
            return;
        }
        pendingImageKeys.add(pendingKey);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Bitmap iconBitmap = null;
                Profile profile = profiles.getProfile(profileId);
                String authoritativeUrl = logo;

                // A relative logo path is appended to the profile's server URL; absolute http and
                // https URLs are used unchanged.
                if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
                    authoritativeUrl = profile.getUrl() + logo;
                }
                String filePath = MobiAuditBaseApplication.getStorageRoot() + profileId + "/imageCache/" + imageFileName;

                // Disk first; on a miss, it downloads to the same path under the external
                // directory and reads it again. A failed download or a file that still can't be
                // decoded ends with false.
                iconBitmap = AttachmentStore.getInstance().loadBitmap(filePath, 160, 160);
                if (iconBitmap == null) {
                    if (!ServerApi.buildThumbnailRequest(profile, authoritativeUrl).download(new java.io.File(app.storage.FileUtils.getExternalDir(), filePath))) {
                        return false;
                    } else {
                        iconBitmap = AttachmentStore.getInstance().loadBitmap(filePath, 160, 160);
                    }
                }

                if (iconBitmap == null) {
                    return false;
                }
                iconBitmap = toCircleThumbnail(iconBitmap);
                BitmapDrawable bd = new BitmapDrawable(MobiAuditBaseApplication.getAppContext().getResources(), iconBitmap);

                drawableCache.put(pendingKey, bd);
                // On success the key leaves the set here in the background, after the drawable is
                // already cached, so no later call can start a second load for a logo that is
                // ready.
                pendingImageKeys.remove(pendingKey);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                super.onPostExecute(isSuccessful);
                // A failed load leaves the set too, so the logo is tried again when next shown.
                if (!isSuccessful) {
                    pendingImageKeys.remove(pendingKey);
                }
                if (listener != null) {
                    listener.onImageLoaded(pendingKey, isSuccessful);
                }
            }
        };
        // Plain execute uses AsyncTask's serial executor, so logo loads run one after another,
        // unlike opportunity loads.
        task.execute();
    }

    @SuppressLint("NewApi")
    public void loadOpportunities(Profile profile, final LatLng location) {
        if (InboxNotifier.shouldSkip(profile)) {
            return;
        }
        AsyncTask<Profile, Void, ArrayList<MailboxRow>> task = new AsyncTask<Profile, Void, ArrayList<MailboxRow>>() {
            // Set in doInBackground and read in onPostExecute to choose the map entry and the
            // listener argument.
            Profile currentProfile = null;

            @Override
            protected ArrayList<MailboxRow> doInBackground(Profile... params) {
                try {
                    currentProfile = params[0];

                    // Cancellation is checked between the network steps. A cancelled task gets
                    // onCancelled instead of onPostExecute, so it leaves rowsByProfile as it was.
                    if (this.isCancelled()) {
                        return null;
                    }

                    String identityAlias = fetchIdentityAlias(currentProfile);
                    if (identityAlias == null) {
                        return null;
                    }

                    if (this.isCancelled()) {
                        return null;
                    }

                    String oppSerializedResponse = requestOpportunities(identityAlias, currentProfile, location);
                    if (oppSerializedResponse == null) {
                        return null;
                    }

                    if (this.isCancelled()) {
                        return null;
                    }

                    DataSetJSON dataSetJson = new Gson().fromJson(oppSerializedResponse, DataSetJSON.class);
                    // A missing or empty dataset returns null, which onPostExecute treats like a
                    // failure and removes the profile's old rows.
                    if (dataSetJson == null ||
                            dataSetJson.dataset == null ||
                            dataSetJson.dataset.data == null ||
                            dataSetJson.dataset.data.size() == 0) {
                        return null;
                    }
                    // Stamps each row with the profile it came from, so rows from several profiles
                    // can be mixed in one list.
                    for (MailboxRow mbr : dataSetJson.dataset.data) {
                        mbr.setProfile(currentProfile);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    return dataSetJson.dataset.data;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<MailboxRow> results) {
                if (results != null) {
                    rowsByProfile.put(currentProfile.getId(), results);
                } else {
                    rowsByProfile.remove(currentProfile.getId());
                }
                runningTasks.remove(this);
                notifyProfileLoaded(currentProfile);
            }
        };
        // The thread pool lets several profiles load in parallel. When this method is called on
        // the main thread, onPostExecute can't run before the add below, because it is posted to
        // that same thread.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profile);
        runningTasks.add(task);
    }

    /**
     * Existing rows stay in the map until each new load finishes and replaces or removes them.
     */
    public void loadAllOpportunities(LatLng location) {
        cancelAllTasks();
        for (Profile profile : ProfileStore.getInstance().getActiveProfiles()) {
            loadOpportunities(profile, location);
        }
    }

    /**
     * Does not cancel a load already running for this profile; if one finishes later, its
     * onPostExecute puts rows back.
     */
    public void removeProfileRows(String profileId) {
        rowsByProfile.remove(profileId);
        if (listener != null) {
            listener.onProfileRemoved(profileId);
        }
    }

    private void notifyProfileLoaded(Profile profile) {
        if (listener != null) {
            listener.onProfileLoaded(profile);
        }
    }

    /**
     * Works on an array copy, so entries can be removed from the set during the loop. cancel(true)
     * also interrupts a task that is already running.
     */
    private void cancelAllTasks() {
        Object[] objectArray = runningTasks.toArray();
        for (Object t : objectArray) {
            ((AsyncTask<?, ?, ?>) t).cancel(true);
            runningTasks.remove(t);
        }
    }

    /**
     * onImageLoaded and onProfileLoaded are called from onPostExecute on the main thread.
     * onProfileRemoved runs on whichever thread called removeProfileRows.
     */
    public interface OpportunityListener {
        void onImageLoaded(String imageName, Boolean successful);

        void onProfileLoaded(Profile profile);

        void onProfileRemoved(String profileId);
    }
}
