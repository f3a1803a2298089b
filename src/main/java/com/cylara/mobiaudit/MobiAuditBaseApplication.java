/*
 * Process-wide application object. onCreate sets the static context and instance, then builds what
 * the static accessors depend on: the content authority, the install-id path, language
 * preferences, image caches, the skip scripts, the geofencing service and a preference listener
 * that starts or stops that service. Version info, the tour flag, the user agent, the install id,
 * the temp survey identifier and the encryption state are read lazily on first use and then cached
 * for the rest of the process. getInstance casts the stored instance to MobiAuditApplication, so
 * it works only when that subclass is the running application.
 */
package com.cylara.mobiaudit;

import com.google.android.gms.security.ProviderInstaller;
import com.facebook.soloader.SoLoader;


import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import app.storage.FileUtils;
import app.i18n.LocalizationManager;
import app.i18n.RemoteLocalizationStore;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import policy.ForegroundServicePolicy;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import net.sqlcipher.database.SQLiteDatabase;
import androidx.multidex.MultiDex;
import component.ComponentHost;
import fileio.StreamUtil;

public class MobiAuditBaseApplication extends Application {

    private static MobiAuditBaseApplication instance;

    public static int shortTimeoutMs = 1000;
    public static int longTimeoutMs = 3000;
    public static boolean debugMode = false;

    public static boolean featureFlag = false;


    public static Integer conflictChoice;
    public static MailboxRow selectedMailbox;
    
    /**
     * Built with soft values in onCreate and null before it; the collector may drop entries under
     * memory pressure, so callers must handle a miss.
     */
    public static Cache<String, Bitmap> bitmapCache;
    public static Cache<String, Bitmap> thumbnailCache;

    public static ArrayList<Survey> surveys;


    public static boolean loggingEnabled = false;
    /**
     * Set by the logcat thread to the file it appends to; stays null when that thread is not
     * started.
     */
    public static FileWriter logWriter;
    public static boolean logcatEnabled = false;


    protected static String contentAuthority = "";

    protected static Context appContext;

    private static Integer versionCode;
    private static String versionName;
    private static String appIdentifier;
    /**
     * Wall-clock milliseconds from markPauseTime, or null after clearLastPauseTime.
     */
    private static Long lastPauseTime;
    /**
     * Null until first read from or written to the "PREFERENCE_TOUR" preference.
     */
    private static Boolean tourShown;

    private static boolean databaseLoaded = false;
    private static String cachedUserAgent = null;

    /**
     * Not reassigned in this class, so skip-script paths come out as "/" followed by the file
     * name.
     */
    private static String storageRoot = "/";

    /**
     * Set only through setLocaleTag; when null or empty, applyCurrentLocale does nothing.
     */
    private String localeTag;

    public static boolean running = true;

    public static SurveyActivity currentSurveyActivity = null;

    /**
     * Null until checkEncryption runs; isEncrypted fills it on demand.
     */
    Boolean databaseEncrypted = null;

    /**
     * Runs the package lookup only while versionCode is null. On failure versionCode becomes 0 and
     * versionName stays null, and neither is retried later.
     */
    private static void loadVersionInfo() {
        if(versionCode == null) {
            try {
                PackageInfo pinfo = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
                versionCode = pinfo.versionCode;
                versionName = pinfo.versionName;
            } catch(Exception ex) {
                ex.printStackTrace();
                versionCode = 0;
            }
        }
    }

