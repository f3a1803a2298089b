package webbridge;

import com.google.gson.JsonObject;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.dao.Profile;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import bridge.BridgeApi;
import bridge.BridgeCallback;
import bridge.BridgeContext;

import app.cache.CacheManager;
import app.cache.SessionEntry;

import app.auth.EmptyResponseException;
import app.auth.MalformedResponseException;
import app.auth.ServerStatusException;


import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import app.storage.HttpClient;
import app.storage.UrlEncoder;

import app.sync.ApiQueries;
import app.sync.ServerApi;

/** Bridge between JS and the native HTTP Client. */
public class NetworkBridge extends BridgeApi {
    private final WebView webView;
    private final WebFragment webFragment;
    /** holds valid HTTP methods that this class handles */
    private final HashSet<String> allowedMethods;
    private String accessToken;
    private Long tokenExpiry;
    /** The server URL the cached token was fetched from. */
    private String tokenUrl;
    /** Flag to mark that a reload has been scheduled. */
    private boolean reloadScheduled;
    private Profile profile;

    /**
     * Creates a new NetworkBridge object associated with the given WebView and WebFragment.
     * @param context The context of the bridge.
     * @param webView WebView
     * @param webFragment WebFragment
     */
    public NetworkBridge(BridgeContext context, WebView webView, WebFragment webFragment) {
        super(context);
        this.webView = webView;
        this.webFragment = webFragment;
        this.allowedMethods = new HashSet<>();
        this.allowedMethods.add("POST");
        this.allowedMethods.add("PUT");
        this.allowedMethods.add("PATCH");
        this.allowedMethods.add("GET");
        this.allowedMethods.add("HEAD");
        this.allowedMethods.add("DELETE");
        this.allowedMethods.add("OPTIONS");
        this.allowedMethods.add("TRACE");
    }

    /**
     * Actually calls the URL with the given method.
     * Sets several parameters for the HttpClient depending on server configuration and so on.
     * @param profile profile
     * @param url url
     * @param body body
     * @param method method
     * @param headers headers
     * @return String
     */
    private String performRequest(Profile profile, String url, String body, String method, HashMap<String, String> headers) {
        HttpClient req = new HttpClient();
        req.setUrl(url);

        if (profile != null) {
            // Authentication is added only for URLs on the profile's own server. Other hosts get
            // only the caller's headers.
            if (belongsToServer(url, profile.getUrl())) {
                // the URL belongs to the profile's server: add its authentication
                if (profile.isOAuth()) {
                    if (Uri.parse(url).getPath().startsWith("/api/v")) {
                        String token = ApiQueries.fetchToken(profile.getId());
                        req.setHeader("Content-Type", "application/json");
                        req.setHeader("Authorization", "Bearer " + token);
                    }
                } else if(Uri.parse(url).getPath().startsWith("/api/v1")
                                || Uri.parse(url).getPath().startsWith("/api/v2")
                                || Uri.parse(url).getPath().startsWith("/api/v3")) {
                    CookieStore cookieStore = prepareCookieStore(url, profile);
                    String token = fetchOAuthToken(profile.getUrl(), cookieStore);
                    req.setHeader("Authorization", "Bearer " + token);
                    // JSON content type is set for v3 and for v2, except paths under
                    // /api/v2/execute.
                    if(Uri.parse(url).getPath().startsWith("/api/v2") && !Uri.parse(url).getPath().startsWith("/api/v2/execute")
                       || Uri.parse(url).getPath().startsWith("/api/v3")) {
                        req.setHeader("Content-Type", "application/json");
                    }
                    req.setExpectedStatusCodes(200, 201, 302);
                } else {
                    CookieStore cookieStore = prepareCookieStore(url, profile);
                    req.setCookieStore(cookieStore);
                }
            }
        }

        for (Map.Entry<String, String> pair : headers.entrySet()) {
            req.setHeader(pair.getKey(), pair.getValue());
        }
        req.setBody(body);
        req.setMethod(method);
        String responseText;
        if ("GET".equals(method)) {
            responseText = req.send();
        } else {
            responseText = req.sendWithBody();
        }
        // A null response is classified in this order: no error body means unreachable, then 401
        // or this status text means a retryable auth failure, then any other server error.
        if (responseText == null) {
            if (req.getErrorResponse() == null)
                throw new ServerUnreachableException(req.getException());

            if (req.getStatusCode() == 401 || "Authentication Failure".equals(req.getStatusText())) {
                AuthenticationException exception = new AuthenticationException();
                exception.setRetryable(true);
                throw exception;
            }

            throw new ServerErrorException(req.getStatusCode(), req.getErrorResponse());
        }

        // The server can signal a lost login inside a successful response. data.asp also reports
        // it with an empty {} or [].
        if (responseText.contains("<Error>Authentication Failure</Error>") ||
                (url.contains("/open/data.asp") && (responseText.equals("{}") || responseText.equals("[]")))) {
            AuthenticationException exception = new AuthenticationException();
            exception.setRetryable(true);
            throw exception;
        }

        JsonObject response = new JsonObject();
        response.addProperty("data", responseText);
        // Any accepted status, including 201 and 302, is reported to JS as 200 OK.
        response.addProperty("status", 200);
        response.addProperty("statusText", "OK");
        return response.toString();
    }

