/*
 * Exercises QuotasJSStuff, the quota bridge that the survey page uses, on survey 5001 opened after
 * startup and sync, and also the quota database's upgrade paths. Each bridge call takes a request
 * id first, and answer(web, id, true) reads what the bridge sent back for that id, so ids stay
 * unique within one WebView. The first test records a cell match and a completion on the device
 * and sees cell, table and sample-point progress each rise by one. It then reads the same numbers
 * through the offline report page. The second test builds older database files by hand, reopens
 * them through QuotaDatabaseHelper, and checks the upgrade, the rebuild and the refusal of a wrong
 * key.
 */
package com.cylara.mobiaudit.quotas;

import static com.cylara.mobiaudit.AppTestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.survey.SurveyActivity;

import database.MigrationException;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import server.StandInServer;

/** Quotas from a survey opened in the app (alice's 5001: client 7, location 10, family 1) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuotaJobsTest {

    /**
     * Server address, set once for the class by startServer.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    @Test
    public void quotasFromTheSyncAnsweredThroughTheBridgeUntilTheCellIsFull() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        SurveyActivity survey = AppTestSupport.openSurvey(audit, "5001");
        WebView web = survey.findViewById(com.NEWmobiAudit.R.id.webView1);
        // The bridge is the object registered under JSNativeQuotas on the survey's WebView.
        QuotasJSStuff quotas = (QuotasJSStuff) shadowOf(web).getJavascriptInterface("JSNativeQuotas");
        quotas.getVersion(1);
        assertEquals("2024-01-01 00:00:00", answer(web, 1, true));
        quotas.getFamilies(2);
        assertEquals("[{\"id\":1,\"name\":\"Store visits\"}]", answer(web, 2, true));
        // The cell the page asks for by name, for the survey's own family ("current").
        quotas.getQuotaCell(3, "Not clean", "current", false);
        // Before any local change, cell 2 ("Not clean", answer No to q2) stands at 2 of 3.
        assertEquals("{\"id\":2,\"tbl_idx\":0,\"target\":3,\"progress\":2,\"def\":[{\"q_name\":\"q2\",\"a_name\":\"No\"}]}", answer(web, 3, true));
        quotas.getSamplePointStatus(4, true);
        // The sample point stands at 2 of its target of 4.
        assertEquals("{\"target\":4,\"Progress\":2}", answer(web, 4, true));

        // The survey matches the cell and completes: counted on the device until the next sync.
        quotas.addToQuotaMatchesNotSynced(5, "5001", true, "[2]");
        answer(web, 5, true);
        quotas.addToComplitionTargetsLocal(6, "5001", true);
        answer(web, 6, true);
        quotas.getQuotaCell(7, "Not clean", "current", false);
        // The local match raises cell 2 from 2 to 3, which reaches its target of 3.
        assertTrue(answer(web, 7, true).contains("\"target\":3,\"progress\":3"));
        quotas.getQuotaCompleteDefinitionAndProgress(8, true);
        String tables = answer(web, 8, true);
        // Clean was not matched, so it stays at 2 of 5.
        assertTrue(tables, tables.contains("{\"qc_name\":\"Clean\",\"qc_name_max\":null,\"target\":5,\"progress\":2")
                && tables.contains("{\"qc_name\":\"Not clean\",\"qc_name_max\":null,\"target\":3,\"progress\":3"));
        quotas.getSamplePointStatus(9, true);
        // The local completion raises the sample point from 2 to 3 of 4.
        assertEquals("{\"target\":4,\"Progress\":3}", answer(web, 9, true));

        // The offline report (quota report 2: with the family) reads the same tables through the page's call.
        Intent intent = new Intent(audit, ApplyActivity.class).putExtra("EXTRA_KET_SPECIAL_PAGE", true)
                .putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", ApplyActivity.SpecialPageType.QUOTA_REPORT_2.name())
                .putExtra("EXTRAKEY_PROFILE_ID", AppTestSupport.profile().getId()).putExtra("EXTRA_KET_CLIENT_ID", "7")
                .putExtra("EXTRA_KET_LOCATION_ID", "10").putExtra("EXTRA_KET_FAMILY_ID", "1");
        // QUOTA_REPORT_2 loads the report from the app's assets with the family in its URL as fid.
        WebView report = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get().findViewById(com.NEWmobiAudit.R.id.webView1);
        assertEquals("file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=7&objType=L&objID=10&fid=1", shadowOf(report).getLastLoadedUrl());
        ((QuotasJSStuff) shadowOf(report).getJavascriptInterface("JSNativeQuotas")).getReportData(1, 7, "10", "1");
        String json = answer(report, 1, true);
        assertTrue(json, json.contains("\"project\":\"Acme Retail\"") && json.contains("\"sp_name\":\"Main Street Store\""));
        // completedMobi 1 is the completion counted on the device, and completed 3 is the cell's
        // total including it.
        assertTrue(json, json.contains("{\"cell_id\":2,\"completedMobi\":1,\"completed\":3,\"t_min\":3,\"t_max\":3}"));
        assertTrue(json, json.contains("{\"family\":\"Store visits\",\"target\":4,\"comp_by_you\":1,\"comp_by_you_proj\":1,\"comp_sp\":3,\"completedMobi\":1"));
    }

    /** Older quota databases: from 7 the missing tables and columns are added; below 7 all is rebuilt. The file opens only with its key. */
    @Test
    public void quotaDatabaseUpgradesFromOlderVersions() {
        Context context = MobiAuditBaseApplication.getAppContext();
        // Creating and closing the helper lays down a current file U1quotas keyed "k".
        new QuotaDatabaseHelper(context, "U1", "k").close();
        // The file is reopened raw with the same key and made to look older: three tables dropped,
        // and ProtoSurveyFamilies recreated with only id and name and one row.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("U1quotas").getPath(), "k", null, null);
        db.execSQL("DROP TABLE MystLocationsGroups");
        db.execSQL("DROP TABLE MystLocationsGroupsTargets");
        db.execSQL("DROP TABLE ProtoSurveyFamilies");
        db.execSQL("CREATE TABLE ProtoSurveyFamilies (ProtoSurveyFamilyID BIGINT NOT NULL, ProtoSurveyFamilyName VARCHAR(128), PRIMARY KEY (ProtoSurveyFamilyID))");
        db.execSQL("INSERT INTO ProtoSurveyFamilies VALUES (5, 'Old family')");
        // Version 7 takes the path that adds the missing tables and columns.
        db.setVersion(7);
        db.close();

        QuotaDatabaseHelper helper = new QuotaDatabaseHelper(context, "U1", "k");
        QuotaFamilie family = new QuotaFamilie();
        family.clientId = 7;
        family.id = 6;
        family.name = "New family";
        // These inserts write into the tables that the upgrade had to restore.
        helper.insertFamily(family);
        helper.insertLocationGroup(1, 10);
        // getFamilies(7) lists only family 6 of client 7, not the hand-made row 5; column 1 holds
        // the name.
        Cursor families = helper.getFamilies(7);
        assertTrue(families.moveToFirst());
        assertEquals("New family", families.getString(1));
        assertTrue(!families.moveToNext());
        families.close();
        // A stored version value, which later shows whether a reopen kept or wiped the data.
        helper.updateVersion("v1");
        helper.close();

        db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("U1quotas").getPath(), "k", null, null);
        // Version 6 is below 7, so the next open rebuilds everything: the version reads null and
        // no families remain.
        db.setVersion(6);
        db.close();
        helper = new QuotaDatabaseHelper(context, "U1", "k");
        assertNull(helper.getVersion());
        families = helper.getFamilies(7);
        assertTrue(!families.moveToFirst());
        families.close();
        // An insert into the rebuilt file must still work.
        helper.insertFamily(family);
        helper.close();

        // Another key is refused: the open fails through the migrator instead of reading the file.
        try {
            // The constructor itself throws for a wrong key, so fail runs only if the open
            // succeeded.
            new QuotaDatabaseHelper(context, "U1", "other");
            fail("opened with another key");
        } catch (MigrationException e) {
            // the migrator's compatibility open failed too
        }
    }
}
