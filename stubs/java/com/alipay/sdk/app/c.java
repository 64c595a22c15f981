// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: c, the download listener in use (ignores downloads).
package com.alipay.sdk.app;

import android.webkit.DownloadListener;

public class c implements DownloadListener {

    public c(H5AuthActivity activity) {
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }
}
