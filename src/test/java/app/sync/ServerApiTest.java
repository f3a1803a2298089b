package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.google.gson.GsonBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.StorageRouter;

/** The server's calls as the app makes them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = server.StandInServer.startForApp();
    }

    private static Inbox inbox(Profile profile) {
        return new GsonBuilder().create().fromJson(ServerApi.getInbox(profile), Inbox.class);
    }

    @Test
    public void logsInOnlyWithTheRightPassword() {
        assertTrue(ServerApi.login("alice", "alice-pass", url));
        assertFalse(ServerApi.login("alice", "wrong", url));
        assertTrue(ServerApi.getInbox(new Profile("alice", "wrong", url)).contains("authenticationFailure"));
    }

    @Test
    public void downloadsInboxAndProtoThenSubmitsASurveyWithAnAttachment() throws Exception {
        Profile profile = new Profile("alice", "alice-pass", url);
        Survey survey = inbox(profile).getSurveyById("5003");
        assertNotNull(survey);
        survey.setProfile(profile);

        String proto = ServerApi.buildProtoSurveyRequest(profile, survey.getProtoId(), "2").post();
        assertTrue(proto, proto.contains(survey.getProtoId()));

        StorageRouter.writeString(true, "attachments/photo.jpg", "not really a jpeg", false);
        MHUploadAttachmentResponse uploaded = ServerApi.uploadAttachment(profile, survey.getServerID(), "q1", true,
                "attachments/photo.jpg", "photo.jpg", "photo.jpg", false);
        assertNotNull(uploaded);
        assertNull(uploaded.getError());
        assertEquals(1, ServerApi.getAttachments(profile, survey.getServerID()).size());

        assertTrue(ServerApi.sendSurveyCompleted(survey));
        assertNull(inbox(profile).getSurveyById("5003"));
    }
}
