package com.weldedor.app.buy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.weldedor.app.Backend;

import backend.State;

import java.lang.reflect.Method;

import org.json.JSONObject;

/** Test helpers of the buying area: sign-in through Public/login, the page bridges, the server's rows. */
final class Buyer {
    private Buyer() {
    }

    /** Signs member 1 in the way the app's remembered sign-in does (Public/login, then the login user). */
    static void signIn() {
        Backend.signIn("13800000001", "abc123");
    }

    static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView w = web(((ViewGroup) view).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The page last shown in the activity's web view, or null. */
    static String page(Activity activity) {
        WebView w = web(activity.getWindow().getDecorView());
        return w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** Waits until the page holds the text, and returns it. */
    static String pageWith(Activity activity, String text) {
        return Backend.await(() -> page(activity) != null && page(activity).contains(text) ? page(activity) : null);
    }

    /** Calls a page-script bridge method, as the page's script would (name = the JavaScript object name). */
    static void js(Activity activity, String name, String method, String... args) {
        Object bridge = shadowOf(web(activity.getWindow().getDecorView())).getJavascriptInterface(name);
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = bridge.getClass().getMethod(method, types);
            m.setAccessible(true);
            m.invoke(bridge, (Object[]) args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The layout's button with this text (buttons bound by android:onClick). */
    static View button(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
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
