/*
 * Checks the survey page's dataset calls on MobiAuditJSStuff against the R-STORES dataset that the
 * startup sync imports. The tests cover filtered select, insert, update and delete, the upload of
 * those changes in the next sync, the upgrade of a version-1 dataset file when a survey queries
 * it, and CSV reading and loading. Filters are sent as ESTree JSON built by equal, and answers are
 * read back by request id through answer.
 */
package com.cylara.mobiaudit.survey;

import static com.cylara.mobiaudit.AppTestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.InboxManager;
import com.google.gson.JsonArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.List;

import app.sync.SyncManager;
import net.sqlcipher.database.SQLiteDatabase;
import server.StandInServer;

/** The local dataset (alice's resource R-STORES, imported by the sync) and CSV resources from a survey opened in the app. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DatasetJobsTest {

    /**
     * Server address, set once for the class by startServer.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    /** The page's filter `column === value` as the ESTree JSON it sends. */
    private static String equal(String column, String jsonValue) {
        // jsonValue is pasted in raw, so a string must bring its own quotes: equal("StoreID",
        // "11") gives a Literal with value 11, while equal("City", "\"Baltimore\"") gives one with
        // "Baltimore".
        return "{\"type\":\"BinaryExpression\",\"operator\":\"===\",\"left\":{\"type\":\"Identifier\",\"name\":\"" + column
                + "\"},\"right\":{\"type\":\"Literal\",\"value\":" + jsonValue + "}}";
    }

    @Test
    public void rowsQueriedChangedAndTheChangesUploadedInTheNextSync() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        SurveyActivity survey = AppTestSupport.openSurvey(audit, "5001");
        WebView web = survey.webView;
        MobiAuditJSStuff page = AppTestSupport.bridge(survey, "MobiAudit");
        page.rawDatasetSelect(1, "R-STORES", "Name", equal("City", "\"Baltimore\""));
        // Before any change, the only Baltimore store is Harbour Store.
        assertEquals("[{\"Name\":\"Harbour Store\"}]", answer(web, 1, true));

        page.rawDatasetInsert(2, "R-STORES", "[{\"StoreID\":13,\"Name\":\"Pier Store\",\"City\":\"Baltimore\",\"Latitude\":39.287,\"Longitude\":-76.615}]");
        // Insert answers "true", while update and delete answer the affected row count, 1 each.
        assertEquals("true", answer(web, 2, true));
        page.rawDatasetUpdate(3, "R-STORES", "{\"Name\":\"Harbour Store East\"}", equal("StoreID", "11"));
        assertEquals("1", answer(web, 3, true));
        page.rawDatasetDelete(4, "R-STORES", equal("StoreID", "10"));
        assertEquals("1", answer(web, 4, true));
        page.rawDatasetSelect(5, "R-STORES", "Name", equal("City", "\"Baltimore\""));
        // After the update, delete and insert, Baltimore holds the renamed store and the new one.
        assertEquals("[{\"Name\":\"Harbour Store East\"},{\"Name\":\"Pier Store\"}]", answer(web, 5, true));
        // An empty Program is no comparison, so the bridge fails with SqlTranslationException, and
        // the failure answer is read with false.
        page.rawDatasetSelect(6, "R-STORES", "StoreID", "{\"type\":\"Program\",\"body\":[]}");
        assertTrue(answer(web, 6, false).contains("SqlTranslationException"));

        // The sync uploads the local changes, and the wait lasts until syncing is false.
        audit.runSync();
        AppTestSupport.until(() -> !SyncManager.getInstance().syncing);
        JsonArray changes = StandInServer.datasetChanges("R-STORES");
        assertEquals(1, changes.size());
        List<String> rows = Arrays.asList(changes.get(0).getAsJsonObject().get("data").getAsString().split("\u001e"));
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("U\u001f11\u001fHarbour Store East\u001fBaltimore")));
        // The delete record holds only D and the key 10.
        assertTrue(rows.toString(), rows.contains("D\u001f10"));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("I\u001f13\u001fPier Store")));
    }

    @Test
    public void datasetFileOfVersionOneUpgradedWhenTheSurveyQueriesIt() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        String id = AppTestSupport.profile().getId();
        // The dataset file is the profile id plus "rawDatasets", opened with the inbox's resource
        // password.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(audit.getDatabasePath(id + "rawDatasets").getPath(),
                InboxManager.getInstance().getInbox(id).getDbPassResources(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("ALTER TABLE \"R-STORES\" RENAME COLUMN mobiauditDatasetStatus TO status"); // as version 1 kept it
        // At version 1, the survey's next open of the file must upgrade it before the query, which
        // then answers as before.
        old.setVersion(1);
        old.close();
        SurveyActivity survey = AppTestSupport.openSurvey(audit, "5001");
        AppTestSupport.<MobiAuditJSStuff>bridge(survey, "MobiAudit").rawDatasetSelect(1, "R-STORES", "Name", equal("City", "\"Baltimore\""));
        assertEquals("[{\"Name\":\"Harbour Store\"}]", answer(survey.webView, 1, true));
    }

    @Test
    public void csvResourceReadAndLoadedIntoATable() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        MobiAuditJSStuff page = AppTestSupport.bridge(AppTestSupport.openSurvey(audit, "5001"), "MobiAudit");
        // Filter keys are column indices, so {"2":"Washington"} matches rows whose third column is
        // Washington, and matching rows come back as arrays of strings.
        assertEquals("[[\"12\",\"Capitol Fuel\",\"Washington\",\"38.8899\",\"-77.0091\"]]", page.readCSVResource("R-STORES", "{\"2\":\"Washington\"}"));
        // The Baltimore rows are loaded into a new table named harbour.
        assertEquals("ok", page.dbLoadCSV("R-STORES", "{\"2\":\"Baltimore\"}", "harbour"));
        // Columns are named by index from ROW0, so with rows shaped as above, ROW1 is the name and
        // ROW3 the latitude.
        assertEquals("[[\"Harbour Store\",\"39.2858\"]]", page.dbExec("SELECT ROW1, ROW3 FROM harbour"));
    }
}
