/*
 * Queues each script on the WebView's UI thread, so bridge answers can come from any thread.
 */
package webbridge;

import android.webkit.WebView;

import bridge.BridgeContext;

/** Runs bridge answers in a WebView, on its UI thread. */
public class WebViewBridgeHolder implements BridgeContext {
    private final WebView webView;

    public WebViewBridgeHolder(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void evaluate(final String script) {
        // post returns at once and runs scripts in the order they were posted. Each script's
        // result is discarded.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
