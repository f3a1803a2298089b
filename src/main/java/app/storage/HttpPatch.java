/*
 * Defines an Apache HttpClient request that can carry an entity and reports PATCH as its method.
 * It is built from a URL string.
 */
package app.storage;

import java.net.URI;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

@Contract(threading = ThreadingBehavior.UNSAFE)
public class HttpPatch extends HttpEntityEnclosingRequestBase {
	  
	public HttpPatch(String url) {
		// URI.create throws IllegalArgumentException for a malformed URL instead of a checked
		// exception.
		setURI(URI.create(url));
	}
	    
	@Override
	public String getMethod() {
		return "PATCH";
	}
}
