package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import bridge.BridgeApi;

/** The native bridges of one portal WebView: registered by init(), removed by destroy(). */
public class WebHostBridge {
    private final WebView webView;
    private final BridgeApi[] bridges;

    public WebHostBridge(WebView webView, BridgeApi... bridges) {
        this.webView = webView;
        this.bridges = bridges;
    }

    @SuppressLint("JavascriptInterface")
    public void init() {
        for (BridgeApi bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getName());
        }
    }

    public void destroy() {
        for (BridgeApi bridge : bridges) {
            webView.removeJavascriptInterface(bridge.getName());
        }
    }
}
