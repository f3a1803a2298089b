/*
 * Checks MyFirebaseMessagingService from push to tap. receive builds the service, feeds it a
 * RemoteMessage made from a Bundle and returns the notification posted under the given id. tap
 * launches MobiAudit with the intent saved in that notification's content PendingIntent. A message
 * with survey fields opens the inbox. A message with a notification title and body plus extra data
 * opens the web portal, whose page then gets the message through NotificationsBridge. The web test
 * server starts once for the class, and a profile pointing at it is added before each test.
 */
package com.cylara.mobiaudit.fcm;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cylara.maj.view.WebFragment;
import com.cylara.maj.view.WebFragmentTest;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import app.notifications.NotificationsBridge;
import app.ui.inbox.SurveyInboxFragment;

/** Push messages shown as notifications; tapping one opens MobiAudit on the inbox or on the portal with the message. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyFirebaseMessagingServiceTest {

    /**
     * Id of the profile added before each test; every message carries it under profile_id.
     */
    private String profileId;

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests share this server, and each test's profile url points at it.
        WebFragmentTest.startServer();
    }

    @Before
    public void profile() throws Exception {
        // activityRef is static on the service; it is cleared so that a value left by an earlier
        // test cannot carry over.
        MyFirebaseMessagingService.activityRef = null;
        AppTestSupport.addProfile("bob", "bob-pass", WebFragmentTest.url);
        profileId = AppTestSupport.profile().getId();
    }

    private Notification receive(Bundle message, int id) {
        // A new service instance handles each message, while posted notifications collect in the
        // one NotificationManager.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null when nothing was posted under the id, so the assertions
        // below rely on 5321 and 5322 being the ids the service uses for these two kinds of
        // message.
        return shadowOf(nm).getNotification(id);
    }

    private MobiAudit tap(Notification n) {
        // getSavedIntent gives the intent wrapped in the PendingIntent, and MobiAudit is started
        // with it just as a tap would launch it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MobiAudit.class, intent).setup().get();
    }

    private Bundle newSurvey() {
        // A data-only message; the service joins the title and location with " - " into the
        // content text.
        Bundle message = new Bundle();
        message.putString("survey_title", "Store visit");
        message.putString("survey_location", "Main Street");
        message.putString("profile_id", profileId);
        return message;
    }

    private Bundle custom() {
        Bundle message = new Bundle();
        // The gcm.n.* keys give RemoteMessage a notification title and body; job is extra data
        // that must appear later in the page's answer.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New job");
        message.putString("gcm.n.body", "A visit near you");
        message.putString("profile_id", profileId);
        message.putString("job", "w-2");
        return message;
    }

    @Test
    public void newSurveyPushOpensTheInbox() {
        Notification n = receive(newSurvey(), 5321);
        assertEquals("Store visit - Main Street", shadowOf(n).getContentText());
        receive(custom(), 5322); // a push shown after it leaves this one's tap as it was
        assertTrue(tap(n).activeFragment instanceof SurveyInboxFragment);
    }

    @Test
    public void customPushOpensThePortalWithTheMessage() throws Exception {
        Notification n = receive(custom(), 5322);
        assertEquals("New job", shadowOf(n).getContentTitle());
        MobiAudit audit = tap(n);
        assertTrue(audit.activeFragment instanceof WebFragment);
        final ShadowWebView page = WebFragmentTest.page(audit);
        ((NotificationsBridge) page.getJavascriptInterface("NotificationsBridgeApi")).consumeStartedFromNotification(4);
        // The evaluation may happen later, so the test polls the last evaluated script.
        until(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("onResponse(4,"));
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("A visit near you") && answer.contains("w-2"));
    }
}
