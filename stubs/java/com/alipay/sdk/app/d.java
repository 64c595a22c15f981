// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: d, the page-load timeout (closes the loading box).
package com.alipay.sdk.app;

public class d implements Runnable {

    private final H5AuthActivity activity;

    public d(H5AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        H5AuthActivity.dismissLoading(activity);
    }
}
