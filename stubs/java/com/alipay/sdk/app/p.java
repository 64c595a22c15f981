// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: p, the pending result string.
package com.alipay.sdk.app;

/**
 * a holds the result the H5 page left; the methods build result strings in the SDK's
 * "resultStatus={..};result={..};memo={..}" form.
 */
public class p {

    public static String a;

    public static String a(int status, String memo, String result) {
        return "resultStatus={" + status + "};result={" + result + "};memo={" + memo + "}";
    }

    /** The user cancelled. */
    public static String a() {
        q cancelled = q.CANCELED;
        return a(cancelled.a(), cancelled.b(), "");
    }

    /** The parameters were wrong. */
    public static String b() {
        q failed = q.PARAMS_ERROR;
        return a(failed.a(), failed.b(), "");
    }
}
