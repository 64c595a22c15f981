package com.weldedor.app.manage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.weldedor.app.Backend;

import backend.State;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helpers of store management: sign-in through Public/login, screens, lists, dialogs, pages. */
final class Merchant {
    private Merchant() {
    }

    /** Signs in the way the app's remembered sign-in does; by default member 2, the store 1 manager. */
    static void signIn() {
        Backend.signIn("13800000002", "shop888");
    }

    static <T extends Activity> T open(Class<T> clz, Intent intent) {
        return Robolectric.buildActivity(clz, intent).setup().get();
    }

    /** Creates the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Intent intent) throws Exception {
        return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    static Intent next(Activity activity) {
        return Backend.await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Hands the callee's result back to the caller that started it with the request. */
    static void returnTo(Activity caller, Intent request, Activity callee) {
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static void tapRow(AbsListView list, String text) {
        listShows(list, text);
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    static void listShows(AbsListView list, String text) {
        Backend.await(() -> row(list, text) >= 0);
    }

    static boolean hasRow(AbsListView list, String text) {
        return row(list, text) >= 0;
    }

    private static int row(AbsListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return i;
        }
        return -1;
    }

    private static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView w = web(((ViewGroup) view).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** Waits until the activity's web page holds the text, and returns the page. */
    static String pageWith(Activity activity, String text) {
        return Backend.await(() -> {
            WebView w = web(activity.getWindow().getDecorView());
            String page = w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null ? null : shadowOf(w).getLastLoadDataWithBaseURL().data;
            return page != null && page.contains(text) ? page : null;
        });
    }

    /** Calls the page-script bridge "Context" as the page's script would. */
    static void js(Activity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(web(activity.getWindow().getDecorView())).getJavascriptInterface("Context");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** Taps OK on the dialog last shown (its listener runs on the main looper). */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small real PNG, as a picked photo. */
    static String photoFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Answers the photo picker the screen started with these paths. */
    static void pick(Activity activity, String... paths) {
        shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static com.alibaba.fastjson.JSONObject store() {
        return State.get().row("stores", 1);
    }
}
