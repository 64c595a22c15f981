package com.weldedor.app.buy;

import com.weldedor.app.Backend;

import backend.State;

/** Test helpers of the buying area: member 1's sign-in, toasts and the server's rows. */
final class Buyer {
    private Buyer() {
    }

    /** Signs member 1 in (Backend.signIn). */
    static void signIn() {
        Backend.signIn("13800000001", "abc123");
    }

    static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    static com.alibaba.fastjson.JSONObject row(String table, int id) {
        return State.get().row(table, id);
    }

    static String money() {
        return row("members", 1).getBigDecimal("money").toPlainString();
    }
}
