/*
 * Runs a script in a WebView without waiting for its result.
 */
package jsbridge;

import android.webkit.WebView;

public class JsEvaluator {

    /** Runs the script in the page; a null script or WebView is a no-op. */
    public static void evaluate(WebView webView, String script) {
        if (webView != null && script != null) {
            // The null callback means the value the script returns is discarded.
            webView.evaluateJavascript(script, null);
        }
    }
}
