package com.weldedor.app.ui.browser;

import com.tencent.smtt.sdk.WebChromeClient;

/**
 * The chrome client of the app's web views; users override onProgressChanged or onReceivedTitle.
 */
public class MyWebChromClient extends WebChromeClient {

    public MyWebChromClient() {
    }
}
