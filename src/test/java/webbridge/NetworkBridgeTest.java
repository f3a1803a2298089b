/*
 * Tests the portal's HTTPS proxy bridge. The test logs in to the portal and takes the
 * NetworkBridge the page registers as "NetworkManagerBridgeAPI". It sends requests tagged with
 * ids, and the answers arrive asynchronously as JavaScript evaluated on the page. An authorised
 * POST to the query API must return the server's data with status 200, and an unknown method must
 * be refused.
 */
package webbridge;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertTrue;

import com.cylara.maj.view.WebFragmentTest;
import com.cylara.mobiaudit.MobiAudit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

/** The portal's HTTPS proxy: a request to the server's API with the session's OAuth token, a method it refuses. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkBridgeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WebFragmentTest.startServer();
    }

    @Test
    public void apiRequestCarriesTheTokenAndBadMethodIsRefused() throws Exception {
        MobiAudit audit = WebFragmentTest.openPortal("bob", "bob-pass");
        final ShadowWebView page = WebFragmentTest.page(audit);
        NetworkBridge bridge = (NetworkBridge) page.getJavascriptInterface("NetworkManagerBridgeAPI");
        // The postBody is a JSON string holding JSON itself, hence the double escaping. Its
        // unquoted filter key is read by a lenient parser.
        bridge.doHttpRequest(7, "{\"method\":\"post\",\"url\":\"" + WebFragmentTest.url + "/api/v2/query\","
                + "\"postBody\":\"{\\\"entity\\\": \\\"WorkAllocations\\\", filter: [{\\\"Contains\\\": {\\\"AssignedTo\\\": \\\"bob\\\"}}]}\"}");
        // Waits until the page has evaluated the callback for id 7, because the request runs off
        // the test thread.
        until(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("onResponse(7,"));
        String answer = page.getLastEvaluatedJavascript();
        // the server's answer handed to the page as its data, with the status the bridge reports
        assertTrue(answer, answer.contains("onResponse(7,null,") && answer.contains("w-2") && answer.contains("\\\"status\\\":200"));

        bridge.doHttpRequest(8, "{\"method\":\"HEAT\",\"url\":\"" + WebFragmentTest.url + "/\"}");
        // Uses a different id so that the earlier onResponse(7, ...) call cannot satisfy the wait.
        until(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("onResponse(8,"));
        assertTrue(page.getLastEvaluatedJavascript().contains("ERROR_INVALID_PARAMETERS"));
    }
}
