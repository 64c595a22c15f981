// Stand-in for the Tencent X5 web view SDK (com.tencent.smtt.sdk): WebViewClient, called by the X5 WebView.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

/**
 * The page events of an X5 WebView; WebView.setWebViewClient adapts them from android.webkit.
 */
public class WebViewClient {

    /** Returning false lets the web view load the URL itself. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
