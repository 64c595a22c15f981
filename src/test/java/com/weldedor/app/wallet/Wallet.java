package com.weldedor.app.wallet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.weldedor.app.Backend;
import com.weldedor.app.R;

import backend.State;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test steps shared by the wallet tests: sign-in through the app's client, the pay password dialog, toasts. */
final class Wallet {
    private Wallet() {
    }

    /** Types the password into the shown pay password dialog and presses OK. */
    static void payPassword(String pwd) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.pwd)).setText(pwd);
        d.findViewById(R.id.btn_ok).performClick();
    }

    /** Presses the positive button of the latest alert (confirm or message) dialog. */
    static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the step and waits for the toast it shows. */
    static String toast(Runnable step) {
        int before = ShadowToast.shownToastCount();
        step.run();
        return Backend.await(() -> ShadowToast.shownToastCount() > before ? ShadowToast.getTextOfLatestToast() : null);
    }

    static JSONObject member(int id) {
        return State.get().memberById(id);
    }

    static String money(int id) {
        return member(id).getBigDecimal("money").setScale(2).toPlainString();
    }
}
