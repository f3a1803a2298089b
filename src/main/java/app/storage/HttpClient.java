/*
 * Runs one HTTP request on HttpURLConnection, configured by fluent setters. request follows
 * redirects itself, sending cookies from the CookieStore and storing each hop's Set-Cookie
 * headers. text or download then consumes the body stream. Results are kept in instance fields:
 * status, error body, exception and the last connection. Failures are also written to the static
 * lastError, which all instances share. Each send overwrites the connection and the status fields,
 * so the getters describe only the latest request.
 */
package app.storage;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.download.ProgressCallback;
import fileio.StreamUtil;

/**
 * One HTTP request: set it up, send it once. A result of null means failure: then either
 * {@link #getErrorResponse()} holds the body of a response whose status was not expected, or
 * {@link #getException()} (and {@link #lastError}) the I/O error.
 */
public class HttpClient {
	/** The failure of the last request that failed. */
	public static Exception lastError;

	private String url;
	private String postData;
	/**
	 * Sent by sendWithBody, and by post when no post data is set.
	 */
	private String body;
	private String method = "GET";
	private CookieStore cookieStore;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Any status in this array is success; any other status makes request return null and fill
	 * errorResponse.
	 */
	private int[] expectedStatusCodes = {200};
	private boolean followRedirects = true;
	private ProgressCallback progressListener;
	/**
	 * When true, download adds to the file's existing bytes instead of replacing them.
	 */
	private boolean append;
	private int statusCode;
	private String statusText;
	/**
	 * Set only when a status outside expectedStatusCodes arrives; it holds that response's body,
	 * or "" when there was none.
	 */
	private String errorResponse;
	private Exception exception;
	/**
	 * The connection of the last hop of the most recent request. read and getHeader use it after
	 * request has returned.
	 */
	private HttpURLConnection connection;

	public HttpClient setUrl(String url) {
		this.url = url;
		return this;
	}

