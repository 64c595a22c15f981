/*
 * Gathers the steps shared by the store-management tests: signing in the store 1 manager, building
 * activities, handing results back to started screens, finding list rows by text, writing photo
 * files, and reading the latest toast and store 1's row. Row lookups work on the adapter, not on
 * laid-out children: each position is inflated with a fresh view and searched for the text, so
 * tapRow, listShows and hasRow also find rows that are off screen. Results are routed through
 * Robolectric shadows, pairing a started intent with the callee's result code and intent.
 */
package com.weldedor.app.manage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;

import com.weldedor.app.Backend;

import backend.State;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helpers of store management: the manager's sign-in, screens, lists, photos, toasts and the store row. */
final class Merchant {
    private Merchant() {
    }

    /** Signs in member 2, the store 1 manager (Backend.signIn). */
    static void signIn() {
        Backend.signIn("13800000002", "shop888");
    }

    /**
     * setup creates, starts and resumes the activity before it is returned.
     */
    static <T extends Activity> T open(Class<T> clz, Intent intent) {
        return Robolectric.buildActivity(clz, intent).setup().get();
    }

    /** Hands the callee's result back to the caller that started it with the request. */
    static void returnTo(Activity caller, Intent request, Activity callee) {
        // Passes on whatever result code and intent the callee set.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Waits for the row first, then clicks it with a freshly made view of that position and the
     * adapter's item id.
     */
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
        // A null adapter counts as no rows, so the lookup gives -1 while the list has none.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Returns the first position whose fresh view holds the text anywhere within it.
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return i;
        }
        return -1;
    }

    /** A small real PNG, as a picked photo. */
    static String photoFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 8x8 bitmap compressed to PNG at quality 100.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Answers the photo picker the screen started with these paths. */
    static void pick(Activity activity, String... paths) {
        // The intent given by Backend.next is the request that is answered.
        shadowOf(activity).receiveResult(Backend.next(activity), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
    }

    static String toast() {
        // Text of the most recent toast.
        return ShadowToast.getTextOfLatestToast();
    }

    static com.alibaba.fastjson.JSONObject store() {
        // Row 1 of stores, the store whose manager signIn uses.
        return State.get().row("stores", 1);
    }
}
