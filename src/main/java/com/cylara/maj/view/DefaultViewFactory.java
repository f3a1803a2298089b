package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;

import java.lang.ref.WeakReference;

import app.nativemap.NativeMapBridge;
import app.notifications.NotificationsBridge;
import webbridge.NetworkBridge;
import webbridge.WebViewBridgeHolder;

/** The portal's bridges: native map, push notifications and the HTTPS proxy. */
public class DefaultViewFactory implements ViewFactory {
    @Override
    public WebHostBridge create(MobiAudit activity, WebFragment fragment, WebView webView) {
        WebViewBridgeHolder holder = new WebViewBridgeHolder(webView);
        NotificationsBridge notifications = new NotificationsBridge(holder, activity);
        // push messages for the active profile go to this page while it lives
        MyFirebaseMessagingService.activityRef = new WeakReference<>(notifications);
        return new WebHostBridge(webView, new NativeMapBridge(holder, fragment), notifications,
                new NetworkBridge(holder, webView, fragment));
    }
}
