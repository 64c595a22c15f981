// Stand-in for the Tencent X5 web view SDK (com.tencent.smtt.sdk): WebChromeClient, called by the X5 WebView.
package com.tencent.smtt.sdk;

/**
 * Load progress and page title of an X5 WebView; WebView.setWebChromeClient adapts them from
 * android.webkit.
 */
public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}
