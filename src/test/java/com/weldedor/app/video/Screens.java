package com.weldedor.app.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.weldedor.app.AppContext;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.Backend;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.util.Crypt;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/** Starts the app as the launcher does (optionally with a remembered member) and tells the screen an activity started. */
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
        Intent next = Backend.launch();
        if (phone != null && !app.isLogin()) {
            // loopj may hand the sign-in a pooled connection already shut down: run the splash again.
            next = Backend.launch();
            Backend.await(app::isLogin);
        }
        return next;
    }

    /** The next screen the activity started (its short class name and extras), or null; it does not wait. */
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getShortClassName() + " " + i.getExtras();
    }
}
