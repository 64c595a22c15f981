package com.weldedor.app.ui.browser;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Keeps links inside the web view and reports the page's load events to a Callback.
 */
public class MyWebViewClient extends WebViewClient {

    private Callback callback;

    /** The context is taken as callers pass it; the client needs none. */
    public MyWebViewClient(Context context) {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (callback != null) {
            callback.loadStart();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (callback != null) {
            callback.loadFailed();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (callback != null) {
            callback.loadFinished();
        }
    }

    public interface Callback {
        void loadStart();

        void loadFailed();

        void loadFinished();
    }
}