    public static void setTourShown(boolean tourShown) {
        MobiAuditBaseApplication.tourShown = tourShown;
        // commit writes synchronously, so the flag is on disk before this returns.
        PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext()).edit().putBoolean("PREFERENCE_TOUR", tourShown).commit();
    }
    
    public static void setConflictChoice(Integer conflictChoice) {
        MobiAuditBaseApplication.conflictChoice = conflictChoice;
    }

    /**
     * Determines the database encryption state from the stored preference or, when it is missing,
     * from whether the "profiles" file exists.
     */
    private void checkEncryption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Once saved, the preference wins on every later start, whatever happens to the "profiles"
        // file afterwards.
        if (prefs.contains("PREF_ENCRYPTED")) {
            databaseEncrypted = prefs.getBoolean("PREF_ENCRYPTED", true);
        } else {
            boolean encrypted = true;
            try {
                FileInputStream fin = openFileInput("profiles");
                fin.close();
                encrypted = false;
            } catch (FileNotFoundException e) {
                // Keep the default true.
                e.printStackTrace();
            } catch (IOException e) {
                // The file was already opened before close failed, so it counts as present,
                // meaning unencrypted.
                encrypted = false;
                e.printStackTrace();
            }

            databaseEncrypted = encrypted;
            prefs.edit().putBoolean("PREF_ENCRYPTED", encrypted).commit();
        }
    }

    private void initProviderInstaller() {
        // Updates the platform security provider in the background; both callbacks are empty, so
        // success and failure are ignored.
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {

            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {

            }
        });
    }

    private void findContentAuthority() {
            try {
                PackageManager pm = getAppContext().getPackageManager();
    
                String pack = getAppContext().getPackageName();
    
                PackageInfo packInfo = pm.getPackageInfo(pack, PackageManager.GET_PROVIDERS);
    
                ProviderInfo[] providers = packInfo.providers;
    
                for (ProviderInfo provider : providers) {
                    if ("com.cylara.mobiaudit.survey.LocalFileContentProvider".equals(provider.name)) {
                        contentAuthority = "content://" + provider.authority;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    
    public static void clearLastPauseTime() {
        MobiAuditBaseApplication.lastPauseTime = null;
    }

    /**
     * The call blocks, throws on the main thread and fails when the advertising service is
     * unavailable; each failure is logged and null is returned, which lets getInstallId fall back.
     */
    public static synchronized String getAdvertisingId(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        
        String id = null;

        try {
            //Use the AdIdProvider to retrieve a device identifier.
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }
    
    public static Context getAppContext() {
        return MobiAuditBaseApplication.appContext;
    }

    public static String getStorageRoot() {
        return storageRoot;
    }

    /**
     * Relative path of the install-id file, set in onCreate; it must be set before the first
     * getInstallId call that needs the fallback.
     */
    protected static String storageKey = "";



    /**
     * A missing or empty file yields a new random UUID, stored Base64-encoded; later calls decode
     * the same file back to that UUID string. It is synchronized so two callers cannot both create
     * one.
     */
    private static synchronized String loadOrCreateInstallId() {
        String config = FileUtils.readFileText(storageKey);

        String uuid;

        if (config == null || config.equals("")) {
            uuid = UUID.randomUUID().toString();

            FileUtils.writeFileAtomically(storageKey, Base64.encode(uuid.getBytes(), Base64.DEFAULT));
        } else {
            //Assuming a UUID here.
            uuid = new String(Base64.decode(config, Base64.DEFAULT));
        }

        return uuid;
    }

    public static String getContentAuthority() {
        return contentAuthority;
    }

    /**
     * Prefers the advertising id and falls back to the stored UUID; the first non-null result is
     * cached for the whole process.
     */
    public static synchronized String getInstallId(Context context) {
		if (appIdentifier == null)
            appIdentifier = getAdvertisingId(context);

        if (appIdentifier == null)
            appIdentifier = loadOrCreateInstallId();
        
        return appIdentifier;
    }

    public static MobiAuditApplication getInstance() {
        return (MobiAuditApplication) instance;
    }

    /**
     * Returns 0 when the package lookup failed.
     */
    public static int getVersionCode() {
        loadVersionInfo();

        return versionCode;
    }

    /**
     * May return null when the package lookup failed.
     */
    public static String getVersionName() {
        loadVersionInfo();

        return versionName;
    }

    public static boolean isTourShown() {
        if (tourShown == null) {
            tourShown = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("PREFERENCE_TOUR", false);
        }

        return tourShown;
    }

    /**
     * Built once and cached. With version code 120 it reads
     * "shopperExperience/MobiAudit/Android/120/<temp
     * id>/<manufacturer>/<model>/<release>/<fingerprint>", and "/WV<version>" is appended when the
     * WebView package is installed. It reads instance, so it needs onCreate to have run.
     */
    public static String getUserAgent() {
        if (cachedUserAgent != null) {
            return cachedUserAgent;
        }

        int vc = getVersionCode();
    	
    	String versionWV = null;
    	
    	try {
    	    PackageInfo pinfo = getAppContext().getPackageManager().getPackageInfo("com.google.android.webview", 0);
    	    if (pinfo != null) {
    	    	versionWV = pinfo.versionName;
    	    }
    	}
    	catch(PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	
        String userAgent = "shopperExperience/MobiAudit/Android/" + vc + "/" + instance.getTempSurveyIdentifier() + "/" + Build.MANUFACTURER+ "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;
        
        if (versionWV != null)
        {
        	userAgent += ("/WV" + versionWV);
        }

        cachedUserAgent = userAgent;
        
        return userAgent;
    }
    
    public static Integer getConflictChoice()
    {
        return conflictChoice;
    }

    /**
     * Loads the SQLCipher native libraries at most once per process; the synchronized flag check
     * stops a second load.
     */
    public static synchronized void initDatabaseLibs(Context context) {
        if (!databaseLoaded) {
            SQLiteDatabase.loadLibs(context);
            databaseLoaded = true;
        }
    }

    private String tempSurveyIdentifier = null;

    /**
     * String form of the system locale seen by the last applyCurrentLocale call, or null before
     * the first one.
     */
    private Object lastLocaleConfig;

    /**
     * Loads the identifier stored in the "Application" preferences, creating it when missing.
     */
    private synchronized void ensureTempSurveyIdentifier() {
        if (tempSurveyIdentifier != null) {
            return;
        }

        // MODE_MULTI_PROCESS makes the stored value visible to the app's other processes, so all
        // of them report the same identifier.
        SharedPreferences prefs = getSharedPreferences("Application", Context.MODE_MULTI_PROCESS);

        String tempId = prefs.getString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", null);

        if (tempId == null) {
            tempId = UUID.randomUUID().toString();

            prefs.edit().putString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", tempId).commit();
        }

        tempSurveyIdentifier = tempId;
    }

    /**
     * If either file is missing, both are copied from assets, overwriting the one that was
     * present. An IOException goes to the caller; onCreate only logs it.
     */
    private void copySkipScripts() throws IOException {
        final String manifest = "SkipsAndTriggers2Execute_manifest.js";
        final String script = "SkipsAndTriggers2Execute.js";

        boolean manifestExists = FileUtils.fileExists(getStorageRoot() + manifest);
        boolean scriptExists = FileUtils.fileExists(getStorageRoot() + script);

        if (!manifestExists || !scriptExists) {
            InputStream defaultManifest = getAssets().open("skips/" + manifest);

            FileUtils.writeFileText(getStorageRoot() + manifest, StreamUtil.readFully(defaultManifest), false);

            InputStream defaultScript = getAssets().open("skips/" + script);

            FileUtils.writeFileText(getStorageRoot() + script, StreamUtil.readFully(defaultScript), false);
        }
    }

    public static boolean isTestBuild() {
        return false;
    }

    /**
     * "de" becomes Locale("de"); "de_DE" or "de-DE" becomes Locale("de", "DE"), because the
     * character at index 2 is skipped. Any other length gives null, and a null tag throws, which
     * applyCurrentLocale guards against.
     */
    public static Locale parseLocale(String localeTag) {
        if (localeTag.length() == 2) {
            return new Locale(localeTag);
        } else if (localeTag.length() == 5) {
            return new Locale(localeTag.substring(0, 2), localeTag.substring(3));
        }

        return null;
    }

    /** When a survey screen or the launcher last went to the background (markPauseTime), or null. */
    public static Long getLastPauseTime() {
        return MobiAuditBaseApplication.lastPauseTime;
    }

    public static void markPauseTime() {
        MobiAuditBaseApplication.lastPauseTime = new Date().getTime();
    }

    /**
     * Updates the application's resources, the JVM default locale and the given context's
     * resources, so lookups through any of them use the new locale.
     */
    private void applyLocale(Context context, Locale locale)
    {
        //Update locale in all places that matter ...
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        Locale.setDefault(locale);
        res.updateConfiguration(conf, dm);

        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    /**
     * Nothing happens unless localeTag parses. The first successful call only records the system
     * locale; later calls re-select the best localization only when the system locale string has
     * changed since the last call.
     */
    public void applyCurrentLocale() {
        if (localeTag == null || localeTag.equals("")) {
            return;
        }

        Context context = this.getBaseContext();

        Locale locale = parseLocale(localeTag);

        if (locale == null) {
            return;
        }

        applyLocale(context, locale);

        //re-select the localization when the system locale changed since the last call
        String currentConfig = Resources.getSystem().getConfiguration().locale.toString();
        if (lastLocaleConfig == null)
        {
            lastLocaleConfig = currentConfig;
        }
        else if (!lastLocaleConfig.equals(currentConfig))
        {
            lastLocaleConfig = currentConfig;

            LocalizationManager.getInstance().selectBestLocalization();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs here, not in onCreate, because classes from secondary dex files must be loadable
        // before the application's own code uses them.
        MultiDex.install(this);
    }

    public String getTempSurveyIdentifier() {
        if (tempSurveyIdentifier == null) {
            ensureTempSurveyIdentifier();
        }

        return tempSurveyIdentifier;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private ComponentHost mainComponent;

    public GeoBroker geoBroker;

    public ComponentHost getMainComponent() {
        return mainComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SoLoader.init(this, false);
        // Runs first, so the stored encryption state is known before anything later in startup.
        checkEncryption();

        applyCurrentLocale();

        // These must be set before findContentAuthority and the lazy static getters, which all go
        // through getAppContext or instance.
        appContext = this.getApplicationContext();
        instance = this;

        findContentAuthority();

        // The path is "Android/data/" + package name + "files/" followed by the fixed file name.
        storageKey = "Android/data/" + getPackageName() + "files" + "/" + "11cb952d76c3";

        ShopperPreferences.getInstance().loadLanguage();
        ShopperPreferences.getInstance().loadCountry();
        ShopperPreferences.getInstance().loadUrl();

        RemoteLocalizationStore.getInstance().loadLastUpdated();

        LocalizationManager.getInstance().selectBestLocalization();
        LocalizationManager.getInstance().loadEnglishFallback();

        // Soft values let the collector reclaim bitmaps under memory pressure instead of running
        // out of memory.
        bitmapCache = CacheBuilder.newBuilder().softValues().build();
        thumbnailCache = CacheBuilder.newBuilder().softValues().build();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Only clears the flag on the first start; nothing else here depends on it.
        if (sp.getBoolean("PREFERENCE_FIRST_RUN", true)) {
            sp.edit().putBoolean("PREFERENCE_FIRST_RUN", false).commit();
        }

        //migrate the old navigation preference to the swipes flag
        if (sp.contains("pref_survey_navigation")) {
            String navigation = sp.getString("pref_survey_navigation", "swipes");

            SharedPreferences.Editor ed = sp.edit();

            // "swipes" gives true and any other stored value gives false; removing the old key
            // makes the migration run once.
            ed.putBoolean("pref_swipes", "swipes".equals(navigation));

            ed.remove("pref_survey_navigation");
            ed.commit();
        }

        // Kept in a field because SharedPreferences holds registered listeners only weakly; a
        // local listener would be collected and stop receiving changes.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if ("pref_oo_geofencing".equals(key)) {
                    if ("on".equals(sharedPreferences.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)))) {
                        Intent geofenceService = new Intent(getAppContext(), GeoFencingService.class);

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getAppContext().startForegroundService(geofenceService);
                        }
                        else
                        {
                            getAppContext().startService(geofenceService);
                        }
                    } else {
                        Intent geofenceService = new Intent(getAppContext(), GeoFencingService.class);
                        stopService(geofenceService);
                    }
                }
            }
        };

        sp.registerOnSharedPreferenceChangeListener(preferenceListener);

        try{
            // A copy failure is only logged, so startup continues without the scripts.
            copySkipScripts();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            final ViewConfiguration config = ViewConfiguration.get(this);

            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);

                // Makes the framework act as if there were no hardware menu key, so the action bar
                // overflow menu appears; any reflection failure is ignored.
                menuKeyField.setBoolean(config, false);
            }
        } catch(Exception ex) {
            //Something bad happened
        }

        if (geoBroker == null) {
            geoBroker = new GeoBroker(this);
        }

        // Runs only when logcatEnabled is already true at this point. The thread appends each
        // logcat line, prefixed with a GMT timestamp, to a file in the external directory named
        // after the start time, and the loop ends when the logcat stream ends.
        if (logcatEnabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process process = null;

                    try {
                        process = Runtime.getRuntime().exec("logcat");

                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                                Date d = new Date();
                        String log = "";

                                String fname = "MobiAuditLog" + d.toGMTString() + ".txt";
                                File logFile = new File(FileUtils.getExternalDir(), fname);

                                FileWriter f = new FileWriter(logFile,true);
                        logWriter = f;
        
                        while ((log = reader.readLine()) != null) {
                            d = new Date();

                            log = d.toGMTString() + log + "\n";

                            f.append(log);
                        }
        
                        // If log closes for some reason
                        this.wait(200);
                            } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }


        // Repeats the listener's start logic for the value stored at launch. On SDK 34 and later
        // it first asks ForegroundServicePolicy, and any exception from starting the service is
        // swallowed.
        if ("on".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)))) {
            Intent geofenceService = new Intent(getAppContext(), GeoFencingService.class);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On SDK 34 and later, the service is only started when the policy allows it.
                boolean canStart =
                    (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ? ForegroundServicePolicy.canStartForeground(getAppContext())
                        : true;

                if (canStart) {
                    try {
                        getAppContext().startForegroundService(geofenceService);
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                getAppContext().startService(geofenceService);
            }
        }

        initProviderInstaller();

        mainComponent = new ComponentHost("main", this);
    }

    /**
     * Lazily runs checkEncryption when the state has not been determined yet.
     */
    public boolean isEncrypted() {
        if (databaseEncrypted == null)
            checkEncryption();

        return databaseEncrypted;
    }

    /**
     * Takes effect on the next applyCurrentLocale call.
     */
    public void setLocaleTag(String localeTag) {
        this.localeTag = localeTag;
    }

    public static boolean geofencingDialogShown = false;

    public static String getContentProviderUrl() {
        return getContentAuthority();
    }

    public static String getAppDir() {
        return getStorageRoot();
    }

    public static String getBasePath() {
        return getStorageRoot();
    }

    public static String getDeviceId(Context context) {
        return getInstallId(context);
    }

    public static boolean isWebDebuggingEnabled() {
        return debugMode;
    }

    private final AuthManager authManager = new AuthManager();

    public AuthManager getAuthManager() {
        return authManager;
    }

    /** Reads the portal's OAuth state, as it was stored in its JSON form. */
    public static class AuthManager {
        /**
         * Malformed JSON yields a fresh, empty AuthState rather than an exception, so callers see
         * an unauthorized state.
         */
        public net.openid.appauth.AuthState readAuthState(String json) {
            try {
                return net.openid.appauth.AuthState.jsonDeserialize(json);
            } catch (org.json.JSONException e) {
                return new net.openid.appauth.AuthState();
            }
        }
    }
}
