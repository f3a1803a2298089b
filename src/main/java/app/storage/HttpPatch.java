package app.storage;

import java.net.URI;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

@NotThreadSafe
public class HttpPatch extends HttpEntityEnclosingRequestBase {
	  
	public HttpPatch(String url) {
		setURI(URI.create(url));
	}
	    
	@Override
	public String getMethod() {
		return "PATCH";
	}
}
