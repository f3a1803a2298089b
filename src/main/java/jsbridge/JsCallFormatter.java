/*
 * Turns an id and any arguments into one JavaScript call statement, choosing the encoding for each
 * argument by its type.
 */
package jsbridge;

import com.google.gson.Gson;

import org.json.JSONObject;

/** Builds the script that hands the result of an asynchronous call to the page: {@code OSMCallback(id, args…)}. */
public class JsCallFormatter {

    /** Strings become quoted JS strings, numbers and booleans stay literals, anything else goes as JSON. */
    public static String format(int id, Object... params) {
        StringBuilder js = new StringBuilder("OSMCallback(").append(id);
        for (Object param : params) {
            js.append(',');
            // Null goes in as the bare word null. For example, format(3, "a", 2, true, null) gives
            // OSMCallback(3,"a",2,true,null);
            if (param == null || param instanceof Number || param instanceof Boolean) {
                js.append(param);
            } else if (param instanceof String) {
                js.append(JSONObject.quote((String) param));
            } else {
                // Any other object, lists and maps included, is serialised by Gson as JSON.
                js.append(new Gson().toJson(param));
            }
        }
        return js.append(");").toString();
    }
}
