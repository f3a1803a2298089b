package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The request rules ServerApi and NetworkBridge rest on, against a loopback server. */
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // login sets a session cookie and redirects; /data answers only with that cookie
        server.createContext("/loginProcess.asp", ex -> {
            InputStream in = ex.getRequestBody();
            String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "SID=" + form.replace("&", "_") + "; Path=/");
            ex.getResponseHeaders().add("Location", "/data");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/data", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            byte[] body = (cookie == null ? "no session" : cookie).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(cookie == null ? 401 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postKeepsCookiesAcrossRedirectAndSendsThemLater() {
        BasicCookieStore cookies = new BasicCookieStore();
        HttpClient login = new HttpClient();
        login.setCookieStore(cookies);
        String result = login.setUrl(base + "/loginProcess.asp")
                .setPostData("login=" + UrlEncoder.encode("a b") + "&password=x").post();
        assertEquals("SID=login=a%20b_password=x", result);

        HttpClient again = new HttpClient();
        again.setCookieStore(cookies);
        assertEquals("SID=login=a%20b_password=x", again.setUrl(base + "/data").send());
    }

    @Test
    public void unexpectedStatusGivesNullWithErrorBodyAndRedirectCanBeKept() {
        HttpClient anonymous = new HttpClient();
        assertNull(anonymous.setUrl(base + "/data").send());
        assertEquals(401, anonymous.getStatusCode());
        assertEquals("no session", anonymous.getErrorResponse());

        HttpClient noFollow = new HttpClient();
        noFollow.setFollowRedirects(false);
        noFollow.setExpectedStatusCodes(200, 302);
        noFollow.setUrl(base + "/loginProcess.asp").setPostData("x=1").post();
        assertEquals(302, noFollow.getStatusCode());
        assertEquals("/data", noFollow.getHeader("Location"));

        HttpClient unreachable = new HttpClient();
        server.stop(0);
        assertNull(unreachable.setUrl(base + "/data").send());
        assertNull(unreachable.getErrorResponse());
        assertEquals(unreachable.getException(), HttpClient.lastError);
    }

    @Test
    public void urlEncoderRoundTripsAndReadsAttributes() {
        assertEquals("a%20b%2Bc%2F%3A", UrlEncoder.encode("a b+c/:"));
        assertEquals("a b+c/:", UrlEncoder.decode(UrlEncoder.encode("a b+c/:")));
        assertNull(UrlEncoder.decode(null));
        assertEquals("ok", UrlEncoder.getAttribute("<Response stat=\"ok\"/>", "stat"));
        assertEquals("\"a\\\"b\\n\"", UrlEncoder.quoteJson(UrlEncoder.escapeJson("a\"b\n")));
    }
}
