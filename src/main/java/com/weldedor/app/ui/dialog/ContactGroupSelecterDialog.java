package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Contact group picker; only declared (ChatListFragment), not shown yet.
 */
public class ContactGroupSelecterDialog extends Dialog {

    public ContactGroupSelecterDialog(Context context) {
        super(context);
    }
}
