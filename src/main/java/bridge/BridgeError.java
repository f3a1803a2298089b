package bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** An error sent back to the page: a code, a message and optional details. */
public class BridgeError extends RuntimeException {
    private final String code;
    private final JSONObject details = new JSONObject();

    public BridgeError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void addIntDetail(String name, int value) {
        try {
            details.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addStringDetail(String name, String value) {
        try {
            details.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** {"code":…,"message":…,"details":{…}}; any other throwable gets the code ERROR_UNKNOWN. */
    public static String toJson(Throwable error) {
        JSONObject json = new JSONObject();
        try {
            boolean own = error instanceof BridgeError;
            json.put("code", own ? ((BridgeError) error).code : "ERROR_UNKNOWN");
            json.put("message", error.getMessage() != null ? error.getMessage() : error.toString());
            json.put("details", own ? ((BridgeError) error).details : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
