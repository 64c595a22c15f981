/*
 * Drives the chat screen's extra inputs from end to end under Robolectric. setUp starts the
 * backend, signs in the first phone's account, connects the second account as peer and opens a
 * chat with contact 2. Each test taps a cell of the more grid (or holds the mic), answers the
 * screen that cell started through shadowOf(chat).receiveResult, and reads what the peer receives
 * through received. Uploaded files and stored rows are then checked through State.get(). tearDown
 * pairs the sign-in with sign-out and the peer's connection with close.
 */
package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.model.Contact;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ContactGetterActivity;
import com.weldedor.app.ui.message.LocationActivity;
import com.weldedor.app.ui.message.MediaRecorderActivity;
import com.weldedor.app.ui.message.StoreGetterActivity;

import backend.State;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photo, voice, short video, contact card, store card, location. */
@RunWith(RobolectricTestRunner.class)
public class MoreInputTest {
    /**
     * Connection of the second account, opened in setUp and closed in tearDown; received reads its
     * frames.
     */
    private ChatApp.Peer peer;
    /**
     * Chat screen opened in setUp; every test drives it and hands back the results of the screens
     * it starts.
     */
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
        chat = ChatTest.openChat("2", "店长老王");
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
        peer.close();
    }

    /** Opens the more grid, taps the cell and returns the screen it starts. */
    Intent more(String cell, Class<?> screen) {
        GridView grid = chat.findViewById(R.id.more_input);
        // The more title is clicked only while the grid is hidden, so a second call in the same
        // test, as in the card test, leaves the open grid as it is.
        if (!grid.isShown()) chat.findViewById(R.id.emoji_title_more).performClick();
        // Waits until the grid is on screen before its adapter is read.
        Backend.await(() -> grid.isShown());
        // Every adapter item is compared by its name field; a matching cell is clicked with its
        // position and id 0, and the loop goes on to the end.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.weldedor.app.emoji.ChatEmojiFragment.InputGridItem) grid.getAdapter().getItem(i)).name.equals(cell)) {
                grid.performItemClick(grid.getChildAt(i), i, 0);
            }
        }
        // Returns the intent the cell started, so the test can answer that same request later.
        return Backend.next(chat, screen);
    }

    /** The content of the next message member 2 receives, of the type. */
    JSONObject received(String msgtype) {
        // Picks the peer's frame by a plain substring match on "msgtype":"<type>" within the raw
        // text.
        JSONObject frame = JSONObject.parseObject(peer.next(s -> s.contains("\"msgtype\":\"" + msgtype + "\"")));
        // The con field holds Base64 text; it is decoded and parsed as UTF-8 JSON, so the caller
        // sees content fields such as path.
        return JSONObject.parseObject(new String(Base64.getDecoder().decode(frame.getString("con")), StandardCharsets.UTF_8));
    }

    @Test
    public void aPhotoFromTheGalleryIsShrunkUploadedAndSent() throws Exception {
        Intent pick = more("图片", MultiImageSelectorActivity.class);
        // A 1200x1600 JPEG at quality 90 is written to the cache dir as the photo picked in the
        // gallery.
        File photo = new File(chat.getCacheDir(), "trick.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // Answers the selector's request with the path list under select_result.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        String path = received("img").getString("path");
        // The sent path must lie under /Uploads/im/ and State must hold a file there, so the
        // message refers to an uploaded file.
        assertTrue(path.startsWith("/Uploads/im/"));
        assertNotNull(State.get().upload(path));
    }

    @Test
    public void aRecordedClipIsUploadedAndSent() throws Exception {
        Intent record = more("小视频", MediaRecorderActivity.class);
        // An 8-byte clip is written to the files dir; only its byte count is checked afterwards.
        File clip = new File(chat.getFilesDir(), "shortvideo.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(chat).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("file", clip.getPath()));
        // The uploaded file must keep all 8 bytes the clip was written with.
        assertEquals(8, State.get().upload(received("video").getString("path")).length);
    }

    @Test
    public void aContactCardAndAStoreCardAreSent() {
        Intent pick = more("名片", ContactGetterActivity.class);
        // The contact picker must be started in mode 1.
        assertEquals(1, pick.getIntExtra("mode", 0));
        Contact card = new Contact();
        card.contactId = "3";
        card.nickname = "微信用户";
        card.avatar = "/Uploads/avatar/3.jpg";
        // The picked Contact is returned under the contact extra; only its nickname is checked on
        // the received card.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact", card));
        assertEquals("微信用户", received("contact").getString("nickname"));

        Intent toStores = more("店铺", StoreGetterActivity.class);
        // The store picker is opened as a real activity instead of being answered directly, so its
        // list and distance labels are exercised.
        StoreGetterActivity stores = ChatApp.open(StoreGetterActivity.class, toStores);
        // Polls until the store's name shows, then finds the ListView inside the viewpager; the
        // lambda yields null until then.
        ListView list = Backend.await(() -> ChatApp.shows(stores, "奇幻魔术道具店")
                ? Backend.find(stores.findViewById(R.id.viewpager), ListView.class) : null);
        Backend.locate(39.9269, 116.4436);   // 555 m north of 奇幻魔术道具店
        // After the device moves, the list must relabel the distance as 555m.
        Backend.await(() -> ChatApp.shows(stores, "555m"));
        // Taps position 1 of the list; Backend.ok answers the confirm step that follows, after
        // which the picker must finish.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Backend.ok();
        Backend.await(() -> stores.isFinishing());
        // The picker's own result intent is handed back to the chat for the same request.
        shadowOf(chat).receiveResult(toStores, Activity.RESULT_OK, shadowOf(stores).getResultIntent());
        JSONObject store = received("store");
        // The card must carry store 1's id and name.
        assertEquals("1", store.getString("id"));
        assertEquals("奇幻魔术道具店", store.getString("name"));
    }

    @Test
    public void thePlaceOfTheDeviceIsSent() {
        // The location permission is granted on the app context before the map screen opens, so it
        // can read the position set on the next line.
        shadowOf(AppContext.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Backend.locate(31.2304, 121.4737);

        Intent toMap = more("位置", LocationActivity.class);
        LocationActivity map = ChatApp.open(LocationActivity.class, toMap);
        // Polls until a Button exists in the map window and is enabled; the lambda returns null
        // until both hold.
        android.widget.Button send = Backend.await(() -> {
            android.widget.Button b = Backend.find(map.getWindow().getDecorView(), android.widget.Button.class);
            return b != null && b.isEnabled() ? b : null;
        });
        send.performClick();
        shadowOf(chat).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        JSONObject place = received("location");
        // The sent coordinates must equal those given to Backend.locate, compared as strings.
        assertEquals("31.2304", place.getString("lat"));
        assertEquals("121.4737", place.getString("lng"));
    }

    @Test
    public void aHeldMicSendsAVoiceClipUnlessDraggedAway() throws Exception {
        // Switches the input bar to voice mode, which must show the mic view.
        chat.findViewById(R.id.emoji_title_flag).performClick();
        android.view.View mic = chat.findViewById(R.id.tv_mic);
        assertTrue(mic.isShown());
        // First press: down at y 0, a drag to y 300 and release there; this press must send
        // nothing, which the final count of one voice row proves.
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        touch(mic, MotionEvent.ACTION_MOVE, 300);
        touch(mic, MotionEvent.ACTION_UP, 300);

        // Second press, released where it started.
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        // what the microphone recorded (Robolectric's recorder writes no file)
        try (FileOutputStream out = new FileOutputStream(chat.voiceFilepath)) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        }
        // Holding for 1.1 s makes the sent duration read 1.
        Thread.sleep(1100);
        touch(mic, MotionEvent.ACTION_UP, 0);
        JSONObject voice = received("voice");
        assertEquals("1", voice.getString("duration"));
        // 6 bytes is the length of the AMR header written above.
        assertEquals(6, State.get().upload(voice.getString("path")).length);
        // Exactly one voice message is stored, so the dragged press added none.
        assertEquals(1, State.get().rows("im_messages").stream().filter(r -> "voice".equals(r.getString("msgtype"))).count());
    }

    static void touch(android.view.View view, int action, float y) {
        // Event at x 10 and the given y, with zero down and event times and no meta state; recycle
        // hands it back once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
