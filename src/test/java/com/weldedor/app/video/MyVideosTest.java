/*
 * Tests the member's video screens: a web page listing bought videos, the list of uploaded videos
 * with their review state, and the upload form for new and existing videos. The upload tests send
 * files from a background thread, so within idles the main looper and polls until the form
 * finishes or a time limit passes. Two tests stop the backend server to check that a failed upload
 * or save leaves the form open. They bring the server back, and the last does so in a finally
 * block so later tests still reach it.
 */
package com.weldedor.app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.member.MyVideoActivity;
import com.weldedor.app.ui.member.VideoBoughtActivity;
import com.weldedor.app.ui.member.VideoUploadActivity;
import com.weldedor.app.util.DialogHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

/** Bought videos, my uploaded videos, upload or edit a video. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    private static Activity upload(String id) {
        // The stub bitmap stands in for the device's video thumbnails, which the form reads.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)); // the device's video thumbnails
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoUploadActivity.class);
        // Without an id the form creates a new video; with an id it edits that video.
        if (id != null) i.putExtra("id", id);
        return Robolectric.buildActivity(VideoUploadActivity.class, i).setup().get();
    }

    /** Idles the main looper for a while (uploads run on their own thread and poll each second). */
    private static <T> T within(long millis, Supplier<T> value) throws InterruptedException {
        // The loop idles the looper, reads the value and sleeps 20 ms. It stops as soon as the
        // value is neither null nor false, or once the time is up, and it returns the last value
        // read. A timeout therefore hands back null or false, and a supplier that always returns
        // null simply idles for the full time.
        long end = System.currentTimeMillis() + millis;
        T v;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            v = value.get();
            Thread.sleep(20);
        } while ((v == null || Boolean.FALSE.equals(v)) && System.currentTimeMillis() < end);
        return v;
    }

    private static String dialogInfo() {
        // Reads the info text of the latest dialog, which the upload shows while it runs.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_info)).getText().toString();
    }

    @Test
    public void boughtVideosListThePaidOrdersAndOpenThem() throws Exception {
        Screens.start("13800000001", "abc123");
        JSONObject paid = new JSONObject();
        paid.put("member_id", 1);
        paid.put("type", "video");
        paid.put("video_id", 2);
        paid.put("title", "硬币穿越");
        paid.put("amount", "6.00");
        paid.put("status", 1);
        // The generated order id is kept for the detail call below.
        String orderId = State.get().insert("orders", paid).getString("id");
        Activity bought = Robolectric.buildActivity(VideoBoughtActivity.class).setup().get();
        // Backend.page reads the content of the activity's web page.
        assertTrue(Backend.page(bought).contains("硬币穿越"));
        // Calls openVideo on the page's JavaScript interface named Context, as a tap in the page
        // would.
        Backend.js(bought, "Context", "openVideo", "2");
        // Screens.started describes the next started activity as its class name and its extras.
        assertEquals(".ui.store.ProductVideoActivity Bundle[{id=2}]", Screens.started(bought));
        Backend.js(bought, "Context", "detail", orderId);
        assertEquals(".ui.member.TradeDetailActivity Bundle[{id=" + orderId + "}]", Screens.started(bought));
    }

    @Test
    public void myVideosShowReviewStateAndOpenTheEditor() throws Exception {
        Screens.start("13800000001", "abc123");
        Activity mine = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        // The lambda returns null until the list shows the title, so await returns the screen text
        // only once it has loaded.
        String texts = Backend.await(() -> Backend.texts(mine).contains("消失的硬币") ? Backend.texts(mine) : null);
        // Each row's title, price and review state sit on separate lines with two-space indents.
        assertTrue(texts.contains("我的第一个魔术\n  教学价格 ¥0.00\n  等待审核"));
        assertTrue(texts.contains("未通过审核"));
        mine.findViewById(R.id.btn_add).performClick();
        assertEquals(".ui.member.VideoUploadActivity null", Screens.started(mine));
        ListView list = mine.findViewById(R.id.listview);
        // Row 0 is video 7, which opens the form in edit mode.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(".ui.member.VideoUploadActivity Bundle[{id=7}]", Screens.started(mine));
    }

    @Test
    public void newVideoIsUploadedThenSavedForReview() throws Exception {
        Screens.start("13800000001", "abc123");
        File video = File.createTempFile("trick", ".mp4");
        // A 12-byte file beginning with an ftyp box stands in for a video file.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Activity form = upload(null);
        ((EditText) form.findViewById(R.id.et_title)).setText("纸牌升起");
        ((EditText) form.findViewById(R.id.et_desp)).setText("一张牌从牌堆里升起");
        ListView fields = form.findViewById(R.id.field_list);
        // The first field row opens a text dialog for the price. The 12.5 entered here is saved as
        // 12.50.
        fields.performItemClick(fields.getChildAt(0), 0, 0);
        DialogHelp.etField.setText("12.5");
        Backend.ok();
        form.findViewById(R.id.iv_show).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        // This returns the video in the same form as the chooser's own result: a file path and a
        // media id.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("file", video.getPath()).putExtra("id", 5L));

        form.findViewById(R.id.btn_save).performClick();
        // The form finishes only after the upload and the save both succeed.
        assertTrue(within(15000, form::isFinishing));
        JSONObject saved = State.get().find("videos", "title", "纸牌升起");
        assertEquals("1", saved.getString("member_id"));
        assertEquals("12.50", saved.getString("price"));
        assertEquals(0, saved.getIntValue("status"));
        // The stored upload must be byte-for-byte the chosen file.
        assertArrayEquals(Files.readAllBytes(video.toPath()), State.get().upload(saved.getString("video_show")));
    }

    @Test
    public void editedVideoKeepsItsFilesAndGoesBackToReview() throws Exception {
        Screens.start("13800000001", "abc123");
        Activity form = upload("8");
        EditText title = form.findViewById(R.id.et_title);
        // Waits for the existing video's data to fill the form before the title is changed.
        Backend.await(() -> title.getText().toString().equals("消失的硬币"));
        title.setText("消失的硬币(重拍)");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(within(15000, form::isFinishing));
        JSONObject v = State.get().row("videos", 8);
        assertEquals("消失的硬币(重拍)", v.getString("title"));
        // No new file was chosen, so the stored video path stays unchanged.
        assertEquals("/Uploads/video/show8.mp4", v.getString("video_show"));
        // Saving an edit puts the video back to status 0 for review.
        assertEquals(0, v.getIntValue("status"));
    }

    @Test
    public void failedUploadStopsAndIsNotRetried() throws Exception {
        Screens.start("13800000001", "abc123");
        File video = File.createTempFile("trick", ".mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Activity form = upload(null);
        ((EditText) form.findViewById(R.id.et_title)).setText("纸牌升起");
        form.findViewById(R.id.iv_show).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file", video.getPath()).putExtra("id", 5L));
        // The server is stopped before saving so that the upload fails.
        BackendServer.stop();
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(within(5000, () -> dialogInfo().startsWith("上传失败")));
        // Port 8000 is given explicitly, and the state and sessions survive the restart.
        BackendServer.start(8000); // back up, with its state and sessions
        // Idling for 2.5 s, more than two of the upload's one-second polls, gives any retry time
        // to happen.
        within(2500, () -> null);
        assertFalse(form.isFinishing()); // nothing is uploaded or saved once the server is back
        assertEquals(null, State.get().find("videos", "title", "纸牌升起"));
    }

    @Test
    public void unreachableServerOnSaveLeavesTheFormOpen() throws Exception {
        Screens.start("13800000001", "abc123");
        Activity form = upload("7");
        Backend.await(() -> ((EditText) form.findViewById(R.id.et_title)).getText().length() > 0);
        BackendServer.stop();
        try {
            form.findViewById(R.id.btn_save).performClick();
            // Idles for the whole 12 s with no early stop, so any slow failure has time to show.
            within(12000, () -> null);
            assertFalse(form.isFinishing());
        } finally {
            // Runs even if the check fails, so later tests still have a backend.
            Backend.start();
        }
    }
}
