package com.weldedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.User;

import backend.BackendServer;
import backend.State;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the backend replacement for the tests, waits for its answers on the main looper, and works the app's screens. */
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

    /** Inserts count copies of the table's row with this id, each under a new id. */
    public static void copies(String table, int id, int count) {
        for (int i = 0; i < count; i++) {
            com.alibaba.fastjson.JSONObject copy = (com.alibaba.fastjson.JSONObject) State.get().row(table, id).clone();
            copy.remove("id");
            State.get().insert(table, copy);
        }
    }

    /** Runs the splash as the launcher does and returns the intent of the screen it opens. */
    public static Intent launch() {
        return next(Robolectric.buildActivity(AppStartActivity.class).setup().get());
    }

    /** Waits for the next screen the activity starts, and returns its intent. */
    public static Intent next(Activity activity) {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Waits for the next screen the activity starts and checks that it is the expected one. */
    public static Intent next(Activity activity, Class<?> expected) {
        Intent next = next(activity);
        if (!expected.getName().equals(next.getComponent().getClassName())) throw new AssertionError(next);
        return next;
    }

    /** Creates and shows the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first shown view of the type in the view's tree (the view itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** What the first shown web view of the screen loaded (its HTML, else its URL), waiting for it. */
    public static String page(Activity activity) {
        return await(() -> {
            WebView w = find(activity.getWindow().getDecorView(), WebView.class);
            if (w == null) return null;
            return html(w) != null ? html(w) : shadowOf(w).getLastLoadedUrl();
        });
    }

    /** Waits until the HTML the first shown web view of the screen loaded holds the text, and returns that HTML. */
    public static String pageWith(Activity activity, String text) {
        return await(() -> {
            WebView w = find(activity.getWindow().getDecorView(), WebView.class);
            String html = w == null ? null : html(w);
            return html != null && html.contains(text) ? html : null;
        });
    }

    private static String html(WebView w) {
        return shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** Calls a public method of a page bridge (registered under name) as the page's script would, then idles the main looper. */
    public static void js(Activity activity, String name, String method, String... args) {
        js(activity, false, name, method, args);
    }

    /** As js, but on a thread of its own, as the web view calls its bridges; waits for it, then idles the main looper. */
    public static void jsOffMain(Activity activity, String name, String method, String... args) {
        js(activity, true, name, method, args);
    }

    private static void js(Activity activity, boolean offMain, String name, String method, String... args) {
        WebView w = find(activity.getWindow().getDecorView(), WebView.class);
        if (w == null) throw new AssertionError("no web view shown");
        Object bridge = shadowOf(w).getJavascriptInterface(name);
        if (bridge == null) throw new AssertionError("no bridge " + name);
        try {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                    }
                    FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, values));
                    if (offMain) new Thread(call).start(); else call.run();
                    call.get();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + name + "." + method);
    }

    /** The layout's button with this text (buttons bound by android:onClick). */
    public static View button(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Presses OK on the dialog last shown, once that is an alert dialog, and runs what its listener posted on the main looper. */
    public static void ok() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK on the alert dialog last shown (other dialogs shown after it aside) and runs what its listener posted. */
    public static void okAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password into the pay password dialog last shown and presses its OK. */
    public static void payPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    /** Types the text as a keyboard would: a field with a number input type keeps only what its key listener accepts. */
    public static void type(EditText field, String text) {
        CharSequence kept = field.getKeyListener() instanceof InputFilter
                ? ((InputFilter) field.getKeyListener()).filter(text, 0, text.length(), new SpannedString(""), 0, 0) : null;
        field.setText(kept == null ? text : kept);
    }

    /** Puts the device at the place and lets the app's next location fix (every 5 s) find it. */
    public static void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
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
