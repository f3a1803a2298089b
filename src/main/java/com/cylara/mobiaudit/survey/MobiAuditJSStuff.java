/*
 * Exposes Java methods to the survey page's JavaScript through @JavascriptInterface, and every
 * call acts on the SurveyActivity given to the constructor, its profileId, surveyId and survey
 * object, plus the process-wide InboxManager and AttachmentStore singletons. Calls arrive on the
 * WebView bridge thread; methods that touch the UI hop over with runOnUiThread, and slow work runs
 * in an AsyncTask whose onPostExecute reports back through executeOSMCallback with the caller's
 * request id, a success flag and a JSON or error payload. Large survey or prototype XML is handed
 * over in chunks: getSurveyXML or getProtoXML opens the stream and returns the first chunk, then
 * the page alternates getXMLHasMoreInStream and a repeat read call until false, which closes the
 * stream. Audio recording state is a static field on SurveyActivity, so it is shared across
 * activity instances. finish runs its cleanup at most once per bridge object, and manualDestroy
 * must come last because it drops the activity reference.
 */
package com.cylara.mobiaudit.survey;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.MobiAuditSettings;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.FileStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SessionLog;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import audio.AudioPlayer;
import app.database.ProfileDatabase;
import errors.ExceptionFormatter;
import app.i18n.LocaleKey;
import app.i18n.LocalizationManager;
import jsbridge.JsCallFormatter;
import app.sync.SyncManager;
import app.storage.DateUtils;
import app.storage.FileUtils;
import app.storage.GeoUtils;
import app.storage.StorageRouter;
import app.storage.StreamUtils;
import app.storage.UrlEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript interface called from the Survey JS engine
 */
