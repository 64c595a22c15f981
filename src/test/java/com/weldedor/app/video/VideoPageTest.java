/*
 * Exercises the video page and the screens it leads to, driving the page's JavaScript bridge and
 * the player library's state directly. videoPage builds ProductVideoActivity for an id and calls
 * Backend.page on it before returning. Tests then call bridge methods through Backend.js and idle
 * the main looper so posted work runs. Afterwards they read the latest dialog or the next started
 * screen through Screens.started. The buying tests keep one ActivityController, so the same page
 * can be paused and resumed after payment and checked again. The guest test swaps the player's
 * global media engine for PastHalf and restores it in a finally block.
 */
package com.weldedor.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import backend.State;

import cn.jzvd.JZMediaInterface;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.VideoPlayerActivity;
import com.weldedor.app.ui.dialog.BuyVideoDialog;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.ui.store.VideoTeachActivity;
import com.weldedor.app.ui.wallet.OrderPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Video page, buying, teaching video, player; the guests' half-video limit. */
@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

    /**
     * Intent for a screen with one string extra, such as the record id or the file the screen
     * reads.
     */
    private static Intent open(Class<?> screen, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
    }

    private static ActivityController<ProductVideoActivity> videoPage(String id) {
        ActivityController<ProductVideoActivity> c = Robolectric.buildActivity(ProductVideoActivity.class,
                open(ProductVideoActivity.class, "id", id)).setup();
        // Backend.page is called before the controller is handed back, so callers can use the
        // bridge at once.
        Backend.page(c.get());
        return c;
    }

    @Test
    public void videoPagePlaysTheShowVideoOpensProductsAndShares() throws Exception {
        Backend.start();
        Activity page = videoPage("1").get();
        // Called again to get the page's HTML for the title and product checks.
        String html = Backend.page(page);
        assertTrue(html.contains("三张牌魔术教学") && html.contains("近景魔术道具礼盒"));
        JZVideoPlayerStandard player = page.findViewById(R.id.player);
        assertEquals("http://www.magicstore.example:8000/Uploads/video/show1.mp4", player.getCurrentUrl());
        Backend.js(page, "JsBridge", "openProduct", "11");
        // The regex cuts the package and the extras from the text that Screens.started gives, so
        // ".a.b.ProductActivity Bundle[...]" becomes "ProductActivity".
        assertEquals("ProductActivity", Screens.started(page).replaceAll("^\\S*\\.(\\w+) .*", "$1"));
        Backend.js(page, "JsBridge", "shareVideo");
        Intent share = Backend.next(page);
        // Platform 3 is fed back as if the share picker had returned; the page should report that
        // the share failed.
        shadowOf(page).receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("platform", 3));
        assertEquals("分享失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberBuysTheTeachingVideoOncePaysFromTheWalletAndWatchesIt() throws Exception {
        Screens.start("13800000001", "abc123");
        ActivityController<ProductVideoActivity> c = videoPage("1");
        Backend.js(c.get(), "JsBridge", "playTeach");
        // The dialog that playTeach opens is posted to the main thread, so the looper is idled
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof BuyVideoDialog);
        assertEquals("¥9.9", ((TextView) buy.findViewById(R.id.tv_video_price)).getText().toString());
        buy.findViewById(R.id.btn_ok).performClick();
        // OK on the dialog starts the pay screen; its ids extra is the key of the new order row in
        // State.
        Intent pay = Backend.next(c.get());
        JSONObject order = State.get().row("orders", pay.getStringExtra("ids"));
        assertEquals("9.90", order.getString("amount"));
        // Status 0 marks the order unpaid; paying from the wallet turns it to 1 below.
        assertEquals(0, order.getIntValue("status"));

        Activity payScreen = Robolectric.buildActivity(OrderPayActivity.class, pay).setup().get();
        // Pay stays disabled until the pay screen has loaded, so the click has to wait.
        Backend.await(() -> payScreen.findViewById(R.id.btn_pay).isEnabled());
        payScreen.findViewById(R.id.btn_pay).performClick();
        Backend.payPassword("123456");
        Backend.await(() -> order.getIntValue("status") == 1);
        // The member's 128.50 minus the 9.90 order leaves 118.60.
        assertEquals(118.6, State.get().memberById(1).getDoubleValue("money"), 0.001);

        // After pause and resume the page should show 已购买, and playTeach then starts the teaching
        // video instead of the buy dialog.
        c.pause().resume();
        Backend.pageWith(c.get(), "已购买");
        Backend.js(c.get(), "JsBridge", "playTeach");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.started(c.get()).startsWith(".ui.store.VideoTeachActivity Bundle[{id=1}]"));
    }

    @Test
    public void paidVipPlanOpensEveryTeachingVideo() throws Exception {
        Screens.start("13800000001", "abc123");
        // Video 3 has no video order of its own (see the test below), so the VIP plan alone must
        // open it.
        ActivityController<ProductVideoActivity> c = videoPage("3");
        Backend.js(c.get(), "JsBridge", "playTeach");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog buy = ShadowDialog.getLatestDialog();
        // The VIP row is picked before OK, turning the order into a vip order of 99.00.
        buy.findViewById(R.id.v_buy_vip).performClick();
        buy.findViewById(R.id.btn_ok).performClick();
        Intent pay = Backend.next(c.get());
        JSONObject order = State.get().row("orders", pay.getStringExtra("ids"));
        assertEquals("vip 99.00", order.getString("type") + " " + order.getString("amount"));
        order.put("status", 1); // paid (the wallet path is in the test above)
        c.pause().resume();
        Backend.pageWith(c.get(), "已购买");
        Backend.js(c.get(), "JsBridge", "playTeach");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.started(c.get()).startsWith(".ui.store.VideoTeachActivity Bundle[{id=3}]"));
    }

    @Test
    public void teachingVideoPlaysOnlyOnceBought() throws Exception {
        Screens.start("13800000001", "abc123");
        JSONObject paid = new JSONObject();
        paid.put("member_id", 1);
        paid.put("type", "video");
        paid.put("video_id", 2);
        paid.put("amount", "6.00");
        paid.put("status", 1);
        // A paid video order for member 1 and video 2 is what lets the teaching screen load video
        // 2.
        State.get().insert("orders", paid);
        Activity teach = Robolectric.buildActivity(VideoTeachActivity.class, open(VideoTeachActivity.class, "id", "2")).setup().get();
        assertTrue(Backend.page(teach).contains("硬币穿越的秘密"));
        assertEquals("http://media.example:8000/Uploads/video/teach2.mp4",
                ((JZVideoPlayer) teach.findViewById(R.id.player)).getCurrentUrl());

        // Video 3 has no such order, so the screen should toast the failure and set no data source
        // on its player.
        Activity notBought = Robolectric.buildActivity(VideoTeachActivity.class, open(VideoTeachActivity.class, "id", "3")).setup().get();
        Backend.await(() -> "获取数据失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((JZVideoPlayer) notBought.findViewById(R.id.player)).dataSourceObjects);
    }

    /** A media engine that is three fifths through a two-minute video. */
    static class PastHalf extends JZMediaInterface {
        public void start() { }
        public void prepare() { }
        public void pause() { }
        /**
         * Always reports playing, so a progress check sees the video running.
         */
        public boolean isPlaying() { return true; }
        public void seekTo(long time) { }
        public void release() { }
        /**
         * 72000 of 120000 ms is 0.6 of the video, past the halfway point where guests are stopped.
         */
        public long getCurrentPosition() { return 72000; }
        public long getDuration() { return 120000; }
        public void setSurface(Surface surface) { }
        public void setVolume(float left, float right) { }
    }

    @Test
    public void guestIsStoppedHalfwayCanReplayAndMustSignInForTheTeachingVideo() throws Exception {
        Backend.start();
        Activity page = videoPage("1").get();
        JZVideoPlayerStandard player = page.findViewById(R.id.player);
        // setMediaInterface is static and reaches every player, so the finally block releases all
        // videos and puts the system engine back; otherwise later tests would run on PastHalf.
        JZVideoPlayer.setMediaInterface(new PastHalf());
        try {
            // Set by hand, because PastHalf's empty start never moves the player into the playing
            // state.
            player.currentState = JZVideoPlayer.CURRENT_STATE_PLAYING;
            // Advances main-looper time by 1.1 s so that delayed work posted by the page runs and
            // sees the position past half.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(View.VISIBLE, page.findViewById(R.id.interrupt_box).getVisibility());
            assertEquals(View.GONE, player.getVisibility());
            assertEquals(JZVideoPlayer.CURRENT_STATE_PAUSE, player.currentState);

            page.findViewById(R.id.tv_replay).performClick();
            assertEquals(View.VISIBLE, player.getVisibility());
            // Replay shows the player again and starts preparing anew rather than resuming.
            assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
        } finally {
            JZVideoPlayer.releaseAllVideos();
            JZVideoPlayer.setMediaInterface(new JZMediaSystem());
        }
        // With the real engine back, the guest asks for the teaching video and is sent to
        // LoginActivity.
        Backend.js(page, "JsBridge", "playTeach");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.started(page).startsWith(".ui.LoginActivity"));
    }

    @Test
    public void playerStartsTheChatVideoAndBackCloses() {
        // The file extra is the URL the player starts preparing when the screen is created.
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                open(VideoPlayerActivity.class, "file", "http://www.shop.example:8000/Uploads/chat/1.mp4")).setup().get();
        JZVideoPlayerStandard view = player.findViewById(R.id.player);
        assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, view.currentState);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back finishes the screen, and the player still holds its URL.
        assertFalse(view.getCurrentUrl() == null);
    }
}
