package com.weldedor.app.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.weldedor.app.AppContext;
import com.weldedor.app.AppStartActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.Backend;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.util.Crypt;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/** Starts the app as the launcher does (optionally with a remembered member) and reaches into its web pages. */
final class Screens {
    private Screens() {
    }

    /** Runs the splash (cache warm-up, remembered sign-in when phone is given); returns the intent of the main frame. */
    static Intent start(String phone, String password) throws Exception {
        Backend.start();
        AppContext app = AppContext.getInstance();
        // One request first, so the splash's parallel requests share one session cookie.
        boolean[] done = {false};
        ApiHttpClient.get("Index/startimg", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            }

            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        Backend.await(() -> done[0]);
        if (phone != null) {
            app.fCache.put("member", new JSONObject().put("phone", phone).put("token", ""));
            app.fCache.put("phone", phone);
            app.fCache.put("password", Crypt.encode(password, app.getAppId()));
        }
        Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = Backend.await(() -> shadowOf(splash).getNextStartedActivity());
        if (phone != null && !app.isLogin()) {
            // loopj may hand the sign-in a pooled connection already shut down: run the splash again.
            Activity again = Robolectric.buildActivity(AppStartActivity.class).setup().get();
            next = Backend.await(() -> shadowOf(again).getNextStartedActivity());
            Backend.await(app::isLogin);
        }
        return next;
    }

    static android.webkit.WebView web(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView w = web(((ViewGroup) view).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The html the activity's web view last loaded, once loaded. */
    static String page(Activity a) {
        android.webkit.WebView w = web(a.getWindow().getDecorView());
        return shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** Calls a method of a page bridge (App, JsBridge, Context) as page script does. */
    static void call(Activity a, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(web(a.getWindow().getDecorView())).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            }
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName() + " " + i.getExtras();
    }
}
