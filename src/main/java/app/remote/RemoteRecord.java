/*
 * Gson target for one record: its uuid string, plus its fields kept as an unparsed JSON object.
 */
package app.remote;

import com.google.gson.JsonObject;

/** One record of an API v2 query answer. */
public class RemoteRecord {
	public String uuid;
	public JsonObject fields;
}
