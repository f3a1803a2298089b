/*
 * Drives MobiAudit's inbox through Robolectric against the server that StandInServer starts once
 * for the class, logged in as one account whose inbox holds four surveys. start waits until the
 * inbox adapter reports four rows. The helpers then read items and build rows through that same
 * adapter, so the tests see the order and views the app itself produces. The tests check the sort
 * order and the due texts and colours, tick and apply or clear filter rows, and check the location
 * button with and without an activity that handles a geo intent.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The inbox of carol's surveys (overdue, to accept, undated, planned; two projects, three cities) as MobiAudit shows it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InboxJobsTest {

    /**
     * Written once, before any test runs, and shared by every test's login.
     */
    private static String url;

    @BeforeClass
    public static void server() throws Exception {
        // Started once per class, so every test logs in against the same server data, which must
        // hold the four surveys the assertions name.
        url = StandInServer.startForApp();
    }

    /**
     * Every test starts here.
     */
    private static MobiAudit start() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("carol", "carol-pass", url);
        // The inbox fills only after login and download, so reading the adapter without this wait
        // could see fewer than four rows.
        until(() -> audit.inboxFragment.getListAdapter().getCount() == 4);
        return audit;
    }

    /** The survey ids in the order the inbox's own adapter lists them. */
    private static List<String> shown(MobiAudit audit) {
        ListAdapter adapter = audit.inboxFragment.getListAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is cast to Survey, so an adapter item of another type throws
            // ClassCastException rather than being skipped.
            ids.add(((Survey) adapter.getItem(i)).getId());
        }
        return ids;
    }

    private static View row(MobiAudit audit, String id) {
        // A null convertView makes the adapter build a new view on every call. An id that is not
        // shown gives indexOf -1, and that -1 is passed on as the position.
        return audit.inboxFragment.getListAdapter().getView(shown(audit).indexOf(id), null, audit.inboxFragment.getListView());
    }

    private static String text(View row, int id) {
        // A missing id fails with NullPointerException, and a view that is not a TextView fails
        // with ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects TextView texts depth-first, one per line, hidden views included. For example, a
     * group holding "A" and a subgroup holding "B" gives "A\nB\n".
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        // The instanceof test sits in the loop condition, so a view that is not a group runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void inboxIsSortedAndShowsDueAndOverdue() throws Exception {
        MobiAudit audit = start();
        // overdue first, then the one to accept, then the rest by planned date (none first)
        assertEquals(Arrays.asList("7002", "7003", "7004", "7001"), shown(audit));

        View overdue = row(audit, "7002");
        assertEquals("Store visit", text(overdue, R.id.surveyTitle));
        assertEquals("Overdue", text(overdue, R.id.surveyDueDate));
        // getCurrentTextColor returns an ARGB int, so the expected colour is written with its
        // alpha byte.
        assertEquals(0xfff35a54, ((TextView) overdue.findViewById(R.id.surveyDueDate)).getCurrentTextColor());

        View planned = row(audit, "7001");
        assertEquals("2024-03-01", text(planned, R.id.surveyStartDate));
        // The day count depends on today's date, so only the pattern is checked, such as "Due in
        // 12 days". The text is also passed as the failure message.
        assertTrue(text(planned, R.id.surveyDueDate), text(planned, R.id.surveyDueDate).matches("Due in \\d+ days"));
        assertEquals(0xff92c542, ((TextView) planned.findViewById(R.id.surveyDueDate)).getCurrentTextColor());

        assertEquals("Price check", text(row(audit, "7004"), R.id.surveyTitle));
        // Survey 7004 is listed before 7001, and its due text is a dash instead of a count.
        assertEquals("-", text(row(audit, "7004"), R.id.surveyDueDate));
        // Only the survey that still needs accepting has its Accept visibility asserted here.
        assertEquals(View.VISIBLE, row(audit, "7003").findViewById(R.id.surveyAccept).getVisibility());
    }

    /** Ticks the filter rows with these labels, in the filter screen opened from the inbox's filter button. */
    private static FilterFragment filter(MobiAudit audit, String... labels) {
        ((View) audit.filtersBadge.getParent()).findViewById(R.id.buttonFilters).performClick();
        // The click only schedules the fragment change. Idling the main looper runs it, so the
        // FilterFragment is in the container before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        FilterFragment filter = (FilterFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListView list = filter.getListView();
        for (String label : labels) {
            int i = 0;
            // There is no bound check, so a label with no matching row keeps incrementing i past
            // the adapter's count.
            while (!label.equals(((FilterFragment.FilterItem) list.getAdapter().getItem(i)).label.toString())) {
                i++;
            }
            // performItemClick goes through the list's item-click listener as a tap would, so a
            // row ticked by an earlier call becomes unticked.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // The tests ignore the returned fragment; they apply or clear through the activity's menu
        // instead.
        return filter;
    }

    @Test
    public void filtersByCityLocationAndName() throws Exception {
        MobiAudit audit = start();
        // One city ticked leaves its two surveys, still in the inbox's usual order.
        filter(audit, "Springfield");
        shadowOf(audit).clickMenuItem(R.id.menu_apply);
        // isResumed is waited for as well, because the inbox must be back in front before its list
        // is read.
        until(() -> audit.inboxFragment.isResumed() && shown(audit).size() == 2);
        assertEquals(Arrays.asList("7004", "7001"), shown(audit));
        // The badge counts the ticked filter rows: 1 here and 2 after the name is added.
        assertEquals("1", audit.filtersBadge.getText().toString());
        // The title carries the number of surveys shown.
        assertEquals("Inbox (2)", audit.getTitle().toString());

        // cities and names combine: Springfield and "Store visit"
        filter(audit, "Store visit");
        shadowOf(audit).clickMenuItem(R.id.menu_apply);
        until(() -> audit.inboxFragment.isResumed() && shown(audit).size() == 1);
        assertEquals(Arrays.asList("7001"), shown(audit));
        assertEquals("2", audit.filtersBadge.getText().toString());

        // the screen keeps the ticks: a tap unticks
        filter(audit, "Springfield", "Store visit", "Harbour Store");
        // The first two labels untick, leaving only Harbour Store ticked, which keeps survey 7002.
        shadowOf(audit).clickMenuItem(R.id.menu_apply);
        until(() -> audit.inboxFragment.isResumed() && shown(audit).size() == 1);
        assertEquals(Arrays.asList("7002"), shown(audit));

        // cleared last: the inbox model, and so its filter, outlives the test
        filter(audit);
        shadowOf(audit).clickMenuItem(R.id.menu_clear);
        // Skipping this would leave the filter on for later tests in the same process.
        until(() -> audit.inboxFragment.isResumed() && shown(audit).size() == 4);
    }

    @Test
    public void showsTheLocationInAMessageOrAMapsApplication() throws Exception {
        MobiAudit audit = start();
        // no maps application: the location is told in a message
        row(audit, "7001").findViewById(R.id.buttonLocation).performClick();
        // No activity resolves the geo intent yet, so the tap ends in a dialog whose text must
        // name the location.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Main Street Store"));

        // with one, it is opened there
        Intent maps = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=Main%20Street%20Store"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "maps.example";
        info.activityInfo.name = "maps.example.Map";
        // Registering a resolve entry for exactly this intent makes the package manager report a
        // handler for the next tap.
        shadowOf(audit.getPackageManager()).addResolveInfoForIntent(maps, info);
        row(audit, "7001").findViewById(R.id.buttonLocation).performClick();
        // Robolectric records the started intent instead of launching the other activity.
        Intent started = shadowOf(audit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:0,0?q=Main%20Street%20Store", started.getDataString());
    }
}
