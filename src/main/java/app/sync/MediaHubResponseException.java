/*
 * Checked exception whose message is the raw response body and whose cause is Gson's syntax error.
 */
package app.sync;

import com.google.gson.JsonSyntaxException;

/**
 * The media hub answered a chunk with a body that isn't its JSON; the body is the message.
 */
public class MediaHubResponseException extends Exception
{
	public MediaHubResponseException(String body, JsonSyntaxException cause)
	{
		super(body, cause);
	}
}
