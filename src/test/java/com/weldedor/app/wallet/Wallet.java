package com.weldedor.app.wallet;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;

import backend.State;
import com.alibaba.fastjson.JSONObject;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test steps shared by the wallet tests: sign-in through the app's client, the pay password dialog, toasts. */
final class Wallet {
    private Wallet() {
    }

    /** Signs in through Public/login; the session cookie lands in the app's cookie store. */
    static void signIn(String phone, String password) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("password", password);
        AtomicReference<String> body = new AtomicReference<>();
        ApiHttpClient.post("Public/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                body.set(new String(bytes));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                body.set("failed");
            }
        });
        assertTrue(Backend.await(body::get).contains("\"status\":1"));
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