    /**
     * Tells whether the url lies on the server given by serverUrl, that is, it starts with serverUrl
     * and the host and port part of serverUrl ends exactly where serverUrl ends.
     * @param url URL of the request
     * @param serverUrl URL of the server
     * @return true if the url belongs to the server
     */
    private static boolean belongsToServer(String url, String serverUrl) {
        String lowerUrl = url.toLowerCase(Locale.US);
        String lowerServer = serverUrl.toLowerCase(Locale.US);
        if (!lowerUrl.startsWith(lowerServer)) {
            return false;
        }
        // A server URL ending in '/' already marks the end of its host.
        if (lowerUrl.length() == lowerServer.length() || lowerServer.endsWith("/")) {
            return true;
        }
        char next = lowerUrl.charAt(lowerServer.length());
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Authenticates to the given url and returns an OAuth token.
     * @param url URL
     * @param cookieStore CookieStore used for the authorization request.
     * @return String
     */
    private synchronized String fetchOAuthToken(String url, CookieStore cookieStore) {
        // The cached token is reused for its own server until it expires. Checking accessToken
        // first means tokenExpiry is never unboxed while null, since both are set and cleared
        // together.
        if (accessToken != null && url.equals(tokenUrl) && tokenExpiry > (new Date()).getTime()) {
            return accessToken;
        }

        String authUrl = url + "/OAuth/connect/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=" + UrlEncoder.encode(url) + "%2FvNext%2FOAuth%2FRM.Application.html&response_type=token&scope=RM.API&state=52f25c0&prompt=none";
        HttpClient request = new HttpClient();
        request.setUrl(authUrl);
        request.setExpectedStatusCodes(200, 302);
        // Redirects must not be followed, because the token is read from the Location header of
        // the 302.
        request.setFollowRedirects(false);
        request.setCookieStore(cookieStore);
        String response = request.send();
        String redirectUrl = null;
        // A null body is expected with a 302. Only other statuses mean the server failed to
        // answer.
        if (response == null && request.getStatusCode() != 302) {
            throw new ServerUnreachableException(new EmptyResponseException(request.getStatusCode(), request.getErrorResponse()));
        }

        try {
            redirectUrl = request.getHeader("Location");
        } catch (Exception ex) {
            throw new MalformedResponseException(response);
        }

        try {
            // The token arrives in the URL fragment. Turning '#' into '?' lets getQueryParameter
            // read it, e.g. "...html#access_token=t&expires_in=3600".
            Uri location = Uri.parse(redirectUrl.replace('#', '?'));

            String error = location.getQueryParameter("error");
            if (error != null) {
                // This is caught below and marked retryable, so the caller evicts the cache and
                // tries once more.
                throw new AuthenticationException(new Exception("Error getting OAuth token: " + error + "; " + redirectUrl));
            }

            String accessTokenParam = location.getQueryParameter("access_token");
            location.getQueryParameter("token_type");
            int lifeTime = Integer.parseInt(location.getQueryParameter("expires_in"));
            this.accessToken = accessTokenParam;
            this.tokenUrl = url;
            // For example, expires_in 3600 gives an expiry 3,600,000 ms from now.
            this.tokenExpiry = (new Date()).getTime() + lifeTime * 1000;
            return accessTokenParam;
        } catch (AuthenticationException t) {
            t.setRetryable(true);
            throw t;
        } catch (Exception e) {
            throw new MalformedResponseException(redirectUrl);
        }
    }

    /**
     * Finds the matching cookie for the given url in the CookieStore.
     * @param url URL whose host is matched against the cookie domains
     * @param cookieStore CookieStore
     * @return If no match is found, null is returned.
     */
    private Cookie findCookie(String url, CookieStore cookieStore) {
        url = url.replace("https://", "");
        String domain = (url.indexOf('/') > 0) ? url.substring(0, url.indexOf('/')) : url;
        domain = domain.toLowerCase(Locale.US);

        if (cookieStore == null) {
            return null;
        }

        for (Cookie cookie : cookieStore.getCookies()) {
            // The first unexpired cookie whose domain is a prefix of the host is returned.
            if (domain.startsWith(cookie.getDomain()) && !cookie.isExpired(new Date())) {
                return cookie;
            }
        }

        return null;
    }

    /**
     * Schedules a reload of the active profile, at most once.
     */
    private void scheduleReload() {
        if (reloadScheduled) {
            return;
        }

        // Never cleared in this class, so each bridge schedules at most one reload.
        reloadScheduled = true;

        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (webFragment != null) {
                    webFragment.reloadActiveProfile();
                }
            }
        });
    }

    /**
     * Returns the cached cookie store of the profile, logging in first if it holds no valid cookie for the url.
     * @param url String URL
     * @param profile Profile
     * @return CookieStore
     */
    private synchronized CookieStore prepareCookieStore(String url, Profile profile) {
        SessionEntry session = CacheManager.getCache().getOrCreate(profile.getId());
        CacheManager.isFresh(session, url);
        CookieStore cookieStore = session.getCookieStore();
        // Any unexpired cookie for the host counts as a valid session, so no login is made.
        if (findCookie(url, cookieStore) != null) {
            return cookieStore;
        }

        try {
            // keeps the catch clauses below valid for the compiler
            if (false) {
                throw (EmptyResponseException) null;
            }
            if (false) {
                throw (ServerStatusException) null;
            }
            // The login writes its session cookies into the same cached store that is returned.
            ServerApi.loginOrThrow(profile.getUsername(), profile.getPassword(), profile.getUrl(), cookieStore);
        } catch (EmptyResponseException e) {
            throw new ServerUnreachableException();
        } catch (MalformedResponseException e) {
            throw new ServerUnreachableException();
        } catch (ServerStatusException e) {
            // Invalidate the cache
            CacheManager.getCache().invalidate(profile.getId());
            scheduleReload();
            // Retryable stays false, so doHttpRequest rethrows at once instead of retrying a
            // rejected login.
            throw new AuthenticationException();
        }

        return cookieStore;
    }

    /**
     * Sets the profile to be used when there is no WebFragment.
     * @param profile Profile
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Bridge API. Performs an http request.
     * @param callbackId The ID of the callback. It will be passed to the callback later.
     * @param requestJson The request, as a JSON string.
     */
    @JavascriptInterface
    public void doHttpRequest(int callbackId, final String requestJson) {
        execute(callbackId, new BridgeCallback() {
            @Override
            public String execute() {
                HashMap<String, String> headers = new HashMap<String, String>();
                String url, bodyData, method;

                // Parse parameters
                try {
                    JSONObject params = new JSONObject(requestJson);
                    // A missing method becomes "", which fails the method check below. A missing
                    // url fails parsing.
                    method = params.optString("method");
                    url = params.getString("url");
                    bodyData = params.optString("postBody");
                    JSONObject config = params.optJSONObject("config");
                    if (config != null) {
                        JSONObject jsonHeaders = config.optJSONObject("headers");
                        if (jsonHeaders != null) {
                            for (Iterator<String> iter = jsonHeaders.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                headers.put(key, jsonHeaders.getString(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new InvalidParametersException("Could not parse parameters.", e);
                }

                if (!url.startsWith("https://")) {
                    throw new InvalidParametersException("URL must start with https://.");
                }

                // Methods are matched upper-case, so "get" is accepted as GET.
                method = method.toUpperCase(Locale.US);
                if (!allowedMethods.contains(method)) {
                    throw new InvalidParametersException("Unsupported method: " + method);
                }

                // Actually perform the request
                Profile profile = (webFragment != null) ? webFragment.getProfile() : NetworkBridge.this.profile;
                try {
                    return performRequest(profile, url, bodyData, method, headers);
                } catch (AuthenticationException ex) {
                    // Only one retry is made. Without a profile no credentials can be refreshed,
                    // so the error is rethrown.
                    if (!ex.getRetryable() || profile == null) {
                        throw ex;
                    }

                    // there was an authentication problem. The problem could be that the token has expired.
                    // scrap the current cache entry and try again. If retrying still fails, schedule a reload.
                    CacheManager.getCache().invalidate(profile.getId());
                    // Clearing both fields forces fetchOAuthToken to request a new token on the
                    // retry; they are cleared under its lock.
                    synchronized (NetworkBridge.this) {
                        accessToken = null;
                        tokenExpiry = null;
                    }
                    try {
                        return performRequest(profile, url, bodyData, method, headers);
                    } catch (AuthenticationException ex2) {
                        scheduleReload();
                        throw ex2;
                    }
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "NetworkManagerBridgeAPI";
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion() {
        return "1.0.0";
    }

    /** {@inheritDoc} */
    @Override
    public int getTimeout() {
        return 10000;
    }
}
