package app.notifications;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cylara.mobiaudit.model.ProfileStore;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsBridgeTest {

    @Test
    public void registerSendsThisInstallationsTokenToTheServerAndAnswersThePage() throws Exception {
        // On a device the manifest's FirebaseInitProvider does this; Robolectric creates no providers.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        String url = StandInServer.startForApp();
        ProfileStore store = ProfileStore.getInstance();
        String id = store.createProfile("alice", "alice-pass", url);
        store.setActiveProfile(id);
        List<String> scripts = new CopyOnWriteArrayList<>();

        new NotificationsBridge(scripts::add, null).register(7);

        until(() -> !StandInServer.registrations().isEmpty() && !scripts.isEmpty());
        JsonObject registration = StandInServer.registrations().get(0);
        assertEquals(id, registration.get("profile").getAsString());
        String token = registration.get("registration").getAsString();
        assertTrue(scripts.get(0), scripts.get(0).startsWith("window.RMBridge && RMBridge.onResponse(7,null,"));
        assertTrue(scripts.get(0), scripts.get(0).contains(token) && scripts.get(0).contains("mobiaudit-stand-in"));
    }
}