public class MobiAuditJSStuff {
    private static final String TAG = "com.cylara.mobiaudit.survey.MobiAuditJSStuff";
    /**
     * Every bridge method reads this without a null check; manualDestroy sets it to null, so no
     * bridge call may arrive after that.
     */
    private SurveyActivity surveyActivity;
    /**
     * One player per bridge; its completion listener, set in the constructor, forwards to the
     * activity and is removed again in manualDestroy.
     */
    private AudioPlayer audioPlayer = null;
    /**
     * Default preferences of the app, read by getSurveyDisplayMode and getSurveyNavigationMode.
     */
    SharedPreferences sharedPreferences;
    /**
     * Open reader of an XML transfer that is in progress, or null between transfers. Survey and
     * prototype reads share it, together with buf, countRead and reads, so only one transfer can
     * run at a time.
     */
    private InputStreamReader XMLStream;
    /**
     * countRead is the number of chars the last read put into buf; reads counts chunks read in the
     * current transfer, and 0 means the next getSurveyXML or getProtoXML call opens a new stream.
     */
    private int countRead, reads = 0;
    /**
     * Chunk buffer of BUFFER_SIZE chars, allocated when a transfer opens and set to null when
     * getXMLHasMoreInStream reaches the end.
     */
    private char[] buf;
    /**
     * 1024 * 512 = 524288 chars per chunk handed to the page.
     */
    private static final int BUFFER_SIZE = 1024 * 512;
    /**
     * Latch that makes the main part of finish run only once, even if the page calls it again.
     */
    private boolean finishedCalled;
    DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Tells dbInsertRow whether the target table still has to be created; dbLoadCSV resets it to
     * false before each load so the first inserted row creates the table.
     */
    boolean dbTableCreated = false;
    /**
     * Localization source for getStringFromRes and getStringInLang, taken once at construction.
     */
    private LocalizationManager strings;
    public static final double METERS_IN_MILE = 1609.34;
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Wires the audio player's completion event to the activity and caches preferences and
     * localization; nothing here opens files or databases.
     */
    public MobiAuditJSStuff(SurveyActivity activity) {
        surveyActivity = activity;
        audioPlayer = new AudioPlayer();
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playback completion is reported to the activity rather than to the page, so the
                // activity decides how the script learns of it.
                activity.onPlaybackComplete(mp);
            }
        });

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        strings = LocalizationManager.getInstance();
    }

    /**
     * Runs the given SQL as is on the current profile's database and returns all rows as a JSON
     * array of arrays. INTEGER columns come back as Long, FLOAT as Double and every other type
     * through getString, so a row (3, 2.5, 'x') becomes [3,2.5,"x"]. A query that returns no rows
     * yields "[]", while any exception yields "" after printing the stack trace.
     */
    @JavascriptInterface
    public String dbExec(String query) {
        SQLiteDatabase db = null;
        ProfileDatabase dbHelper = null;
        try {
            dbHelper = new ProfileDatabase(MobiAuditBaseApplication.getAppContext(), getProfileId());
            // Opened read-only through ProfileDatabase, which is keyed by the profile id.
            db = dbHelper.openReadable();

            ArrayList<Object> allRows = new ArrayList<>();
            Cursor cursor = db.rawQuery(query, null);
            // moveToFirst is false for an empty result, which skips the loop and leaves allRows
            // empty.
            if (cursor.moveToFirst()) {
                int colCnt = cursor.getColumnCount();
                do {
                    // A fresh array per row, since each one is added to allRows as is and must not
                    // be overwritten by the next row.
                    Object[] colVal = new Object[colCnt];
                    for (int i = 0; i < colCnt; i++) {
                        int type = cursor.getType(i);
                        if (type == Cursor.FIELD_TYPE_INTEGER) {
                            colVal[i] = cursor.getLong(i);
                        } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                            colVal[i] = cursor.getDouble(i);
                        } else {
                            colVal[i] = cursor.getString(i);
                        }
                    }
                    allRows.add(colVal);
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();

            // Gson writes each Object[] as a JSON array, giving [[...],[...]] with one inner array
            // per row.
            return new Gson().toJson(allRows);
        } catch (DatabaseObjectNotClosedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when an exception was caught above.
        return "";
    }

    private String dbEscate(String value) {
        return value.replace("'", "''");
    }

    /**
     * Wraps a table name in double quotes and doubles any embedded double quote, so my"t becomes
     * "my""t" and the name cannot end the identifier early.
     */
    private String dbQuoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Creates a table with one TEXT column per cell of the given row, named ROW0, ROW1 and so on;
     * the cell values themselves are not used. A 3-cell row gives CREATE TABLE "t" ( ROW0 TEXT  ,
     * ROW1 TEXT  , ROW2 TEXT  ). There is no IF NOT EXISTS, so loading into a table that already
     * exists makes execSQL throw and dbLoadCSV return "".
     */
    private void createTable(SQLiteDatabase db, String tableName, String[] columns) {
        // Set before execSQL, so even a failed create stops later rows in the same load from
        // trying again.
        dbTableCreated = true;
        String query = "CREATE TABLE " + dbQuoteIdentifier(tableName) + " ( ";
        boolean first = true;
        int colCount = 0;
        for (String col : columns) {
            // The first flag puts a separator before every column except the first.
            if (!first)
                query += " , ";
            if (first)
                first = false;
            query += "ROW" + colCount + " TEXT ";
            colCount++;
        }
        query += " )";
        db.execSQL(query);
    }

    /**
     * Inserts one row, creating the table from this row's width when it is the first of the load.
     * Every later row must have the same number of cells as the first one, or SQLite rejects the
     * insert and the whole load fails.
     */
    private void dbInsertRow(SQLiteDatabase db, String tableName, String[] columns) {
        if (!dbTableCreated) {
            createTable(db, tableName, columns);
        }

        String query = "INSERT INTO " + dbQuoteIdentifier(tableName) + " VALUES ( ";
        boolean first = true;
        for (String col : columns) {
            // One ? placeholder per cell, so cell text is bound as data and never spliced into the
            // SQL string.
            query += (first ? " ?" : " , ?");
            if (first)
                first = false;
        }
        query += " )";
        // execSQL takes Object[], so the String cells are copied over one by one in the same order
        // as the placeholders.
        Object[] bindArgs = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            bindArgs[i] = columns[i];
        }
        db.execSQL(query, bindArgs);
    }

    /**
     * Parses a CSV resource of the current profile and inserts each row, or each row that passes
     * the filter, into tableName inside one transaction. Returns "ok" when the load completes and
     * also when resourceID is unknown, in which case nothing is loaded; any exception yields "".
     */
    @JavascriptInterface
    public String dbLoadCSV(String resourceID, String filterDef, String tableName) {
        SQLiteDatabase db = null;
        ProfileDatabase dbHelper = null;
        try {
            // filterDef is a JSON object that maps a column index to the exact value required
            // there, and every entry must match. For example {"0":"NY","2":"open"} keeps only rows
            // whose first cell is NY and third cell is open. Null or empty means no filter.
            Set<Map.Entry<Integer, String>> filters = null;
            if (filterDef != null && !filterDef.equals("")) {
                // Gson turns the JSON keys, which are always strings, into Integer keys through
                // the TypeToken.
                HashMap<Integer, String> hm = new Gson().fromJson(filterDef, new TypeToken<HashMap<Integer, String>>() {}.getType());
                filters = hm.entrySet();
            }
            Profile p = surveyActivity.survey.getProfile();
            Resource res = InboxManager.getInstance().getInbox(p.getId()).getResource(resourceID);
            if (res != null) {
                // The resource file name is relative to the storage root, hence the leading slash.
                FileInputStream is = FileUtils.openInputStream("/" + res.getFilename());
                // Header names are given explicitly, so the first line of the file is parsed as
                // data instead of being consumed as a header, and cells are read by index
                // afterwards. Quoting is switched off, so quote characters stay part of the cell
                // text, and a backslash escapes a delimiter.
                CSVFormat custom = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null).withQuoteMode(QuoteMode.NONE);
                // BOMInputStream strips a leading UTF-8 byte order mark so it does not end up in
                // the first cell; with or without one the text is decoded as UTF-8.
                BOMInputStream bomIs = new BOMInputStream(is);
                ByteOrderMark detection = bomIs.getBOM();
                String charset = "UTF-8";
                if (detection != null) {
                    charset = detection.getCharsetName();
                }
                InputStreamReader isr = new InputStreamReader(bomIs, charset);
                // Offsets 0 and 0 start character and record numbering at the beginning of the
                // stream.
                CSVParser csvParser = new CSVParser(isr, custom, 0, 0);
                ArrayList<Object> allRows = new ArrayList<>();
                dbHelper = new ProfileDatabase(MobiAuditBaseApplication.getAppContext(), getProfileId());
                db = dbHelper.openWritable();
                // One transaction around all inserts, so the file is written in a single commit
                // instead of one commit per row.
                db.beginTransaction();
                // Reset for this load, because the flag is shared with any earlier call on the
                // same bridge.
                dbTableCreated = false;
                for (CSVRecord csvRecord : csvParser) {
                    if (filters != null && filters.size() != 0) {
                        boolean filterPass = true;
                        for (Map.Entry<Integer, String> filter : filters) {
                            // CSVRecord.get throws when the filter index is past the end of a
                            // shorter row, which aborts the load and returns "".
                            if (!csvRecord.get(filter.getKey()).equals(filter.getValue())) {
                                filterPass = false;
                                break;
                            }
                        }
                        if (filterPass) {
                            String[] items = CSVRecordToArray(csvRecord);
                            dbInsertRow(db, tableName, items);
                        }
                    } else {
                        String[] items = CSVRecordToArray(csvRecord);
                        dbInsertRow(db, tableName, items);
                    }
                }
                csvParser.close();
                // Only reached when every row was inserted; setTransactionSuccessful before
                // endTransaction is what makes the commit happen instead of a rollback.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "ok";
    }

    /**
     * Same parsing and filtering as dbLoadCSV, but the rows are returned to the page as a JSON
     * array of string arrays instead of being stored. A file holding the lines a,b and c,d with no
     * filter gives [["a","b"],["c","d"]]. An unknown resource or any exception yields "".
     */
    @JavascriptInterface
    public String readCSVResource(String resourceID, String filterDef) {
        try {
            Set<Map.Entry<Integer, String>> filters = null;
            if (filterDef != null && !filterDef.equals("")) {
                HashMap<Integer, String> hm = new Gson().fromJson(filterDef, new TypeToken<HashMap<Integer, String>>() {}.getType());
                filters = hm.entrySet();
            }
            Profile p = surveyActivity.survey.getProfile();
            Resource res = InboxManager.getInstance().getInbox(p.getId()).getResource(resourceID);
            if (res != null) {
                FileInputStream is = FileUtils.openInputStream("/" + res.getFilename());
                CSVFormat custom = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null).withQuoteMode(QuoteMode.NONE);
                BOMInputStream bomIs = new BOMInputStream(is);
                ByteOrderMark detection = bomIs.getBOM();
                String charset = "UTF-8";
                if (detection != null) {
                    charset = detection.getCharsetName();
                }
                InputStreamReader isr = new InputStreamReader(bomIs, charset);
                CSVParser csvParser = new CSVParser(isr, custom, 0, 0);
                ArrayList<Object> allRows = new ArrayList<>();
                for (CSVRecord csvRecord : csvParser) {
                    // A filter map that parsed to zero entries counts as no filter, so every row
                    // is kept.
                    if (filters != null && filters.size() != 0) {
                        boolean filterPass = true;
                        for (Map.Entry<Integer, String> filter : filters) {
                            if (!csvRecord.get(filter.getKey()).equals(filter.getValue())) {
                                filterPass = false;
                                break;
                            }
                        }
                        if (filterPass) {
                            String[] items = CSVRecordToArray(csvRecord);
                            allRows.add(items);
                        }
                    } else {
                        String[] items = CSVRecordToArray(csvRecord);
                        allRows.add(items);
                    }
                }
                csvParser.close();

                // Each String[] becomes a JSON array, and rows may differ in length because each
                // keeps its own cell count.
                return new Gson().toJson(allRows);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public void textBox(final String defValue, final String title, final String callback, final String optionsJSON) {
        surveyActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    // While skipPauseCleanup is true any further textBox or textBoxAtC request is
                    // dropped, so only one text box can be open at a time.
                    if (surveyActivity.skipPauseCleanup)
                        return;
                    JSONObject options = new JSONObject((optionsJSON != null && !"".equals(optionsJSON) ? optionsJSON : "{}"));

                    // Set before the activity starts, so a second call that arrives meanwhile hits
                    // the guard above.
                    surveyActivity.skipPauseCleanup = true;
                    // Only one callback slot exists on the activity, which is why a second request
                    // has to be refused while one is pending.
                    surveyActivity.textBoxCallback = callback;
                    Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
                    intent.putExtra("EXTRAKEY_VALUE", defValue);
                    intent.putExtra("EXTRAKEY_TITLE", title);
                    intent.putExtra("EXTRAKEY_RULETYPE", options.optInt("ruleType", 0));
                    intent.putExtra("EXTRAKEY_STRING_DONE", options.optString("doneString", ""));
                    intent.putExtra("EXTRAKEY_STRING_HINT", options.optString("hintString", ""));
                    intent.putExtra("EXTRAKEY_SINGLE_LINE", options.optBoolean("singleLine", false));
                    // The static currentInstance is pointed at this activity before launching, for
                    // code that reaches it while the text box is in front.
                    SurveyActivity.currentInstance = surveyActivity;
                    // textBox and textBoxAtC use the same request code 34448, so the activity
                    // handles their results the same way.
                    surveyActivity.startActivityForResult(intent, 34448);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as textBoxAtC with startX and startY of 0.
     */
    @JavascriptInterface
    public void textBoxAt(final int left, final int top, final int width, final int height, final String defValue, final String title, final int ruleType, final String callback, final String doneString, final String hintString) {
        textBoxAtC(left, top, width, height, 0, 0, defValue, title, ruleType, callback, doneString, hintString);
    }

    @JavascriptInterface
    public void textBoxAtC(final int left, final int top, final int width, final int height, final int startX, final int startY, final String defValue, final String title, final int ruleType, final String callback, final String doneString, final String hintString) {
        surveyActivity.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    if (surveyActivity.skipPauseCleanup)
                        return;

                    surveyActivity.skipPauseCleanup = true;
                    surveyActivity.textBoxCallback = callback;
                    Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
                    intent.putExtra("EXTRAKEY_VALUE", defValue);
                    intent.putExtra("EXTRAKEY_TITLE", title);
                    intent.putExtra("EXTRAKEY_RULETYPE", ruleType);
                    intent.putExtra("EXTRAKEY_STRING_DONE", doneString);
                    intent.putExtra("EXTRAKEY_STRING_HINT", hintString);
                    SurveyActivity.currentInstance = surveyActivity;
                    surveyActivity.startActivityForResult(intent, 34448);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public String getImageThumb(String id) {
        AttachmentStore cache = AttachmentStore.getInstance();
        return cache.getThumbnailPath(surveyActivity.profileId, surveyActivity.surveyId, id);
    }

    @JavascriptInterface
    public String getGeoLocationsJSON() {
        ArrayList<GeoLocation> allLocations = InboxManager.getInstance().getGeoLocations(getProfileId(), getSurveyId());
        return new Gson().toJson(allLocations);
    }

    @JavascriptInterface
    public String getLocalShopperNote() {
        String ret = surveyActivity.survey.getLocalShopperNote();
        return ret == null ? "" : ret;
    }

    @JavascriptInterface
    public String getCustomPropertiesMapping() {
        List<CustomPropertyMapping> list = surveyActivity.survey.getCustomPropertyMapping();
        if (list != null && list.size() != 0)
            return new Gson().toJson(list);
        return "";
    }

    @JavascriptInterface
    public void getAccurateLocationFix(int callbackId, int accuracyThreshold, int timeout) {
        surveyActivity.requestLocationFix(callbackId, accuracyThreshold, timeout);
    }

    @JavascriptInterface
    public String getDateShouldBeReasonablyPastDaysCount() {
        InboxManager iMgr = InboxManager.getInstance();
        Inbox inbox = iMgr.getInbox(getProfileId());
        String dateShouldBeReasonablyPastDaysCount = inbox.getDateShouldBeReasonablyPastDaysCount();
        return dateShouldBeReasonablyPastDaysCount;
    }

    @JavascriptInterface
    public String getReasonablyPastDateCriteria() {
        InboxManager iMgr = InboxManager.getInstance();
        Inbox inbox = iMgr.getInbox(surveyActivity.profileId);
        String reasonablyPastDateCriteria = inbox.getInboxDetails().dateReasonablyPastCriteria;
        return reasonablyPastDateCriteria;
    }

    @JavascriptInterface
    public String getApplicationUID() {
        MobiAuditBaseApplication base = MobiAuditBaseApplication.getInstance();
        return base.getTempSurveyIdentifier();
    }

    @JavascriptInterface
    public void openSurvey(String surveyId, String profileId, boolean appendToOldSession) {
        surveyActivity.setResultOpenSurvey(surveyId, profileId, appendToOldSession);
        finish();
    }

    /**
     * Builds a JavaScript object literal with unquoted keys, so the text is meant to be evaluated
     * as script rather than passed to JSON.parse. A time of 0 is replaced by the current time in
     * milliseconds. A fix at 51.5, -0.12 with accuracy 8 and time 0 gives
     * {latitude:51.5,longitude:-0.12,accuracy:8.0,timestamp:<now>}.
     */
    public String locationToJSON(Location loc) {
        String result = "{";
        result += "latitude:" + loc.getLatitude()
                + ",longitude:" + loc.getLongitude()
                + ",accuracy:" + loc.getAccuracy()
                + ",timestamp:" + (loc.getTime() == 0 ? System.currentTimeMillis() : loc.getTime())
                + "}";
        return result;
    }

    @JavascriptInterface
    public String getLocation() {
        Location loc = MobiAuditBaseApplication.getInstance().geoBroker.getCurrentLocationN();
        if (loc == null) {
            return null;
        }
        return locationToJSON(loc);
    }

    @JavascriptInterface
    public String isPlannedDatePassed() {
        return surveyActivity.survey.isPlannedDatePassed() ? "true" : "false";
    }

    @JavascriptInterface
    public String isStartDatePassed() {
        return surveyActivity.survey.isStartDatePassed() ? "true" : "false";
    }

    @JavascriptInterface
    public String getStartUtcAsLocalString() {
        return DateUtils.formatUtcAsLocal(surveyActivity.survey.getStartUtcDate());
    }

    @JavascriptInterface
    public boolean getShouldDisplayV3SurveySummary() {
        return true;
    }

    @JavascriptInterface
    public String getTheme() {
        String ret = "";
        return ret;
    }

    @JavascriptInterface
    public String getThemeCss() {
        String cssPath = MobiAuditBaseApplication.getAppDir() + "themeUpdate.css";
        File cssFile = new File(FileUtils.getRootDir(), cssPath);
        return MobiAuditBaseApplication.getContentProviderUrl() + cssFile.getPath() + "?" + UUID.randomUUID().toString();
    }

    @JavascriptInterface
    public int getSDKInt() {
        int ret = Build.VERSION.SDK_INT;
        return ret;
    }

    @JavascriptInterface
    public String getAttachmentKeysJSON() {
        try {
            AttachmentStore cache = AttachmentStore.getInstance();
            HashMap<String, AttachmentImage> list = cache.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);
            for (AttachmentImage imgData : list.values()) {
                imgData.setUrlForSurveyWebView(MobiAuditBaseApplication.getContentProviderUrl() + "/attachment/" + surveyActivity.profileId + "/" + surveyActivity.surveyId + "/" + imgData.getId());
            }
            String ret = new Gson().toJson(list);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public void setAttachmentKeysJSON(String keysJSON) {
        AttachmentStore cache = AttachmentStore.getInstance();
        cache.writeAttachmentsJson(surveyActivity.profileId, surveyActivity.surveyId, keysJSON);
    }

    /**
     * Tells whether any stored attachment's original name, with its last extension removed, equals
     * name. photo.jpg is compared as photo and a.b.jpg as a.b. Entries without an original name
     * are skipped, and a null set means nothing is taken.
     */
    private static boolean attachmenNameTaken(String name, Set<Map.Entry<String, AttachmentImage>> attachments) {
        if (attachments == null) {
            return false;
        }
        for (Map.Entry<String, AttachmentImage> entry : attachments) {
            String originalName = entry.getValue().getOriginalName();
            // A name without an extension is compared whole.
            if (originalName != null && originalName.substring(0, originalName.lastIndexOf('.') < 0 ? originalName.length() : originalName.lastIndexOf('.')).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the base name, suffixed with "_N" if needed, so that it does not clash with an existing attachment.
     */
    public static String getFirstFreeAttachmentName(String baseName, String profileId, String surveyId) {
        Set<Map.Entry<String, AttachmentImage>> attachments = AttachmentStore.getInstance().loadAttachments(profileId, surveyId).entrySet();
        int index = 0;
        String name;
        do {
            name = baseName + (index > 0 ? "_" + index : "");
            index++;
        } while (attachmenNameTaken(name, attachments));
        return name;
    }

    /**
     * Builds capture settings in three layers: a copy of the default settings, then what the page
     * asked for merged over them, then the forced settings merged last, so forced values always
     * win over the request. A null settingsJSON gives an empty request and keeps the defaults.
     */
    private CaptureAttachmentSettings parseSettings(String settingsJSON) {
        CaptureAttachmentSettings settings = new CaptureAttachmentSettings(MobiAuditSettings.DEFAULT_CAPTURE_SETTINGS);
        CaptureAttachmentSettings requested = settingsJSON == null ? new CaptureAttachmentSettings() : new Gson().fromJson(settingsJSON, CaptureAttachmentSettings.class);
        Boolean captureToInternal = requested.captureToInternal;
        if (captureToInternal != null && captureToInternal) {
            // Capturing to internal storage rules out third-party capture apps
            Boolean disallowed = Boolean.FALSE;
            requested.allow3rdPartyImageCapture = disallowed;
            requested.allow3rdPartyAudioRecorders = disallowed;
            requested.allow3rdPartyVideoRecorders = disallowed;
        }
        settings.merge(requested);
        settings.merge(MobiAuditSettings.FORCED_CAPTURE_SETTINGS);
        return settings;
    }

    @JavascriptInterface
    public void appendViewState(String viewState) {
        FileStore.saveViewState(getProfileId(), getSurveyId(), viewState,
                surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    @JavascriptInterface
    public void overwriteViewState(String viewState) {
        FileStore.deleteViewState(getProfileId(), getSurveyId());
        FileStore.saveViewState(getProfileId(), getSurveyId(), viewState,
                surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    @JavascriptInterface
    public String getViewState() {
        return FileStore.readViewState(getProfileId(), getSurveyId(),
                surveyActivity.survey.getProfile().isEncrytedFileFormatV2());
    }

    @JavascriptInterface
    public void captureAttachmentWithName(String successCallback, String failCallback, String qid, String attachmentName) {
        captureAttachmentWithNameAndSettings(successCallback, failCallback, qid, attachmentName, null);
    }

    @JavascriptInterface
    public void captureAttachmentWithNameAndSettings(String successCallback, String failCallback, String qid, String attachmentName, String settingsJSON) {
        CaptureAttachmentSettings settings = parseSettings(settingsJSON);
        surveyActivity.surveyMediaCapture.setAttachmentName(attachmentName);
        surveyActivity.surveyMediaCapture.setCaptureSettings(settings);
        surveyActivity.audioAttachmentHandler.setFileNameTemplate(attachmentName);
        surveyActivity.audioAttachmentHandler.setAttachmentSettings(settings);
        surveyActivity.showFileChooser(successCallback, failCallback, qid, settings);
    }

    @JavascriptInterface
    public void captureAudio(String parentId, String callback, String type) {
        // Intentionally empty.
    }

    @JavascriptInterface
    public void captureImage(String successCallback, String failCallback, String qid) {
        captureAttachmentWithName(successCallback, failCallback, qid, null);
    }

    /**
     * Reads the GPS coordinates from the EXIF data of the given attachments and passes them as JSON
     * to the callback script, in place of its "%s" placeholder.
     *
     * @param attachmentIds    comma separated list of attachment IDs
     * @param callbackTemplate script containing the "%s" placeholder
     */
    @JavascriptInterface
    public String fetchAttachmentsExifData(final String attachmentIds, final String callbackTemplate) {
        // execute() uses AsyncTask's default serial executor, unlike the other background methods
        // here, which use THREAD_POOL_EXECUTOR.
        new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JsonObject allCoordinates = new JsonObject();
                    // An empty id string splits into one empty id, which is not in the map and so
                    // comes back as null.
                    String[] ids = attachmentIds.split(",");
                    HashMap<String, AttachmentImage> attachments = AttachmentStore.getInstance().loadAttachments(getProfileId(), getSurveyId());
                    for (String id : ids) {
                        AttachmentImage image = attachments.get(id);
                        JsonObject coordinates = new JsonObject();
                        if (image == null) {
                            allCoordinates.add(id, JsonNull.INSTANCE);
                            continue;
                        }
                        // StorageRouter picks internal or shared storage from the attachment's own
                        // flag.
                        File file = StorageRouter.fileFor(image.isInternalFile(), image.getFilename());
                        try {
                            // Any failure to read the EXIF data only nulls this id; the loop goes
                            // on with the rest.
                            ExifInterface exif = new ExifInterface(file.getPath());
                            // GPSLatitude and GPSLongitude are the standard EXIF tag names,
                            // holding degree, minute and second rationals that GpsCoordinateParser
                            // converts.
                            String latitude = exif.getAttribute("GPSLatitude");
                            String longitude = exif.getAttribute("GPSLongitude");
                            if (latitude != null && longitude != null) {
                                coordinates.addProperty("lat", GpsCoordinateParser.parse(latitude));
                                coordinates.addProperty("lon", GpsCoordinateParser.parse(longitude));
                            } else {
                                coordinates.add("lat", JsonNull.INSTANCE);
                                coordinates.add("lon", JsonNull.INSTANCE);
                            }
                        } catch (Exception e) {
                            allCoordinates.add(id, JsonNull.INSTANCE);
                            continue;
                        }
                        allCoordinates.add(id, coordinates);
                    }
                    result = allCoordinates.toString();
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // On error, or when no result was built, the callback still runs, with an empty
                // string.
                String json = result;
                if (error != null || json == null) {
                    json = "";
                }
                try {
                    // The JSON is encoded with UrlEncoder and wrapped in unescape('...'), so its
                    // quotes and braces travel inside one single-quoted literal. A template
                    // onExif("%s") becomes onExif(unescape('...')).
                    String script = callbackTemplate.replace("\"%s\"", "unescape('" + UrlEncoder.encode(json) + "')");
                    surveyActivity.evaluateScript(script);
                } catch (Exception e) {
                    // ignored
                }
            }
        }.execute();
        // The answer only ever reaches the page through the callback script.
        return null;
    }

    /**
     * @param surveyIds comma separated list of survey IDs
     */
    @JavascriptInterface
    public void getAttachments(final int requestCode, final String surveyIds) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Inbox inbox = InboxManager.getInstance().getInbox(getProfileId());
                    HashMap<String, Survey> byServerID = inbox.getSurveysByServerSurveyId();
                    HashMap<String, Survey> byID = inbox.getSurveysById();
                    ArrayList<InboxAPIAttachment> allAttachments = new ArrayList<>();

                    if (surveyIds == null || "".equals(surveyIds))
                        throw new Exception("Invalid argument!");

                    String[] arr = surveyIds.split(",");
                    for (String surveyId : arr) {
                        Survey survey = byServerID.get(surveyId);
                        if (survey == null) {
                            survey = byID.get(surveyId);
                        }

                        if (survey == null)
                            continue;

                        AttachmentStore cache = AttachmentStore.getInstance();
                        Map<String, AttachmentImage> imgs = cache.loadAttachments(getProfileId(), survey.getId());

                        if (imgs == null || imgs.size() == 0)
                            continue;

                        for (AttachmentImage img : imgs.values()) {
                            InboxAPIAttachment converted = new InboxAPIAttachment();
                            // The instance id is always the server id, even when the survey was
                            // matched by its local id.
                            converted.setSurveyInstanceID(survey.getServerID());
                            converted.setAttachmentID(img.getId());
                            String fileName = img.getOriginalName();
                            String fileExt = "";
                            // indexOf > 0 leaves names that start with a dot whole, so .hidden
                            // keeps its full name and an empty extension, while a.b.jpg gives the
                            // name a.b and the extension jpg.
                            if (fileName.indexOf('.') > 0) {
                                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                                fileExt = img.getOriginalName().substring(img.getOriginalName().lastIndexOf('.') + 1);
                            }
                            converted.setFileName(fileName);
                            converted.setFilePath(img.getOriginalName());
                            converted.setContentType(img.getAttachmentMimeType());
                            converted.setPassword(img.getPassword());
                            converted.setAttachmentPosition(img.getAttachmentPosition());
                            // The question id fills both the full internal id and the prototype
                            // question id.
                            converted.setInternalIDFull(img.getQid());
                            converted.setProtoQuestionID(img.getQid());
                            converted.setFileSizeInBytes(img.getFileSizeInBytes());
                            converted.setFileExtension(fileExt);
                            // A creation time of 0 means unknown, so the date attached is left
                            // unset.
                            if (img.getTimeCreated() != 0) {
                                converted.setDateAttached(DateUtils.formatDateTime(new Date(img.getTimeCreated())));
                            }

                            converted.setSurveyImageWidth(img.getSurveyImageWidth());
                            converted.setSurveyImageHeight(img.getSurveyImageHeight());

                            allAttachments.add(converted);
                        }
                    }
                    result = new Gson().toJson(allAttachments);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, where the callback script is evaluated.
                if (error != null) {
                    executeOSMCallback(requestCode, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(requestCode, true, result);
                }
            }
        };
        // Runs on the shared thread pool, so several such requests can run in parallel.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void getCustomProperties(final int requestCode, final String surveyIds) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Inbox inbox = InboxManager.getInstance().getInbox(getProfileId());
                    HashMap<String, Survey> byServerID = inbox.getSurveysByServerSurveyId();
                    HashMap<String, Survey> byID = inbox.getSurveysById();
                    ArrayList<InboxAPICustomProperty> allProperties = new ArrayList<>();

                    if (surveyIds == null || "".equals(surveyIds))
                        throw new Exception("Invalid argument!");

                    String[] arr = surveyIds.split(",");
                    for (String surveyId : arr) {
                        Survey survey = byServerID.get(surveyId);
                        if (survey == null) {
                            survey = byID.get(surveyId);
                        }

                        if (survey == null)
                            continue;

                        List<InstanceCustomProperty> props = survey.getInstanceCustomProperties();
                        if (props == null || props.size() == 0)
                            continue;

                        for (InstanceCustomProperty prop : props) {
                            // Property ids are parsed as integers, so one non-numeric id fails the
                            // whole request and is reported as an error.
                            InboxAPICustomProperty converted = new InboxAPICustomProperty(Integer.parseInt(prop.getId()), prop.getValue(), surveyId, prop.getName());
                            allProperties.add(converted);
                        }
                    }
                    result = new Gson().toJson(allProperties);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(requestCode, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(requestCode, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public String getContentProviderURL() {
        return MobiAuditBaseApplication.getContentProviderUrl();
    }

    @JavascriptInterface
    public void debugSync() {
        SyncManager.getInstance().start(true);
    }

    @JavascriptInterface
    public String getDistanceFromCurrentLocation() {
        final LocationWithDistance resultData = new LocationWithDistance();
        Gson mapper = new Gson();

        Location loc = MobiAuditBaseApplication.getInstance().geoBroker.getCurrentLocationN();
        if (loc == null) {
            resultData.setStatus(-2);
        } else {
            resultData.setLocation(loc);
            LatLng pos = surveyActivity.survey.getLatLng();
            String accuracy = surveyActivity.survey.getAccuracy();
            if (pos != null && "G".equals(accuracy)) {
                double distance = GeoUtils.distanceToLatLng(loc, pos);
                resultData.setDistance(Math.abs(distance * METERS_IN_MILE));
            } else {
                resultData.setStatus(-1);
            }
        }

        return mapper.toJson(resultData);
    }


    @JavascriptInterface
    public void setAllowPickFileAttachment(boolean allowPickingImage) {
        surveyActivity.setAllowPickingImage(allowPickingImage);
    }

    @JavascriptInterface
    public String getVideoMeta(String filename) {
        return surveyActivity.audioAttachmentHandler.loadMetadata(filename);
    }

    @JavascriptInterface
    public String getAudioMeta(String filename) {
        return surveyActivity.audioAttachmentHandler.loadMetadata(filename);
    }

    @JavascriptInterface
    public String getCommentReturnValue() {
        return surveyActivity.resultValue;
    }

    @JavascriptInterface
    public void discard() {
        AuditLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "DISCARD", "Survey is discarded.");

        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                discardSurvey(true);
            }
        });
    }

    /**
     * Practice surveys are left alone. A survey that is or was temporary is removed from the inbox
     * and its files deleted. Any other survey is reset in place: parsed XML cleared, geo locations
     * emptied, every attachment flagged deleted, mapped custom property values blanked, work and
     * warnings cleared, then the inbox is saved. Exceptions are printed and swallowed, so the
     * caller is never told whether the reset finished.
     */
    public void discardSurvey(boolean addDiscard) {
        try {
            InboxManager iMgr = InboxManager.getInstance();
            if (surveyActivity.survey.isPractice()) {
                return;
            }
            Survey discard = surveyActivity.survey;
            if (discard.isTemp() || discard.wasTemp()) {
                // A survey that is no longer temporary but was has its server id added to the
                // profile's discarded list, and the profile store is saved so the entry persists.
                if (!discard.isTemp()) {
                    Profile p = discard.getProfile();
                    p.discardedAdd(discard.getServerID());
                    ProfileStore.getInstance().save();
                }
                // Remove survey from profile avail surveys
                Inbox inbox = InboxManager.getInstance().getInbox(getProfileId());
                // The survey leaves the inbox and the inbox is saved before its files are deleted,
                // so a failed delete does not bring the survey back.
                inbox.removeSurvey(discard);
                saveInbox();
                discard.deleteSurveyFiles();
                return;
            }

            discard.setParsedXML("");

            iMgr.putGeoLocations(getProfileId(), getSurveyId(), new ArrayList<GeoLocation>());

            AttachmentStore cache = AttachmentStore.getInstance();

            HashMap<String, AttachmentImage> attachments = cache.getAttachments(discard.getProfile(), discard);

            // Iterates over a copy of the keys; attachments are only flagged, never removed from
            // the map, so they are still stored with the deleted flag set.
            for (String key : attachments.keySet().toArray(new String[]{})) {
                AttachmentImage imgData = attachments.get(key);
                imgData.setDeleted(true);
            }
            cache.saveAttachments(discard.getProfile(), discard, attachments);

            discard.hasAttachments = false;

            List<CustomPropertyMapping> mapping = discard.getCustomPropertyMapping();
            if (mapping != null) {
                // Only properties named in the mapping are cleared. With mapping ids {7}, property
                // 7 becomes "" while property 9 keeps its value.
                Set<String> ids = new HashSet<>();

                for (CustomPropertyMapping map : mapping) {
                    ids.add(map.getPropertyId());
                }

                List<CustomProperty> propList = discard.getCustomProperties();
                if (propList != null) {
                    for (CustomProperty prop : propList) {
                        if (ids.contains(prop.getId())) {
                            prop.setValue("");
                        }
                    }
                }
            }

            discard.setWork(null);
            discard.setWarnings(0);
            // Marked saved after the reset, so it is written out by saveInbox below.
            discard.setSaved(true);

            // screenOut passes false, so a screen-out is not also counted as a discard.
            if (addDiscard)
                discard.addDiscard();
            saveInbox();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setSurveyXML(String surveyXML) {
        Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
        Survey currentSurvey = inbox.getSurveyById(surveyActivity.surveyId);
        FileStore.saveSurvey(getProfileId(), getSurveyId(), surveyXML);
        currentSurvey.setWork("1");
        currentSurvey.setSaved(true);
    }

    @JavascriptInterface
    public String getSurveyXML() {
        if (reads == 0) {

            if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
                try {
                    XMLStream = new InputStreamReader(StreamUtils.decryptStream(FileStore.openSurveyStream(getProfileId(), getSurveyId())), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                XMLStream = FileStore.openSurveyReader(getProfileId(), getSurveyId());
            }
            buf = new char[BUFFER_SIZE];
            try {
                countRead = XMLStream.read(buf);
                // An empty file returns "" and leaves reads at 0.
                if (countRead == -1) {
                    return "";
                }
                // The zero written after the data lies outside the range the String below is built
                // from, so it never reaches the page.
                if (countRead < BUFFER_SIZE)
                    buf[countRead] = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Non-zero reads marks the transfer as open, so later calls return buf instead of
            // reopening the file.
            reads++;
        }
        String ret = new String(buf, 0, countRead);
        return ret;
    }

    @JavascriptInterface
    public String getAppDir() {
        return MobiAuditBaseApplication.getAppDir();
    }

    @JavascriptInterface
    public String getProtoXML() {
        if (reads == 0) {
            if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
                try {
                    XMLStream = new InputStreamReader(StreamUtils.decryptStream(FileStore.openProtoStream(getProfileId(), getProtoId())), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                XMLStream = FileStore.openProtoReader(getProfileId(), getProtoId());
            }
            buf = new char[BUFFER_SIZE];
            try {
                countRead = XMLStream.read(buf);
                if (countRead == -1) {
                    return "";
                }
                if (countRead < BUFFER_SIZE)
                    buf[countRead] = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
            reads++;
        }
        String ret = new String(buf, 0, countRead);
        return ret;
    }

    @JavascriptInterface
    public boolean getXMLHasMoreInStream() {
        if (XMLStream == null)
            return false;
        try {
            countRead = XMLStream.read(buf);
            if (countRead > 0) {
                if (countRead < BUFFER_SIZE)
                    buf[countRead] = 0;
                reads++;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            XMLStream.close();
            XMLStream = null;
            reads = 0;
            buf = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @JavascriptInterface
    public String getProfileURL() {

        // Looks the profile up in ProfileStore by the activity's profile id and returns its URL.
        Profile p = ProfileStore.getInstance().getProfile(getProfileId());
        return p.getUrl();

    }

    @JavascriptInterface
    public String getProfileId() {
        return surveyActivity.profileId;
    }

    @JavascriptInterface
    public String getProtoId() {
        return surveyActivity.protoId;
    }

    @JavascriptInterface
    public String getSurveyId() {
        return surveyActivity.surveyId;
    }

    @JavascriptInterface
    public String getSurveyParameter() {
        return surveyActivity.getSurveyParam();
    }

    @JavascriptInterface
    public String getSurveyDisplayMode() {
        String ret = sharedPreferences.getString("pref_survey_display", surveyActivity.getString(R.string.pref_survey_display_default));
        return ret;
    }

    @JavascriptInterface
    public String getUILanguage() {
        LocaleKey localeKey = LocalizationManager.getInstance().getCurrentLocale();
        if (localeKey == null) {
            return null;
        }
        return localeKey.getCode();
    }

    @JavascriptInterface
    public String getUsersLanguage() {
        String language = ShopperPreferences.getInstance().getLanguage();

        if (language != null) {
            return language.toLowerCase(Locale.US);
        } else {
            return "";
        }
    }

    @JavascriptInterface
    public String getUsername() {
        return surveyActivity.survey.getProfile().getUsername();
    }

    @JavascriptInterface
    public String getSurveySummary() {
        return FileStore.readSurveySummary(getProfileId(), getSurveyId());
    }

    @JavascriptInterface
    public String getUserAgent() {
        return MobiAuditBaseApplication.getUserAgent();
    }

    @JavascriptInterface
    public String getSurveyNavigationMode() {
        boolean isSurveyNavigationSwipes = sharedPreferences.getBoolean("pref_swipes", true);

        return isSurveyNavigationSwipes ? "swipes" : "buttons";
    }

    @JavascriptInterface
    public void setBackButtonPressedCallback(String funcName) {
        surveyActivity.backButtonPressedCallback = funcName;
    }

    @JavascriptInterface
    public void decline() {
        Intent intent = new Intent();
        intent.putExtra("EXTRAKEY_SURVEY_ID", surveyActivity.surveyId);
        intent.putExtra("EXTRAKEY_PROFILE_ID", surveyActivity.profileId);
        surveyActivity.setResult(3452, intent);
    }

    @JavascriptInterface
    public void getSurveys(final int requestCode) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Inbox inbox = InboxManager.getInstance().getInbox(getProfileId());
                    ArrayList<Survey> surveys = inbox.getSurveys();
                    result = new Gson().toJson(surveys);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(requestCode, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(requestCode, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void updateCustomProperties(String jsonString) {
        try {
            JSONArray propsArray = new JSONArray(jsonString);
            List<CustomProperty> surveyProperties = surveyActivity.survey.getCustomProperties();
            List<InstanceCustomProperty> instanceProperties = surveyActivity.survey.getInstanceCustomProperties();

            List<CustomPropertyMapping> mapping = surveyActivity.survey.getCustomPropertyMapping();
            HashMap<String, String> newProperties = new HashMap<>();

            for (CustomPropertyMapping map : mapping) {
                // Property id to name, used only to name newly added instance properties.
                newProperties.put(map.getPropertyId(), map.getPropertyName());
            }
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject prop = propsArray.getJSONObject(i);

                String id = prop.getString("propertyID");
                String value = prop.getString("value");

                for (CustomProperty current : surveyProperties) {
                    if (current.getId() != null && current.getId().equals(id)) {
                        current.setValue(value);
                        break;
                    }
                }

                boolean foundInstance = false;
                for (InstanceCustomProperty current : instanceProperties) {
                    if (current.getId() != null && current.getId().equals(id)) {
                        current.setValue(value);
                        foundInstance = true;
                        break;
                    }
                }

                if (!foundInstance) {
                    InstanceCustomProperty prop2 = new InstanceCustomProperty();
                    prop2.setId(id);
                    prop2.setValue(value);
                    prop2.setName(newProperties.get(id));
                    instanceProperties.add(prop2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean getAllowPickingVideoDefault() {
        return MobiAuditSettings.DEFAULT_CAPTURE_SETTINGS.allowPickingVideo;
    }

    @JavascriptInterface
    public void hideSoftKeyboard() {
        surveyActivity.hideKeyboard();
    }

    @JavascriptInterface
    public void incrementSuspendCounter() {
        surveyActivity.survey.incrementSuspendCount();
    }

    @JavascriptInterface
    public void setOnVolumeKeyCallback(String methodName) {
        surveyActivity.volumeKeyCallback = methodName;
    }

    @JavascriptInterface
    public void clearOnVolumeKeyCallback() {
        surveyActivity.volumeKeyCallback = "";
    }

    @JavascriptInterface
    public String getShopperName() {
        Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
        InboxDetails inboxDetails = inbox.getInboxDetails();
        return inboxDetails.fName + " " + inboxDetails.lName;
    }

    @JavascriptInterface
    public String getShopperLogin() {
        Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
        InboxDetails inboxDetails = inbox.getInboxDetails();
        return inboxDetails.login;
    }

    @JavascriptInterface
    public String getShopperEmail() {
        Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
        InboxDetails inboxDetails = inbox.getInboxDetails();
        return inboxDetails.email;
    }

    @JavascriptInterface
    public String getInboxDetails() {
        InboxDetails inboxDetails = InboxManager.getInstance().getInbox(surveyActivity.profileId).getInboxDetails();
        return new Gson().toJson(inboxDetails);
    }

    @JavascriptInterface
    public String getInboxJSON() {
        InboxManager iMgr = InboxManager.getInstance();
        Inbox inbox = iMgr.getInbox(surveyActivity.profileId);
        Survey currentSurvey = inbox.getSurveyById(surveyActivity.surveyId);
        InboxFile inboxFile = new InboxFile();
        Inbox surveyInbox = new Inbox();
        inboxFile.setGeoLocations(iMgr.getGeoLocationsMap(surveyActivity.profileId));
        surveyInbox.setInboxDetails(inbox.getInboxDetails());
        surveyInbox.surveys.add(currentSurvey);
        inboxFile.setInboxJSONLocal(surveyInbox);
        return new Gson().toJson(inboxFile);
    }

    @JavascriptInterface
    public void setOnSwipeLeftCallback(final String functionName) {
        surveyActivity.swipeLeftCallback = functionName;
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surveyActivity.evaluateScript("swipes.onSwipeLeft=unescape(\"" + UrlEncoder.encode(functionName) + "\")");
            }
        });
    }

    @JavascriptInterface
    public void setOnSwipeRightCallback(final String functionName) {
        surveyActivity.swipeRightCallback = functionName;
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surveyActivity.evaluateScript("swipes.onSwipeRight=unescape(\"" + UrlEncoder.encode(functionName) + "\")");
            }
        });
    }

    @JavascriptInterface
    public void setOrientationChangeCallback(String callbackName) {
        // Stores the name of the page function the activity calls on orientation changes.
        surveyActivity.orientationChangeCallback = callbackName;
    }

    @JavascriptInterface
    public String formatDateString(String dateStr) {
        Date date = DateUtils.parseDate(dateStr);
        String formatted = DateUtils.formatDate(date);
        return formatted;
    }

    @JavascriptInterface
    public String formatTimeString(String timeString) {
        return DateUtils.formatTime(DateUtils.parseTime(timeString));
    }

    @JavascriptInterface
    public void setLoadPredefinedOnly(boolean newValue) {
        surveyActivity.survey.setLoadPredefinedOnly(newValue);
        InboxManager iMgr = InboxManager.getInstance();
        iMgr.saveInboxFile(getProfileId());
    }

    @JavascriptInterface
    public boolean isLoadPredefinedOnly() {
        return surveyActivity.survey.isLoadPredefinedOnly();
    }

    @JavascriptInterface
    public boolean isQuotasSupport() {
        return InboxManager.getInstance().getInbox(getProfileId()).isQuotasSupport();
    }

    @JavascriptInterface
    public void setLocalShopperNote(String note) {
        surveyActivity.survey.setLocalShopperNote(note);
        InboxManager iMgr = InboxManager.getInstance();
        iMgr.saveInboxFile(getProfileId());
    }

    @JavascriptInterface
    public void showLoadingDialog(String message) {
        surveyActivity.showProgress(message);
    }

    @JavascriptInterface
    public void hideLoadingDialog() {
        surveyActivity.dismissProgress();
    }

    @JavascriptInterface
    public void writeToBlackBox(String category, String text) {
        AuditLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), category, text);
    }

    @JavascriptInterface
    public void saveInbox() {
        // Save to make sure all data in there.
        surveyActivity.survey.activeTimeStop();
        surveyActivity.survey.totalTimeStop();
        InboxManager iMgr = InboxManager.getInstance();
        iMgr.saveInboxFile(getProfileId());
    }

    @JavascriptInterface
    public void restoreSurvey() {
        // Making sure the inbox holds the activity's survey object
        InboxManager inboxMgr = InboxManager.getInstance();
        Inbox inbox = inboxMgr.getInbox(surveyActivity.profileId);
        Survey jsSurvey = inbox.getSurveyById(surveyActivity.surveyId);
        if (surveyActivity.survey != jsSurvey) {
            inbox.surveys.set(inbox.surveys.indexOf(jsSurvey), surveyActivity.survey);
        }
    }

    public void manualDestroy() {
        // Detaches the completion listener and drops the activity reference; this must be the last
        // call on the bridge.
        audioPlayer.setOnCompletionListener(null);
        surveyActivity = null;
    }

    @JavascriptInterface
    public synchronized boolean startAudioRecording(String fileName) {
        return startAudioRecording(fileName, null);
    }

    @JavascriptInterface
    public synchronized boolean startAudioRecording(String fileName, String questionType) {
        ShopperPreferences prefs = ShopperPreferences.getInstance();
        if (prefs.isEuropean()) {
            return false;
        }

        if (InvalidFilenameChecker.isInvalidFilename(fileName)) {
            AuditLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Invalid filename: " + fileName);
            return false;
        }

        if (!surveyActivity.audioPermissions.isGranted()) {
            surveyActivity.audioPermissions.checkAndRequest();
            return false;
        }

        // The recorder is a static field on SurveyActivity, so a recording started from any
        // activity instance blocks a new one.
        if (SurveyActivity.audioRecorder != null) {
            AuditLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Already recording. Filename requested: " + fileName);
            return false;
        }

        try {
            SurveyActivity.audioRecorder = new AudioRecorder(surveyActivity.survey, fileName, questionType);
            // On a recorder error the static field is cleared, so a new recording can start
            // afterwards.
            SurveyActivity.audioRecorder.setErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int type, int status) {
                    AuditLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error during recording: " + type + " " + status);
                    SurveyActivity.audioRecorder = null;
                }
            });
            return SurveyActivity.audioRecorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            AuditLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R", "Error on start. " + ExceptionFormatter.format(e));
            // Cleared on failure for the same reason, so a failed start never leaves a stuck
            // recorder behind.
            SurveyActivity.audioRecorder = null;
        }
        return false;
    }

    @JavascriptInterface
    public void playAudio(String filename) {
        AttachmentStore cache = AttachmentStore.getInstance();

        HashMap<String, AttachmentImage> attachments = cache.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);
        AttachmentImage attachment = attachments.get(filename);
        File f = StorageRouter.fileFor(attachment.isInternalFile(), attachment.getFilename());
        String path = f.getPath();
        audioPlayer.load(path);
        audioPlayer.play();
    }

    @JavascriptInterface
    public String playVideo(String optionsJSON) {
        try {
            JSONObject videoOptions = new JSONObject(optionsJSON);
            boolean showMediaController;
            int startTime;
            String callback;
            String whatToDoInTheEnd;
            boolean shouldHaveFF;
            boolean canBeStopped;
            boolean showInFullScreen;
            boolean showInImmersiveMode;
            boolean showLoading;
            String filePath;
            if (!videoOptions.has("filePath")
                    || videoOptions.getString("filePath") == null
                    || videoOptions.getString("filePath").isEmpty()) {
                return null;
            } else {
                filePath = videoOptions.getString("filePath");
            }
            if (!videoOptions.has("startTime")) {
                startTime = 0;
            } else {
                startTime = videoOptions.getInt("startTime");
            }
            if (!videoOptions.has("showMediaController")) {
                showMediaController = true;
            } else {
                showMediaController = videoOptions.getBoolean("showMediaController");
            }
            if (!videoOptions.has("shouldHaveFF")) {
                shouldHaveFF = true;
            } else {
                shouldHaveFF = videoOptions.getBoolean("shouldHaveFF");
            }
            if (!videoOptions.has("canBeStopped")) {
                canBeStopped = true;
            } else {
                canBeStopped = videoOptions.getBoolean("canBeStopped");
            }
            if (!videoOptions.has("showInFullScreen")) {
                showInFullScreen = true;
            } else {
                showInFullScreen = videoOptions.getBoolean("showInFullScreen");
            }
            if (!videoOptions.has("showInImmersiveMode")) {
                showInImmersiveMode = true;
            } else {
                showInImmersiveMode = videoOptions.getBoolean("showInImmersiveMode");
            }
            if (!videoOptions.has("showLoading")) {
                showLoading = true;
            } else {
                showLoading = videoOptions.getBoolean("showLoading");
            }
            if (!videoOptions.has("callback")) {
                callback = null;
            } else {
                callback = videoOptions.getString("callback");
            }
            if (!videoOptions.has("whatToDoInTheEnd")) {
                whatToDoInTheEnd = "closeActivity";
            } else {
                whatToDoInTheEnd = videoOptions.getString("whatToDoInTheEnd");
            }

            Intent videoPlayer = new Intent(surveyActivity, VideoPlayerActivity.class);
            videoPlayer.putExtra("startTime", startTime);
            videoPlayer.putExtra("filePath", filePath);
            videoPlayer.putExtra("showMediaController", showMediaController);
            videoPlayer.putExtra("shouldHaveFF", shouldHaveFF);
            videoPlayer.putExtra("canBeStopped", canBeStopped);
            videoPlayer.putExtra("showInFullScreen", showInFullScreen);
            videoPlayer.putExtra("showInImmersiveMode", showInImmersiveMode);
            videoPlayer.putExtra("showLoading", showLoading);
            videoPlayer.putExtra("callback", callback);
            videoPlayer.putExtra("whatToDoInTheEnd", whatToDoInTheEnd);
            // Request code 10101 tells the activity's result handler that the video player has
            // returned.
            surveyActivity.startActivityForResult(videoPlayer, 10101);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public void putSessionAction(String action, String value) {
        SessionLog.logEvent(action, value);
    }

    @JavascriptInterface
    public void startVideoRecorder() {
        Intent videoRecorder = new Intent(surveyActivity, VideoRecorder.class);
        videoRecorder.putExtra("EXTRA_KEY_USE_INTERNAL", "/" + getProfileId() + "/" + getSurveyId() + "/" + UUID.randomUUID() + ".mp4");
        surveyActivity.startActivity(videoRecorder);
    }

    @JavascriptInterface
    public void stopAudio() {
        audioPlayer.stop();
    }

    @JavascriptInterface
    public void stopAudioRecording() {
        try {
            if (SurveyActivity.audioRecorder != null) {
                SurveyActivity.audioRecorder.stopAndSave();
                SurveyActivity.audioRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AuditLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "A RECORD", "Error on stop. " + ExceptionFormatter.format(e));
            SurveyActivity.audioRecorder = null;
        }
    }

    @JavascriptInterface
    public void deleteImage(String imageId) {
        AttachmentStore cache = AttachmentStore.getInstance();

        HashMap<String, AttachmentImage> attachments = cache.loadAttachments(surveyActivity.profileId, surveyActivity.surveyId);
        attachments.get(imageId).setDeleted(true);
        cache.saveAttachmentsMap(surveyActivity.profileId, surveyActivity.surveyId, attachments);

        boolean anyLeftover = false;
        Iterator<String> iterator = attachments.keySet().iterator();
        while (iterator.hasNext()) {
            String keyStr = iterator.next();
            AttachmentImage imgData = attachments.get(keyStr);
            if (!imgData.isDeleted()) {
                anyLeftover = true;
                break;
            }
        }

        surveyActivity.survey.setHasAttachments(anyLeftover);

        surveyActivity.survey.addToImageCount(-1);
    }

    @JavascriptInterface
    public void showDatePicker(String resultCallback) {
        Calendar cal = Calendar.getInstance();
        showDatePicker(resultCallback, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @JavascriptInterface
    public void showDatePicker(String resultCallback, int year, int month, int day) {
        surveyActivity.showDatePicker(resultCallback, year, month, day);
    }

    @JavascriptInterface
    public void showTimePicker(String resultCallback) {
        Calendar c = Calendar.getInstance();
        showTimePicker(resultCallback, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @JavascriptInterface
    public void showTimePicker(String resultCallback, int hour, int minute) {
        surveyActivity.showTimePicker(resultCallback, hour, minute);
    }

    @JavascriptInterface
    public boolean isWebdebuggingEnabled() {
        return MobiAuditBaseApplication.isWebDebuggingEnabled();
    }

    @JavascriptInterface
    public String getStringFromRes(String id) {
        String result = strings.getString(id);
        return result != null ? result : id;
    }

    @JavascriptInterface
    public String getStringInLang(String id, String lang) {
        String result = strings.getStringInLang(id, lang);
        return result != null ? result : id;
    }

    @JavascriptInterface
    public String getTempleteSurveyId() {
        return surveyActivity.survey.getTempleteSurveyId();
    }

    @JavascriptInterface
    public String getVersionCode() {
        return "" + MobiAuditBaseApplication.getVersionCode();
    }

    @JavascriptInterface
    public void setWarningsCount(String warningsCount) {
        try {
            surveyActivity.survey.setWarnings(Integer.parseInt(warningsCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void saveSessionData() {
        try {
            SessionLog.flushSession(surveyActivity.profileId, surveyActivity.surveyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public boolean shouldCheckIfAfterStartDate() {
        InboxManager iMgr = InboxManager.getInstance();
        Inbox inbox = iMgr.getInbox(getProfileId());
        boolean shouldCheckIfAfterStartDate = inbox.getShouldCheckIfAfterStartDate();
        return shouldCheckIfAfterStartDate;
    }

    @JavascriptInterface
    public void setShouldSubmitOnCompleted(boolean value) {
        try {
            Inbox inbox = InboxManager.getInstance().getInbox(surveyActivity.profileId);
            Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
            survey.setShouldSubmitOnCompleted(value);
            try {
                AuditLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "DONE", "Setting completed to " + value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    // Raw data versions.

    @JavascriptInterface
    public void rawDatasetTestInsert(final int identifier, final String resourceName, final int count) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long startedAt = surveyActivity.getDataSession().measureInsertTime(resourceName, count);
                    result = new Gson().toJson(startedAt);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(identifier, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(identifier, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used by every raw dataset call before touching data. The message of the exception reaches
     * the page as the error payload through ExceptionFormatter.
     */
    private Resource checkResourceExists(String resourceName) throws Exception {
        InboxManager iMgr = InboxManager.getInstance();
        Inbox inbox = iMgr.getInbox(surveyActivity.profileId);
        Resource res = inbox.getResource(resourceName);
        if (res == null)
            throw new Exception("No such resource.");
        return res;
    }

    /**
     * Copies every cell by index, so the array length is the record's own cell count and may
     * differ from row to row.
     */
    private String[] CSVRecordToArray(CSVRecord csvRecord) {
        int sz = csvRecord.size();
        String[] rec = new String[sz];
        for (int i = 0; i < sz; i++) {
            rec[i] = csvRecord.get(i);
        }
        return rec;
    }

    @JavascriptInterface
    public void rawDatasetInsert(final int identifier, final String resourceName, final String jsArray) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(resourceName);
                    surveyActivity.getDataSession().insertRows(resource, jsArray);
                    result = new Gson().toJson(true);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(identifier, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(identifier, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void rawDatasetSelect(final int identifier, final String tableName, final String whereClause, final String orderClause) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(tableName);

                    ArrayList<HashMap<String, Object>> all = surveyActivity.getDataSession().queryRows(resource, whereClause, orderClause);
                    result = new Gson().toJson(all);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(identifier, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(identifier, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void rawDatasetDelete(final int identifier, final String resourceName, final String whereClause) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private Integer result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Resource resource = checkResourceExists(resourceName);
                    result = surveyActivity.getDataSession().markRowsDeleted(resource, whereClause);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(identifier, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(identifier, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void rawDatasetUpdate(final int identifier, final String resourceName, final String updateStatement, final String whereClause) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            private Exception error;
            private Integer result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Resource resource = checkResourceExists(resourceName);
                    result = surveyActivity.getDataSession().updateRows(resource, updateStatement, whereClause);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(identifier, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(identifier, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @JavascriptInterface
    public void rawDatasetGetColumns(final int identifier, final String resourceName) {
        AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
            public Exception error;
            public String result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Resource resource = checkResourceExists(resourceName);
                    ArrayList<RawDataSetColumn> columns = resource.getColumns();
                    ArrayList<String> columnNames = new ArrayList<String>();
                    for (RawDataSetColumn column : columns) {
                        columnNames.add(column.getName());
                    }
                    result = new Gson().toJson(columnNames);
                } catch (Exception ex) {
                    error = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (error != null) {
                    executeOSMCallback(identifier, false, ExceptionFormatter.format(error));
                } else {
                    executeOSMCallback(identifier, true, result);
                }
            }
        };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Formats a call to the page with the request identifier and the given values, which the
     * background methods pass as a success flag and a payload. evaluateScript runs on the calling
     * thread; every caller here calls it from onPostExecute, which is the UI thread.
     */
    public void executeOSMCallback(int identifier, Object... params) {
        surveyActivity.evaluateScript(JsCallFormatter.format(identifier, params));
    }

    /**
     * Rotation as an angle in radians about the axis (axisX, axisY, axisZ).
     */
    class AxisAngle {
        double angle;
        double axisX;
        double axisY;
        double axisZ;

        public AxisAngle(double angle, double axisX, double axisY, double axisZ) {
            this.angle = angle;
            this.axisX = axisX;
            this.axisY = axisY;
            this.axisZ = axisZ;
        }
    }

    /**
     * Reads rot in row-major order. A nearly symmetric matrix means the angle is 0 or pi: 0 with
     * axis (1,0,0) when it is also close to identity, otherwise pi with the axis taken from the
     * diagonal. Any other matrix gives the axis from its antisymmetric part and angle
     * acos((trace-1)/2). For 90 degrees about z, rows (0,-1,0),(1,0,0),(0,0,1): s = 2, angle =
     * acos(0) = pi/2 and axis (0,0,1).
     */
    public AxisAngle toAxisAngle(float[] rot) {
        /*
        Converts rotation matrix to AxisAngle
        @input rot - float[] - 3x3 rotation matrix in its first 9 elements
        */
        float[][] mat2D = new float[3][3];

        for (int cntr = 0; cntr < 9; cntr++)
            mat2D[cntr / 3][cntr % 3] = rot[cntr];

        double epsilon = 0.01;
        double epsilon2 = 0.1;

        // The tolerance 0.01 on the antisymmetric part decides whether the matrix counts as
        // symmetric.
        if ((Math.abs(mat2D[0][1] - mat2D[1][0]) < epsilon)
                && (Math.abs(mat2D[0][2] - mat2D[2][0]) < epsilon)
                && (Math.abs(mat2D[1][2] - mat2D[2][1]) < epsilon)) {

            // The looser tolerance 0.1 tests for identity: off-diagonal sums near 0 and trace near
            // 3.
            if ((Math.abs(mat2D[0][1] + mat2D[1][0]) < epsilon2)
                    && (Math.abs(mat2D[0][2] + mat2D[2][0]) < epsilon2)
                    && (Math.abs(mat2D[1][2] + mat2D[2][1]) < epsilon2)
                    && (Math.abs(mat2D[0][0] + mat2D[1][1] + mat2D[2][2] - 3) < epsilon2)) {

                //If the matrix describes Identity matrix, angle is 0
                return new AxisAngle(0, 1, 0, 0);
            }

            double angle = Math.PI;

            // For a rotation by pi the diagonal terms give the squared axis components.
            // diag(1,-1,-1) gives xx = 1 and yy = zz = 0, so the axis is (1,0,0).
            double xx = (mat2D[0][0] + 1) / 2;
            double yy = (mat2D[1][1] + 1) / 2;
            double zz = (mat2D[2][2] + 1) / 2;
            double xy = (mat2D[0][1] + mat2D[1][0]) / 4;
            double xz = (mat2D[0][2] + mat2D[2][0]) / 4;
            double yz = (mat2D[1][2] + mat2D[2][1]) / 4;

            double x = 0, y = 0, z = 0, soa = 0.7071;


            // The root of the largest squared component is taken as the divisor, which keeps the
            // division well away from 0.
            if ((xx > yy) && (xx > zz)) { // m[0][0] is the largest diagonal term
                // When even the largest term is under epsilon, a fixed axis with two components of
                // 0.7071 is used instead.
                if (xx < epsilon) {
                    x = 0;
                    y = soa;
                    z = soa;
                } else {
                    x = Math.sqrt(xx);
                    y = xy / x;
                    z = xz / x;
                }

            } else if (yy > zz) { // m[1][1] is the largest diagonal term
                if (yy < epsilon) {
                    x = soa;
                    y = 0;
                    z = soa;
                } else {
                    y = Math.sqrt(yy);
                    x = xy / y;
                    z = yz / y;
                }
            } else { // m[2][2] is the largest diagonal term so base result on this
                if (zz < epsilon) {
                    x = soa;
                    y = soa;
                    z = 0;
                } else {
                    z = Math.sqrt(zz);
                    x = xz / z;
                    y = yz / z;
                }
            }
            return new AxisAngle(angle, x, y, z);
        }
        double epsilon3 = 0.001; // avoids dividing by a near-zero length

        double s = Math.sqrt((mat2D[2][1] - mat2D[1][2]) * (mat2D[2][1] - mat2D[1][2])
                + (mat2D[0][2] - mat2D[2][0]) * (mat2D[0][2] - mat2D[2][0])
                + (mat2D[1][0] - mat2D[0][1]) * (mat2D[1][0] - mat2D[0][1]));

        if (Math.abs(s) < epsilon3) s = 1;

        // The 2f literal only sets the divisor; the sum is still computed from the float matrix
        // entries.
        double angle =
                Math.acos((mat2D[0][0] + mat2D[1][1] + mat2D[2][2] - 1) / 2f);

        double x = (mat2D[2][1] - mat2D[1][2]) / s;
        double y = (mat2D[0][2] - mat2D[2][0]) / s;
        double z = (mat2D[1][0] - mat2D[0][1]) / s;

        return new AxisAngle(angle, x, y, z);
    }

    @JavascriptInterface
    public boolean viewResource(String resourceName) {
        Profile p = surveyActivity.survey.getProfile();
        Resource res = InboxManager.getInstance().getInbox(p.getId()).getResource(resourceName);
        if (res != null) {
            File f = new File(FileUtils.getRootDir(), "/" + res.getFilename());
            Uri contentUri = FileProvider.getUriForFile(MobiAuditBaseApplication.getAppContext(), MobiAuditBaseApplication.getAppContext().getPackageName() + ".provider", f);
            Intent openFile = new Intent(Intent.ACTION_VIEW);
            openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openFile.setDataAndType(contentUri, res.getContentType());
            openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                surveyActivity.startActivity(openFile);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    @JavascriptInterface
    public String getResource(String resourceName) {
        Profile p = surveyActivity.survey.getProfile();
        Resource res = InboxManager.getInstance().getInbox(p.getId()).getResource(resourceName);
        if (res == null)
            return "";
        String ret = new Gson().toJson(res);
        return ret == null ? "" : ret;
    }

    @JavascriptInterface
    public String getResources() {
        Profile p = surveyActivity.survey.getProfile();
        ArrayList<Resource> res = InboxManager.getInstance().getInbox(p.getId()).getResources();
        if (res == null)
            return "";
        String ret = new Gson().toJson(res);
        return ret == null ? "" : ret;
    }

    @JavascriptInterface
    public void screenOut() {
        AuditLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "SCREENOUT", "Survey is screened out.");

        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // && binds tighter than ||, so this reads (not temp and never temp) or no
                    // template id or practice or empty template id.
                    if (!surveyActivity.survey.isTemp() && !surveyActivity.survey.wasTemp() || surveyActivity.survey.getTempleteSurveyId() == null || surveyActivity.survey.isPractice() || "".equals(surveyActivity.survey.getTempleteSurveyId())) {
                        surveyActivity.survey.addScreenOut();
                    } else {
                        Survey templateSurvey = InboxManager.getInstance().getInbox(getProfileId()).getSurveyById(surveyActivity.survey.getTempleteSurveyId());
                        templateSurvey.addScreenOut();
                        templateSurvey.saved = true;
                    }

                    saveInbox();
                    discardSurvey(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public synchronized void finish() {
        if (!surveyActivity.openingNextSurvey)
            surveyActivity.clearSurveyRecord();
        if (finishedCalled) {
            return;
        }
        finishedCalled = true;
        // Any running recording is stopped and saved before the activity goes away.
        stopAudioRecording();

        try {
            if (surveyActivity.isPracticeMode()) {
                InboxManager iMgr = InboxManager.getInstance();
                Inbox inbox = iMgr.getInbox(getProfileId());
                Survey practiceSurvey = inbox.getSurveyById(getSurveyId());
                AuditLog.log(practiceSurvey.getProfile().getId(), practiceSurvey.getIdForLogs(), "PR END", "Practice ended.");
                practiceSurvey.deleteSurveyFiles();
                inbox.surveys.remove(practiceSurvey);
                iMgr.saveInboxFile(getProfileId());
                surveyActivity.setResult(3455);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!surveyActivity.isPracticeMode()) {
                AuditLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "CLOSE", "Survey saved locally.");
            }
            SyncManager.getInstance().setCurrentUser(null);
            surveyActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    // surveyActive is left true when another survey is being opened.
                    surveyActivity.backFromHeartbeat = true;
                    if (!surveyActivity.openingNextSurvey)
                        SurveyActivity.surveyActive = false;
                    surveyActivity.finish();
                }
            });

            // Playback is stopped on the calling thread, while the activity finishes on the UI
            // thread.
            audioPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String isInPracticeMode() {
        return surveyActivity.isPracticeMode() ? "true" : "false";
    }

    @JavascriptInterface
    public void confirmThreeOptions(String jsonMessage) {
        try {
            JSONObject options = new JSONObject(jsonMessage);
            final String title = options.optString("title", "title");
            final String body = options.optString("message", "message");
            final String posText = options.optString("positive", "positive");
            final String neuText = options.optString("neutral", "neutral");
            final String negText = options.optString("negative", "negative");
            final String callback = options.optString("callback", "console.log");

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(surveyActivity, R.style.AlertDialogStyle);
            DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    String action = null;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            action = "positive";
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            action = "negative";
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            action = "neutral";
                            break;
                    }
                    final String finalAction = action;
                    surveyActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback name and action are pasted into the script as is, with
                            // the action in double quotes.
                            surveyActivity.evaluateScript(callback + "(\"" + finalAction + "\")");
                        }
                    });
                    dialog.dismiss();
                }
            };

            dialogBuilder.setMessage(Html.fromHtml(body)).setCancelable(false)
                    .setTitle(title)
                    .setNegativeButton(negText, clickHandler)
                    .setPositiveButton(posText, clickHandler)
                    .setNeutralButton(neuText, clickHandler);
            AlertDialog warnDialog = dialogBuilder.create();
            warnDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void scanBarcode(String callback) {
        try {
            surveyActivity.startBarcodeScan(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setDefaultScanner(String mode) {
        surveyActivity.setScanBarCodeMode(mode);
    }

    @JavascriptInterface
    public void setGeoLocations(String jsonData) {
        try {
            Gson mapper = new Gson();
            ArrayList<GeoLocation> loc = mapper.fromJson(jsonData, new TypeToken<ArrayList<GeoLocation>>() {}.getType());
            InboxManager.getInstance().putGeoLocations(getProfileId(), getSurveyId(), loc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setAlertOkButton(String str) {
        surveyActivity.setAlertButtonText(str);
    }

    @JavascriptInterface
    public void setAlertTitle(String str) {
        surveyActivity.setAlertTitle(str);
    }

    @JavascriptInterface
    public void testCrash() {
        surveyActivity.finish();
    }

}
