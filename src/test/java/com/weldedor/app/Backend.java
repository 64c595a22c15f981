package com.weldedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.User;

import backend.BackendServer;
import backend.State;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs the backend replacement for the tests and waits for its answers on the main looper. */
public final class Backend {
    private Backend() {
    }

    /** Starts the server once per JVM and puts its state back to the seed. */
    public static void start() {
        try {
            BackendServer.start(8000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        State.reset();
    }

    /** Signs in through the app's client (Public/login) and saves the member as the app does after a sign-in. */
    public static void signIn(String phone, String password) {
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
        try {
            if (!User.saveLoginInfo(new JSONObject(await(body::get)), password)) throw new AssertionError("not signed in");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the value is non-null (and not false), or fails after 10 s. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a person sees on the activity's screen, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
