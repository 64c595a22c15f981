// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: statistic.a, the event log (to logcat).
package com.alipay.sdk.app.statistic;

import android.util.Log;

public class a {

    public static void a(String category, String name, String detail) {
        Log.w("AlipayStatistic", category + "/" + name + ": " + detail);
    }
}
