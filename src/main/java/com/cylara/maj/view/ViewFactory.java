package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

/** Makes the native bridges of a portal page (MobiAuditSettings.viewFactory). */
public interface ViewFactory {
    WebHostBridge create(MobiAudit activity, WebFragment fragment, WebView webView);
}
