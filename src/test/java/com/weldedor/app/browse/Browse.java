package com.weldedor.app.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.weldedor.app.AppStartActivity;
import com.weldedor.app.Backend;
import com.weldedor.app.ui.MainActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/** Test helpers of the browsing area: the app's start, sign-in, web pages and their bridges. */
final class Browse {
    private Browse() {
    }

    /** Starts the app from the splash and opens the main frame it leads to. */
    static MainActivity main() {
        Backend.start();
        Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = Backend.await(() -> shadowOf(splash).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Opens the screen a caller's intent names, as the system would. */
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next screen the activity starts. */
    static Intent next(Activity a) {
        return Backend.await(() -> shadowOf(a).getNextStartedActivity());
    }

    static android.webkit.WebView web(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView w = web(((ViewGroup) view).getChildAt(i));
                if (w != null && w.isShown()) return w;
            }
        }
        return null;
    }

    /** What the first shown web view of the screen loaded (its URL or its HTML), waiting for it. */
    static String page(Activity a) {
        return Backend.await(() -> {
            android.webkit.WebView w = web(a.getWindow().getDecorView());
            if (w == null) return null;
            if (shadowOf(w).getLastLoadDataWithBaseURL() != null) return shadowOf(w).getLastLoadDataWithBaseURL().data;
            return shadowOf(w).getLastLoadedUrl();
        });
    }

    /** Calls a page bridge method (registered under name) as the page's script would. */
    static void js(Activity a, String name, String method, String... args) {
        Object bridge = shadowOf(web(a.getWindow().getDecorView())).getJavascriptInterface(name);
        try {
            for (Method m : bridge.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                    }
                    m.invoke(bridge, values);
                    Backend.await(() -> true);
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + name + "." + method);
    }

    static Intent intent(Class<?> screen) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Waits for the next screen the activity starts and checks it (and an extra: key, value). */
    static Intent opens(Activity a, Class<?> screen, String... extra) {
        Intent intent = next(a);
        assertOpens(screen, intent);
        if (extra.length == 2) org.junit.Assert.assertEquals(extra[1], intent.getStringExtra(extra[0]));
        return intent;
    }

    /** The texts the activity shows, once they contain the expected one. */
    static String shows(Activity a, String expected) {
        return Backend.await(() -> Backend.texts(a).contains(expected) ? Backend.texts(a) : null);
    }
}
