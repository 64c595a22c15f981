// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: widget.a, the loading box.
package com.alipay.sdk.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class a {

    private final ProgressDialog dialog;

    public a(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
    }

    /** Shows the box. */
    public void a() {
        dialog.show();
    }

    /** Closes the box. */
    public void b() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
