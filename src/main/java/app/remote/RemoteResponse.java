/*
 * Keeps the data object of a parsed answer and converts an entity's array into RemoteRecord
 * objects on demand with Gson. The records come back either as a list in array order or as a map
 * keyed by uuid that keeps that same order.
 */
package app.remote;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An API v2 query answer: {@code {"data": {"<Entity>": [{"uuid": …, "fields": {…}}, …]}}}. */
public class RemoteResponse {
	private final JsonObject data;

	private RemoteResponse(JsonObject data) {
		this.data = data;
	}

	public static RemoteResponse parse(String json) {
		// Throws if the text is not a JSON object. A missing data member leaves data null, and
		// getRecords then returns an empty list for every entity.
		return new RemoteResponse(JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data"));
	}

	/** The records of the entity; none if it is missing. */
	public List<RemoteRecord> getRecords(String entity) {
		List<RemoteRecord> records = new ArrayList<RemoteRecord>();
		// An absent entity member gives a null array and therefore an empty list, not an
		// exception.
		JsonArray array = data == null ? null : data.getAsJsonArray(entity);
		if (array != null) {
			Gson gson = new Gson();
			for (int i = 0; i < array.size(); i++) {
				records.add(gson.fromJson(array.get(i), RemoteRecord.class));
			}
		}
		return records;
	}

	/** The records of the entity by uuid. */
	public Map<String, RemoteRecord> getRecordMap(String entity) {
		Map<String, RemoteRecord> map = new LinkedHashMap<String, RemoteRecord>();
		for (RemoteRecord record : getRecords(entity)) {
			// With duplicate uuids the later record wins but stays at the position where that uuid
			// first appeared, because a LinkedHashMap keeps insertion order on re-put.
			map.put(record.uuid, record);
		}
		return map;
	}
}
