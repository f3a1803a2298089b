package com.cylara.maj.view;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.MobiAudit;

/** JavaScript object "MobiAuditJobs" of the portal page: the page's calls into its host. */
public class MAJWebJSStuff {
    private MobiAudit activity;
    private WebView webView;
    private WebFragment fragment;

    public MAJWebJSStuff(MobiAudit activity, WebView webView, WebFragment fragment) {
        this.activity = activity;
        this.webView = webView;
        this.fragment = fragment;
    }

    /** The page did not handle the back button: leave the portal. */
    @JavascriptInterface
    public void backNotHandled() {
        close();
    }

    @JavascriptInterface
    public void close() {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.closeHost();
            }
        });
    }

    @JavascriptInterface
    public void setCloseVisible(final boolean visible) {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.setCloseVisible(visible);
            }
        });
    }

    @JavascriptInterface
    public void showDatePicker(final String format, final int year, final int month, final int day) {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.showDatePicker(format, year, month, day);
            }
        });
    }

    @JavascriptInterface
    public void showTimePicker(final String format, final int hour, final int minute) {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.showTimePicker(format, hour, minute);
            }
        });
    }

    @JavascriptInterface
    public void openExternalUrl(final String url) {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.openExternalUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void refresh() {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.triggerRefresh();
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.hideLoading();
            }
        });
    }

    @JavascriptInterface
    public void showLoading(final String message) {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.showLoadingMessage(message);
            }
        });
    }

    @JavascriptInterface
    public void setHostBarVisible() {
        onUi(new Runnable() {
            @Override
            public void run() {
                fragment.setHostBarVisible();
            }
        });
    }

    private void onUi(Runnable task) {
        MobiAudit host = activity;
        if (host != null) {
            host.runOnUiThread(task);
        }
    }

    /** Called when the page goes away: later calls from it do nothing. */
    public void destroy() {
        activity = null;
        webView = null;
        fragment = null;
    }
}
