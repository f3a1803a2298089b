// Stand-in for the app's server (not part of the app): a small HTTPS server on loopback that answers the
// calls the app makes (see README, "The stand-in server"). Its state lives in Store, loaded from stubs/server/data.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** Host names written in the app's code; they resolve to the stand-in through the hosts file. */
    static final String[] FIXED_HOSTS = {"www.fieldvisits.example", "www.audit-portal.example", "ops.example",
            "ops.demo-host.example", "demo.auditvendor.example", "north.auditvendor.example",
            "south.auditvendor.example", "inboxlogos.assetvendor-cdn.example"};
    static final String PASS = "changeit";

    private static String baseUrl;
    static Store store;
    private static String fixedAddress;

    /** Starts the server (once per JVM) on a free loopback port, makes this JVM trust its certificate and resolve
     *  the app's fixed host names to loopback. Returns the base URL to type as a profile URL. */
    public static synchronized String startForApp() throws Exception {
        if (baseUrl != null) return baseUrl;
        Path dir = Files.createTempDirectory("standin-server");
        writeHostsFile(dir);
        SSLContext ssl = makeTls(dir);
        // Robolectric puts Conscrypt first, whose EC parameters lack the binary curves the JDK's TLS names in its
        // static tables: those are built once here, without Conscrypt, or the server's threads fail on ECFieldF2m.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        if (conscrypt != null) java.security.Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1);
        }
        store = new Store(dataDir());
        HttpsServer server = listen(ssl, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int port = server.getAddress().getPort();
        baseUrl = "https://localhost:" + port;
        store.baseUrl = baseUrl;
        // The fixed host names carry no port, so they need port 443: bound where this process may (root or a low
        // unprivileged port start), on a loopback address of its own so that parallel runs don't collide.
        try {
            listen(ssl, new InetSocketAddress(InetAddress.getByAddress(toBytes(fixedAddress)), 443));
        } catch (Exception e) {
            System.err.println("stand-in server: port 443 not bound on " + fixedAddress + " (" + e + "); fixed host names won't answer");
        }
        return baseUrl;
    }

    /** The push registrations received (RegisterNotification.asp): login, application, registration, profile. */
    public static synchronized List<com.google.gson.JsonObject> registrations() {
        return store.registrations;
    }

    /** The row changes received for one dataset (RawDatasets_SyncData): login, syncType, columns, data. */
    public static synchronized com.google.gson.JsonArray datasetChanges(String guid) {
        com.google.gson.JsonObject ds = store.datasets.getAsJsonObject(guid);
        return ds.has("changes") ? ds.getAsJsonArray("changes") : new com.google.gson.JsonArray();
    }

    public static void main(String[] args) throws Exception {
        String url = startForApp();
        System.out.println("Stand-in server at " + url + " (fixed host names on " + fixedAddress + ":443); Ctrl-C stops it.");
        System.out.println("Trust store: " + System.getProperty("javax.net.ssl.trustStore") + " (password " + PASS + "), hosts file: " + System.getProperty("jdk.net.hosts.file"));
        Thread.currentThread().join();
    }

    static File dataDir() {
        String d = System.getProperty("standin.data");
        if (d != null) return new File(d);
        File f = new File("stubs/server/data");
        return f.isDirectory() ? f : new File(System.getProperty("user.dir"), "../stubs/server/data");
    }

    private static HttpsServer listen(SSLContext ssl, InetSocketAddress address) throws Exception {
        HttpsServer server = HttpsServer.create(address, 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StandInServer::handle);
        server.start();
        return server;
    }

    /** jdk.net.hosts.file is read per lookup; when it is already set (surefire's argLine), that file is written. */
    private static void writeHostsFile(Path dir) throws Exception {
        Random r = new Random();
        fixedAddress = "127." + (1 + r.nextInt(250)) + "." + r.nextInt(250) + "." + (1 + r.nextInt(250));
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        for (String h : FIXED_HOSTS) sb.append(fixedAddress).append(' ').append(h).append('\n');
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) {
            file = dir.resolve("hosts").toString();
            System.setProperty("jdk.net.hosts.file", file);
        }
        Files.write(Paths.get(file), sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] toBytes(String ip) {
        String[] p = ip.split("\\.");
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[i] = (byte) Integer.parseInt(p[i]);
        return b;
    }

    /** A key pair for localhost and the fixed names, made with the JDK's keytool; its certificate becomes this
     *  JVM's trust store. */
    private static SSLContext makeTls(Path dir) throws Exception {
        File keys = dir.resolve("server.p12").toFile();
        StringBuilder san = new StringBuilder("SAN=dns:localhost,dns:*.auditvendor.example,ip:127.0.0.1");
        for (String h : FIXED_HOSTS) san.append(",dns:").append(h);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", san.toString(), "-keystore", keys.toString(),
                "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + new String(out));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.toPath())) {
            ks.load(in, PASS.toCharArray());
        }
        Certificate cert = ks.getCertificate("server");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in-server", cert);
        File trustFile = dir.resolve("trust.p12").toFile();
        try (java.io.OutputStream o = Files.newOutputStream(trustFile.toPath())) {
            trust.store(o, PASS.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** One request as the handlers see it: path, query and form (or multipart) fields, cookies, raw body. */
    static class Request {
        String method, path, body;
        byte[] raw;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        HttpExchange ex;

        String p(String name) {
            for (Map.Entry<String, String> e : params.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return null;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    /** A reply: status, content type, body, extra headers. */
    static class Reply {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply text(String type, String s) {
            Reply r = new Reply();
            r.type = type;
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply status(int status, String s) {
            Reply r = text("text/plain; charset=utf-8", s);
            r.status = status;
            return r;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Request q = new Request();
            q.ex = ex;
            q.method = ex.getRequestMethod();
            // The app's base URL may end in "/", giving "//mobiaudit/..." (which java.net.URI reads as an authority).
            String target = ex.getRequestURI().toString();
            int qm = target.indexOf('?');
            q.path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/");
            if (qm >= 0) parseForm(target.substring(qm + 1), q.params);
            q.raw = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(q, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
            } else {
                q.body = new String(q.raw, StandardCharsets.UTF_8);
                if (type == null || type.contains("x-www-form-urlencoded") || type.startsWith("text/plain")) parseForm(q.body, q.params);
            }
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) for (String h : cookieHeaders) for (String c : h.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) q.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
            Reply r = store.handle(q);
            ex.getResponseHeaders().set("Content-Type", r.type);
            for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Form fields: UTF-8 percent-encoding, except where the app encoded a field as ISO-8859-1 (the "post" JSON). */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                String d = URLDecoder.decode(v, "UTF-8");
                if (d.indexOf('\uFFFD') >= 0) d = URLDecoder.decode(v, "ISO-8859-1");
                into.put(URLDecoder.decode(k, "UTF-8"), d);
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    private static void parseMultipart(Request q, String boundary) {
        byte[] b = q.raw, sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, sep, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(b, headEnd + 4, next - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(head);
            if (m.find()) {
                if (m.group(2) != null) {
                    q.files.put(m.group(1), content);
                    q.params.put(m.group(1) + ".filename", m.group(2));
                } else {
                    q.params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
