// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: e, the SSL-error answer (refuses the page).
package com.alipay.sdk.app;

import android.webkit.SslErrorHandler;

public class e implements Runnable {

    private final SslErrorHandler handler;

    public e(H5AuthActivity.AuthWebViewClient client, SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.cancel();
    }
}
