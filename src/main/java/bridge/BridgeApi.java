package bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the objects a page reaches through addJavascriptInterface. A call carries a callback id; the
 * answer goes back to the page as {@code window.RMBridge.onResponse(id, error, payload)} and events as
 * {@code window.RMBridge.onEvent(name, json)}.
 */
public abstract class BridgeApi {
    private static final String TAG = "BridgeApi";
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    protected final BridgeContext context;

    public BridgeApi(BridgeContext context) {
        this.context = context;
    }

    /** Name of the JavaScript interface. */
    public abstract String getName();

    public abstract String getVersion();

    /** Milliseconds the page waits for an answer. */
    public abstract int getTimeout();

    /** Runs the callback off the UI thread and answers with its result or its exception. */
    public void execute(final int id, final BridgeCallback callback) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = callback.execute();
                } catch (Exception e) {
                    respond(id, e, null);
                    return;
                }
                respond(id, null, result);
            }
        });
    }

    /** Runs the callback off the UI thread; it answers through {@link #respond} itself, or an exception is answered. */
    public void dispatch(final int id, final BridgeCallback callback) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.execute();
                } catch (Exception e) {
                    respond(id, e, null);
                }
            }
        });
    }

    /** Runs the callback off the UI thread; nothing is ever answered. */
    public void dispatchQuiet(final int id, final BridgeCallback callback) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.execute();
                } catch (Exception e) {
                    Log.e(TAG, getName() + " call " + id + " failed", e);
                }
            }
        });
    }

    /** Sends the answer of call {@code id}: the error, or null and the payload. */
    public void respond(int id, Throwable error, String payload) {
        evaluate("window.RMBridge && RMBridge.onResponse(" + id + ","
                + (error == null ? "null" : BridgeError.toJson(error)) + ","
                + (payload == null ? "null" : JSONObject.quote(payload)) + ")");
    }

    /** Sends an event with a JSON argument (or none) to the page. */
    public void sendEvent(String name, String json) {
        evaluate("window.RMBridge && RMBridge.onEvent(" + JSONObject.quote(name) + ","
                + (json == null ? "null" : json) + ")");
    }

    public void runOnUi(Runnable task) {
        UI.post(task);
    }

    private void evaluate(String script) {
        if (context != null) {
            context.evaluate(script);
        }
    }
}
