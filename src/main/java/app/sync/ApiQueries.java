/*
 * Builds JSON query bodies for a remote "/api/v2/query" endpoint, posts them with a bearer token
 * and parses the replies. sendQuery turns an array of uuids into an OR of Equals filters on one
 * entity. The fetch and query methods wrap it for a given entity name and pass the reply text to
 * RemoteResponse, which yields a map or list of RemoteRecord. fetchToken resolves an access token
 * from a stored auth state. Every request goes through postQuery, which builds a new HttpClient
 * for each call, so calls share no HTTP state.
 */
package app.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import app.auth.TokenProvider;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import app.remote.RemoteRecord;
import app.remote.RemoteResponse;
import app.storage.HttpClient;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiQueries
{

	/**
	 * Client authentication that fetchToken hands to TokenProvider: HTTP Basic with the literal
	 * client secret.
	 */
	public static ClientAuthentication createCredentials()
	{
		return new ClientSecretBasic("secret");
	}

	public static String sendQuery(String token, String url, String entityName, String[] uuids)
	{
		// Builds one Equals clause per uuid, each wrapped in its own object. For example, uuids
		// {"a","b"} give [{"Equals":{"uuid":"a"}},{"Equals":{"uuid":"b"}}]. An empty array gives
		// an empty OR list.
		JsonArray filterValues = new JsonArray();
		for (String uuid : uuids)
		{
			JsonObject equalsClause = new JsonObject();
			equalsClause.addProperty("uuid", uuid);

			JsonObject conditionWrapper = new JsonObject();
			conditionWrapper.add("Equals", equalsClause);

			filterValues.add(conditionWrapper);
		}

		StringBuilder postData = new StringBuilder();
		// The entity name goes through JsonPrimitive, so quotes or backslashes in it are escaped
		// instead of breaking the body.
		postData.append("{\"entity\": ").append(new JsonPrimitive(entityName).toString());
		postData.append(", filter: [ {\"OR\": ").append(filterValues.toString()).append(" }]}");

		return postQuery(token, url, postData.toString());
	}

	public static Map<String, RemoteRecord> queryEntities(String token, String url, String entityName, String[] uuids)
	{
		String json = sendQuery(token, url, entityName, uuids);
		// getRecordMap is given the same entity name that was queried, so the records are looked
		// up under the key the request used.
		RemoteResponse response = RemoteResponse.parse(json);
		return response.getRecordMap(entityName);
	}

	public static String fetchFormFields(String token, Profile profile, String uuid)
	{
		// Asks for a single Forms record and reads data.Forms[0].fields.JSON as a string. If any
		// level is missing or the array is empty, Gson throws a runtime exception rather than
		// returning null.
		String raw = sendQuery(token, profile.getUrl(), "Forms", new String[] { uuid });
		return JsonParser.parseString(raw).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("Forms").get(0).getAsJsonObject().getAsJsonObject("fields").getAsJsonPrimitive("JSON").getAsString();
	}

	public static String fetchToken(String authState)
	{
		// The auth state is read back from its string form by the application's auth manager, then
		// paired with the client credentials to obtain a token.
		net.openid.appauth.AuthState state = MobiAuditBaseApplication.getInstance().getAuthManager().readAuthState(authState);
		TokenProvider tokenProvider = new TokenProvider(MobiAuditBaseApplication.getAppContext(), state, createCredentials());
		return tokenProvider.getAccessToken();
	}

	public static Map<String, RemoteRecord> fetchLocations(String token, Profile profile, String[] uuids)
	{
		String json = sendQuery(token, profile.getUrl(), "Locations", uuids);
		RemoteResponse response = RemoteResponse.parse(json);
		return response.getRecordMap("Locations");
	}

	public static Map<String, RemoteRecord> fetchSurveyForms(String token, Profile profile, String[] uuids)
	{
		String json = sendQuery(token, profile.getUrl(), "SurveyForms", uuids);
		RemoteResponse response = RemoteResponse.parse(json);
		return response.getRecordMap("SurveyForms");
	}

	public static List<RemoteRecord> fetchWorkAllocations(String token, Profile profile)
	{
		StringBuilder postData = new StringBuilder();
		// Filters WorkAllocations whose AssignedTo contains the profile's username. The username
		// is escaped through JsonPrimitive, the same way entity names are.
		postData.append("{\"entity\": \"WorkAllocations\", filter: [");
		postData.append("{ \"Contains\": { \"AssignedTo\": ");
		postData.append(new JsonPrimitive(profile.getUsername()).toString());
		postData.append(" } }");
		postData.append("]}");
		String raw = postQuery(token, profile.getUrl(), postData.toString());
		RemoteResponse response = RemoteResponse.parse(raw);
		return response.getRecords("WorkAllocations");
	}

	private static String postQuery(String token, String url, String data)
	{
		HttpClient http = new HttpClient();
		http.setHeader("Content-Type", "application/json");
		http.setHeader("Authorization", "Bearer " + token);
		// Appends "/api/v2/query" to the profile URL, so a URL ending in "/" yields a double
		// slash. Locale.US keeps the formatting independent of the device locale.
		http.setUrl(String.format(Locale.US, "%s/api/v2/query", url));
		http.setBody(data);

		return http.post();
	}
}
