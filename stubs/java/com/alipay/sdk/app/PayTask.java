// Stand-in for the Alipay SDK (com.alipay.sdk): PayTask. Billing stand-in: every payment ends cancelled and unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Answers as the SDK does when the user leaves the payment: resultStatus 6001, empty result.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return p.a();
    }

    /** No Alipay account on this device. */
    public boolean checkAccountIfExist() {
        return false;
    }
}
