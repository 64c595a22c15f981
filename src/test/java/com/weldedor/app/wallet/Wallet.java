package com.weldedor.app.wallet;

import com.weldedor.app.Backend;

import backend.State;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.shadows.ShadowToast;

/** Test steps shared by the wallet tests: toasts and the members' rows and balances. */
final class Wallet {
    private Wallet() {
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