	/** A form-encoded body for {@link #post()}. */
	public HttpClient setPostData(String postData) {
		this.postData = postData;
		return this;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** The method of {@link #sendWithBody()}. */
	public void setMethod(String method) {
		this.method = method;
	}

	/** Cookies are sent from and stored into this store. */
	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/** The statuses that count as success; 200 unless set. */
	public void setExpectedStatusCodes(int... codes) {
		expectedStatusCodes = codes;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setProgressListener(ProgressCallback progressListener) {
		this.progressListener = progressListener;
	}

	/** Whether a download appends to its file. */
	public void setAppend(boolean append) {
		this.append = append;
	}

	/** POSTs the post data, or else the body. */
	public String post() {
		return text(request("POST", postData != null ? postData : body, null));
	}

	public String send() {
		return text(request("GET", null, null));
	}

	/** Sends the body with the method set by {@link #setMethod(String)}. */
	public String sendWithBody() {
		return text(request(method, body, null));
	}

	public String postMultipart(MultipartEntity entity) {
		return text(request("POST", null, entity));
	}

	/** Saves the response (a POST if post data is set) in the file. */
	public boolean download(File file) {
		// download chooses POST only when post data is set, and never sends the body set by
		// setBody.
		InputStream in = request(postData != null ? "POST" : "GET", postData, null);
		if (in == null) {
			return false;
		}
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file, append);
			if (progressListener != null) {
				// The total given to the listener is the response's Content-Length, which is -1
				// when the server sent none.
				out = new ProgressOutputStream(connection.getContentLength(), out, progressListener);
			}
			try {
				StreamUtil.copy(in, out);
			} finally {
				// out is closed even when the copy fails; in is closed by the outer finally block
				// in every case.
				out.close();
			}
			return true;
		} catch (IOException e) {
			// A write failure is recorded just like a network failure, in both exception and
			// lastError.
			fail(e);
			return false;
		} finally {
			StreamUtil.close(in);
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getErrorResponse() {
		return errorResponse;
	}

	public void setErrorResponse(String errorResponse) {
		this.errorResponse = errorResponse;
	}

	public Exception getException() {
		return exception;
	}

	/** A header of the last response, or null. */
	public String getHeader(String name) {
		// Reads from whichever connection was opened last, including one from a request that
		// failed.
		return connection == null ? null : connection.getHeaderField(name);
	}

	private String text(InputStream in) {
		try {
			// A null stream means request already failed and recorded why, so text returns null
			// without recording anything more.
			return in == null ? null : read(in);
		} catch (IOException e) {
			fail(e);
			return null;
		}
	}

	private String read(InputStream in) throws IOException {
		String charset = "UTF-8";
		String type = connection.getContentType();
		if (type != null && type.toLowerCase(Locale.US).contains("charset=")) {
			// Takes the text after "charset=", removes quotes and cuts at the next ';'. For
			// example, 'text/html; charset="ISO-8859-1"; x=y' gives ISO-8859-1.
			charset = type.substring(type.toLowerCase(Locale.US).indexOf("charset=") + 8).replace("\"", "").split(";")[0].trim();
		}
		// An unknown charset name throws UnsupportedEncodingException, an IOException, which text
		// records as a failure.
		return new String(StreamUtil.readBytes(in), charset);
	}

	/**
	 * Sends the request, following redirects itself so that cookies set on the way are kept.
	 * @return the response body stream if the status was expected, else null
	 */
	private InputStream request(String requestMethod, String content, MultipartEntity entity) {
		String target = url;
		try {
			for (int redirects = 0; ; redirects++) {
				connection = (HttpURLConnection) new URL(target).openConnection();
				// Redirects are followed manually, so that each hop's cookies are stored and the
				// matching cookies are attached again for the next host and path.
				connection.setInstanceFollowRedirects(false);
				try {
					connection.setRequestMethod(requestMethod);
				} catch (ProtocolException e) {
					// a method this connection lacks (PATCH on a plain JVM) goes as POST, the server told by header
					connection.setRequestMethod("POST");
					// With the override, the request line says POST while the header names the
					// method the caller asked for.
					connection.setRequestProperty("X-HTTP-Method-Override", requestMethod);
				}
				for (Map.Entry<String, String> header : headers.entrySet()) {
					// Headers and cookies are set again on every hop, because each hop opens a new
					// connection.
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				addCookies(connection);
				if (entity != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
					OutputStream out = connection.getOutputStream();
					entity.writeTo(out);
					out.close();
				} else if (content != null && !content.isEmpty() && !"GET".equals(requestMethod) && !"HEAD".equals(requestMethod)) {
					// A body is written only for methods other than GET and HEAD, and only when it
					// is non-empty.
					connection.setDoOutput(true);
					// The default content type applies only when the caller has not set a header
					// under exactly the name "Content-Type".
					if (!headers.containsKey("Content-Type")) {
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					OutputStream out = connection.getOutputStream();
					out.write(content.getBytes(StandardCharsets.UTF_8));
					out.close();
				}
				// getResponseCode sends the request and waits for the status line.
				statusCode = connection.getResponseCode();
				statusText = connection.getResponseMessage();
				// Cookies are stored before any redirect is followed, so the next hop can already
				// send them.
				storeCookies(connection);
				String location = connection.getHeaderField("Location");
				// Stops on a non-3xx status, a missing Location header, redirects switched off, or
				// after 10 followed redirects. In that last case the 11th response is returned
				// even if it is itself a redirect.
				if (!followRedirects || statusCode < 300 || statusCode > 399 || location == null || redirects >= 10) {
					break;
				}
				target = new URL(new URL(target), location).toString();
				// 307 and 308 repeat the same method and body; any other redirect, such as a 302
				// after a POST, continues as a GET without a body.
				if (statusCode != 307 && statusCode != 308) {
					requestMethod = "GET";
					content = null;
					entity = null;
				}
			}
			// For statuses of 400 and above the body comes from the error stream, which may be
			// null.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			for (int expected : expectedStatusCodes) {
				if (expected == statusCode) {
					// An expected status with no stream still counts as success, returning an
					// empty stream so that callers get "" rather than null.
					return in != null ? in : new ByteArrayInputStream(new byte[0]);
				}
			}
			// For an unexpected status, lastError gets an HTTP error, but the exception field is
			// left unchanged.
			errorResponse = in == null ? "" : read(in);
			lastError = new IOException("HTTP " + statusCode + " " + statusText);
			return null;
		} catch (IOException e) {
			fail(e);
			return null;
		}
	}

	private void fail(Exception e) {
		exception = e;
		lastError = e;
	}

	private void addCookies(HttpURLConnection connection) {
		if (cookieStore == null) {
			return;
		}
		URL target = connection.getURL();
		String host = target.getHost().toLowerCase(Locale.US);
		// An empty path is treated as "/" when matching cookie paths.
		String path = target.getPath().isEmpty() ? "/" : target.getPath();
		Date now = new Date();
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : cookieStore.getCookies()) {
			// A cookie without a domain matches only the exact host of the request.
			String domain = cookie.getDomain() == null ? host : cookie.getDomain().toLowerCase(Locale.US);
			if (domain.startsWith(".")) {
				domain = domain.substring(1);
			}
			// After the leading dot is stripped, domain "b.c" matches host "b.c" and "a.b.c" but
			// not "ab.c", because of the "." in the suffix test.
			boolean domainMatches = host.equals(domain) || host.endsWith("." + domain);
			// The cookie path is a plain prefix test, so "/a" matches "/a" and "/a/x".
			boolean pathMatches = cookie.getPath() == null || path.startsWith(cookie.getPath());
			// Secure cookies are sent only over https.
			boolean secureMatches = !cookie.isSecure() || "https".equals(target.getProtocol());
			if (domainMatches && pathMatches && secureMatches && !cookie.isExpired(now)) {
				// Matching cookies are joined as "n1=v1; n2=v2" into one Cookie header.
				header.append(header.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		if (header.length() > 0) {
			connection.setRequestProperty("Cookie", header.toString());
		}
	}

	private void storeCookies(HttpURLConnection connection) {
		if (cookieStore == null) {
			return;
		}
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// The null key is the status line, which is skipped along with every other header
			// except Set-Cookie, matched in any letter case.
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String value : header.getValue()) {
				for (HttpCookie parsed : HttpCookie.parse(value)) {
					BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
					// Without a Domain attribute the cookie is bound to the host that set it.
					String domain = parsed.getDomain() != null ? parsed.getDomain() : connection.getURL().getHost();
					cookie.setDomain(domain.startsWith(".") ? domain.substring(1) : domain);
					// A missing path defaults to "/", so such a cookie is sent for every path on
					// the host.
					cookie.setPath(parsed.getPath() != null ? parsed.getPath() : "/");
					cookie.setSecure(parsed.getSecure());
					// HttpCookie reports -1 when no max-age or expiry was given; those cookies get
					// no expiry date. Otherwise, for example, a max-age of 3600 expires 3,600,000
					// ms from now.
					if (parsed.getMaxAge() >= 0) {
						// a max-age of 0 makes the store drop the cookie
						cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000));
					}
					// The cookie is added to the store on every hop where it is seen.
					cookieStore.addCookie(cookie);
				}
			}
		}
	}
}
