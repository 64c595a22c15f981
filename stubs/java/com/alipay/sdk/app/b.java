// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: b, the download listener set first (ignores downloads).
package com.alipay.sdk.app;

import android.webkit.DownloadListener;

public class b implements DownloadListener {

    public b(H5AuthActivity activity) {
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }
}
