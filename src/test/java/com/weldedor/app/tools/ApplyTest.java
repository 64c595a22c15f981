/*
 * Tests the entry sign-up form against the test backend for two accounts: one whose entry is
 * waiting for review and one whose entry was rejected. open() signs in, builds the form and waits
 * for the review tip. chooseNewVideo feeds a video picked on the device back into the form. Checks
 * read the applies rows and the stored uploads, and the last test holds the backend state lock
 * while stopping an upload.
 */
package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.common.VideoChooserActivity;
import com.weldedor.app.ui.dialog.BackgroudTaskDialog;
import com.weldedor.app.ui.temp.ApplyActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;

/** The entry sign-up form, its review state, video upload and submission. */
@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * Signs in before building the form, because the form shows that account's entry; it returns
     * once the tip shows the expected review text.
     */
    private static ApplyActivity open(String phone, String password, String tip) {
        Backend.signIn(phone, password);
        ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class).setup().get();
        TextView tvTip = apply.findViewById(R.id.tv_tip);
        Backend.await(() -> tvTip.getText().toString().equals(tip));
        return apply;
    }

    /** Picks a new video of 5000 bytes from the device through the video chooser. */
    private static void chooseNewVideo(ApplyActivity apply) {
        // Registers a 5000-byte device video, and the stub bitmap lets thumbnail queries return an
        // image.
        Tools.mediaVideo("show.mp4", 90000, 5000);
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        apply.findViewById(R.id.iv_video).performClick();
        // The chooser is built from the intent the form started for a result. The result of
        // selecting item 0 is then fed back as if the chooser had returned it.
        ShadowActivity.IntentForResult toChooser = shadowOf(apply).getNextStartedActivityForResult();
        VideoChooserActivity chooser = Robolectric.buildActivity(VideoChooserActivity.class, toChooser.intent).setup().get();
        shadowOf(apply).receiveResult(toChooser.intent, Activity.RESULT_OK, Tools.select(chooser, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // Returns null until any alert dialog has been shown, so an await can poll it from the
        // start.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void waitingEntryIsShownAndANewVideoIsUploadedAndSubmitted() {
        ApplyActivity apply = open("13800000001", "abc123", "正在等待审核");
        assertEquals("街头硬币魔术", text(apply, R.id.et_title));
        assertEquals("13800000001", text(apply, R.id.et_phone));
        chooseNewVideo(apply);
        ((EditText) apply.findViewById(R.id.et_title)).setText("硬币穿越");
        apply.findViewById(R.id.btn_save).performClick();

        Backend.await(() -> "提交成功, 请等待审核".equals(latestMessage()));
        // The stored entry must have the new title, the chosen video's 5000 bytes, a non-empty
        // cover, the unchanged photo and status 0.
        JSONObject entry = State.get().row("applies", 1);
        assertEquals("硬币穿越", entry.getString("title"));
        assertEquals(5000, State.get().upload(entry.getString("video")).length);
        assertTrue(State.get().upload(entry.getString("cover")).length > 0);
        assertEquals("/Uploads/apply/photo1.jpg", entry.getString("photo"));
        assertEquals(0, entry.getIntValue("status"));
    }

    @Test
    public void rejectedEntryShowsTheReasonAndIsResubmittedWithItsVideo() {
        ApplyActivity apply = open("13800000002", "shop888", "视频时长不足一分钟");
        // The rejection reason appears both as the tip and in an alert.
        assertEquals("视频时长不足一分钟", latestMessage());
        EditText title = apply.findViewById(R.id.et_title);
        title.setText("");
        apply.findViewById(R.id.btn_save).performClick();
        // An empty title is refused with 请填写标题, and entry 2 keeps status -1.
        Backend.await(() -> "请填写标题".equals(latestMessage()));
        assertEquals(-1, State.get().row("applies", 2).getIntValue("status"));

        title.setText("纸牌魔术二");
        apply.findViewById(R.id.btn_save).performClick();
        // Resubmitting without picking a video keeps the stored video2.mp4 path and moves the tip
        // back to waiting for review.
        Backend.await(() -> "正在等待审核".equals(text(apply, R.id.tv_tip)));
        assertEquals("纸牌魔术二", State.get().row("applies", 2).getString("title"));
        assertEquals("/Uploads/apply/video2.mp4", State.get().row("applies", 2).getString("video"));
    }

    @Test
    public void stoppingTheUploadSubmitsNothing() throws Exception {
        ApplyActivity apply = open("13800000001", "abc123", "正在等待审核");
        chooseNewVideo(apply);
        ((EditText) apply.findViewById(R.id.et_title)).setText("硬币穿越");
        BackgroudTaskDialog task;
        synchronized (State.get()) { // the server answers the upload only after the stop
            apply.findViewById(R.id.btn_save).performClick();
            task = (BackgroudTaskDialog) ShadowDialog.getLatestDialog();
            // The back key on the progress dialog followed by okAlert stops the upload while the
            // server is still blocked by the lock.
            task.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Backend.okAlert();
        }
        // After the lock is released, the sleep gives the upload time to end and idling the main
        // looper runs what it posted. The entry must then keep its old title and video.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(task.isShowing());
        assertEquals("街头硬币魔术", State.get().row("applies", 1).getString("title"));
        assertEquals("/Uploads/apply/video1.mp4", State.get().row("applies", 1).getString("video"));
    }
}
