package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The wait dialog type named by DialogControl.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context);
    }
}
