/*
 * Drives member 1's chat screens while a Peer connected as member 2 plays the other side. setUp
 * signs member 1 in and connects the peer for each test, and tearDown signs out and closes the
 * peer. Incoming messages are mostly sent with sayAndWait before a chat opens, so they are already
 * stored and announced when the screen loads its history. The helpers open a chat by uid and
 * nickname, send text through the send button, and long-press a bubble to pick a popup menu item
 * by name. Checks go through screen texts, the local message database, the backend's rows and the
 * frames the peer receives.
 */
package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Contact;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.PhotoBrowserActivity;
import com.weldedor.app.ui.VideoPlayerActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ContactGetterActivity;

import backend.State;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Chat list, conversation, group banner, open a message, long-press menu, red envelope, notification. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private ChatApp.Peer peer;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
        peer.close();
    }

    static ChatActivity openChat(String uid, String nickname) {
        return ChatApp.open(ChatActivity.class, new Intent(AppContext.getInstance(), ChatActivity.class)
                .putExtra("uid", uid).putExtra("nickname", nickname));
    }

    /**
     * Sets the emoji fragment's input and presses send, the same path a typed message takes.
     */
    static void send(ChatActivity chat, String text) {
        chat.emojiFragment.getEditText().setText(text);
        chat.findViewById(R.id.title_btn_send).performClick();
    }

    /** Long-presses the bubble and picks the menu item; false when no menu shows. */
    static boolean longPress(ChatActivity chat, int position, String item) {
        ChatApp.bubble(chat, position).performLongClick();
        PopupWindow menu = shadowOf(AppContext.getInstance()).getLatestPopupWindow();
        // The app's latest popup may be left from an earlier press, so a menu counts only while it
        // is still showing.
        if (menu == null || !menu.isShowing()) return false;
        ListView items = menu.getContentView().findViewById(R.id.menu_list);
        // Every item with the given name is clicked, because the loop does not stop at the first
        // match. A name that matches no item still returns true.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(((MyMenuItem) items.getAdapter().getItem(i)).name)) items.performItemClick(null, i, 0);
        }
        return true;
    }

    @Test
    public void aNewMessageShowsInTheListWhichOpensPinsMarksAndDeletesTheChat() {
        // Tab 5 of the main screen, where the test expects the chat list.
        MainActivity main = ChatApp.main(5);
        peer.say("1", "今晚七点见");
        // The chat is named by member 1's remark for member 2; it has one unread message.
        String texts = Backend.await(() -> Backend.texts(main).contains("店长老王") ? Backend.texts(main) : null);
        assertTrue(texts.contains("今晚七点见") && texts.contains("\n  1\n"));
        ListView list = main.findViewById(R.id.listview);
        // Tapping the first row starts the chat with member 2's uid and the remark as its
        // nickname.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = Backend.next(main, ChatActivity.class);
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("店长老王", chat.getStringExtra("nickname"));

        MessageDatabase db = new MessageDatabase(AppContext.getInstance());
        list.getChildAt(0).findViewById(R.id.opt_top).performClick();
        assertEquals(1000, db.getOneChat("2").weight);
        // The chat is marked read first, so the unread option has to set unread back to 1. Without
        // this step, the incoming message's own unread count would already pass the check.
        db.read("2");
        list.getChildAt(0).findViewById(R.id.opt_unread).performClick();
        assertEquals("1", db.getAllChats(new HashMap<>()).get(0).unread);
        // Deleting removes the chat row from the database at once; the list drops the remark only
        // after its refresh.
        list.getChildAt(0).findViewById(R.id.opt_del).performClick();
        assertEquals(null, db.getOneChat("2"));
        Backend.await(() -> !Backend.texts(main).contains("店长老王"));
    }

    @Test
    public void typedTextWithEmojiGoesOutIsDeliveredAndRepliesArriveLive() {
        peer.sayAndWait("1", "txt", "今晚七点见", "");
        // The message was announced before the chat opened, so the screen shows it from its stored
        // history.
        ChatActivity chat = openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "今晚七点见"));
        EditText input = chat.emojiFragment.getEditText();
        input.setText("你好");
        // The cursor sits after both characters of 你好, so the first emoji's :smile: code goes at
        // the end. That gives the 你好:smile: later decoded from the sent frame's Base64 con.
        input.setSelection(2);
        chat.findViewById(R.id.emoji_title_menu).performClick();
        GridView emojis = Backend.await(() -> Backend.find(chat.findViewById(R.id.emoji_pager), GridView.class));
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        chat.findViewById(R.id.title_btn_send).performClick();

        JSONObject sent = JSONObject.parseObject(peer.next(s -> s.startsWith("{")));
        assertEquals("你好:smile:", new String(Base64.getDecoder().decode(sent.getString("con")), StandardCharsets.UTF_8));
        // Position 1, because the incoming message sits at 0.
        Backend.await(() -> ChatApp.delivered(chat, 1));
        peer.sayAndWait("1", "txt", "收到，路上小心", "");
        // awaitLong retries once after a timed-out await, covering the chat's slower refresh.
        ChatApp.awaitLong(() -> ChatApp.shows(chat, "收到，路上小心"));
    }

    @Test
    public void theEmojiPagesComeBackWhenTheChatIsRecreated() {
        // Built here rather than through ChatApp.open, so the controller stays at hand for
        // recreate and is not in the list that signOut destroys. The test therefore destroys it
        // itself at the end.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(AppContext.getInstance(), ChatActivity.class).putExtra("uid", "2").putExtra("nickname", "店长老王")).setup();
        controller.get().findViewById(R.id.emoji_title_menu).performClick();
        Backend.await(() -> Backend.find(controller.get().findViewById(R.id.emoji_pager), GridView.class));
        // After recreate, the new activity has to rebuild the emoji pages. Picking the first emoji
        // then puts :smile: into an otherwise empty input.
        controller.recreate();
        ChatActivity chat = controller.get();
        chat.findViewById(R.id.emoji_title_menu).performClick();
        GridView emojis = Backend.await(() -> Backend.find(chat.findViewById(R.id.emoji_pager), GridView.class));
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        assertEquals(":smile:", chat.emojiFragment.getEditText().getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void anUnansweredMessageIsMarkedFailedAndCanBeResent() {
        // The server answers 999 with error:404 and sends no receipt. The message therefore stays
        // unanswered until the chat marks it failed, stored with status -1.
        ChatActivity chat = openChat("999", "");
        send(chat, "有人吗");
        assertEquals("有人吗", ChatApp.awaitLong(() -> ChatApp.stored("to_uid='999' and status=-1").stream().findFirst().orElse(null)).content);

        ChatActivity friend = openChat("2", "店长老王");
        // With the socket closed the message fails at once: status -1 is read right after sending,
        // without any wait.
        AppContext.getInstance().webSocketClient.close();
        Backend.await(() -> !AppContext.getInstance().webSocketClient.isConnected());
        send(friend, "断线了吗");
        assertEquals("-1", ChatApp.stored("to_uid='2'").get(0).status);
        // The test expects the client to reconnect on its own before the resend.
        ChatApp.awaitLong(() -> AppContext.getInstance().webSocketClient.isConnected());
        longPress(friend, 0, "重发");
        peer.next(s -> s.contains("\"from\":\"1\""));
        Backend.await(() -> ChatApp.delivered(friend, 0));
        // Resending updates the existing row instead of adding one, so member 2's chat still has a
        // single stored message.
        assertEquals(1, ChatApp.stored("to_uid='2'").size());
    }

    @Test
    public void aGroupChatShowsTheNoticeAndSenderNicknamesAndItsAdOpens() {
        ChatActivity chat = openChat("g_1", "魔术爱好者交流群");
        Backend.await(() -> ChatApp.shows(chat, "群公告：周末线下聚会，欢迎参加"));
        peer.sayAndWait("g_1", "txt", "今晚群里抽奖", "");
        // In a group, each message shows the sender's nickname, 道具店长, beside the text.
        Backend.await(() -> ChatApp.shows(chat, "今晚群里抽奖") && Backend.texts(chat).contains("道具店长"));
        ViewPager banner = chat.findViewById(R.id.top_view_pager);
        // Every ImageView page of the banner is clicked; one of them must open the store page.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof android.widget.ImageView) banner.getChildAt(i).performClick();
        }
        assertTrue(Backend.next(chat, WebBrowserActivity.class).getStringExtra("url").endsWith("/Mobile/Store/index/id/1"));
    }

    @Test
    public void aNewMessageNotifiesWithSenderAndPreviewAndOpensTheChat() {
        NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The friend-request notice queued for member 1 is announced first, under the same id.
        ChatApp.awaitLong(() -> shadowOf(nm).getNotification(1));
        peer.sayAndWait("1", "txt", "今晚七点见", "");
        // Only a notification titled with member 2's remark ends the wait, since notification 1
        // may still hold the friend-request notice.
        Notification n = ChatApp.awaitLong(() -> shadowOf(nm).getNotification(1) != null
                && "店长老王".equals(shadowOf(shadowOf(nm).getNotification(1)).getContentTitle()) ? shadowOf(nm).getNotification(1) : null);
        assertEquals("今晚七点见", shadowOf(n).getContentText().toString());
        // Its content intent carries member 2's uid, so tapping it opens that chat.
        assertEquals("2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("uid"));
        // The chat service keeps its own notification.
        assertTrue(shadowOf(ChatApp.service).getLastForegroundNotificationId() != 1);
        openChat("2", "店长老王");
        // Opening that chat cancels notification 1.
        assertEquals(null, shadowOf(nm).getNotification(1));
    }

    @Test
    public void tappingAPictureVideoOrCardOpensIt() {
        // Three messages arrive in order, a picture, a video and a card whose ext_attr holds a url
        // action, and they take chat positions 0, 1 and 2.
        peer.sayAndWait("1", "img", "{\"path\":\"/Uploads/im/a.jpg\"}", "");
        peer.sayAndWait("1", "video", "{\"path\":\"/Uploads/im/v.mp4\"}", "");
        peer.sayAndWait("1", "html", "{\"title\":\"新品上架\",\"html\":\"<p>魔术扑克</p>\"}", "{\"Action\":\"url\",\"url\":\"http://x.example/p/1\"}");
        ChatActivity chat = openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "魔术扑克"));
        ChatApp.bubble(chat, 0).performClick();
        assertEquals("/Uploads/im/a.jpg", Backend.next(chat, PhotoBrowserActivity.class).getStringArrayExtra("photos")[0]);
        ChatApp.bubble(chat, 1).performClick();
        // The video opens as a full URL on the media host, while the photo browser gets the
        // relative path.
        assertEquals("http://media.example:8000/Uploads/im/v.mp4", Backend.next(chat, VideoPlayerActivity.class).getStringExtra("file"));
        ChatApp.bubble(chat, 2).performClick();
        assertEquals("http://x.example/p/1", Backend.next(chat, WebBrowserActivity.class).getStringExtra("url"));
    }

    @Test
    public void theMenuCopiesForwardsAndDeletesButRedEnvelopesHaveNone() {
        peer.sayAndWait("1", "txt", "今晚七点见", "");
        peer.sayAndWait("1", "hongbao", "{\"id\":\"8\",\"msg\":\"恭喜发财\"}", "");
        ChatActivity chat = openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "恭喜发财"));
        // The red envelope at position 1 shows no menu, so nothing is deleted and false comes
        // back.
        assertEquals(false, longPress(chat, 1, "删除"));
        longPress(chat, 0, "复制");
        assertEquals("今晚七点见", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        longPress(chat, 0, "转发");
        Intent pick = Backend.next(chat, ContactGetterActivity.class);
        Contact to = new Contact();
        to.contactId = "g_1";
        // The picked contact g_1 goes back as the picker's result. Forwarding stores the message
        // under to_uid g_1 and then opens that group's chat.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact", to));
        Backend.await(() -> State.get().find("im_messages", "to", "g_1"));
        assertEquals("今晚七点见", ChatApp.stored("to_uid='g_1'").get(0).content);
        assertEquals("g_1", Backend.next(chat, ChatActivity.class).getStringExtra("uid"));

        // A fresh screen for member 2, which still shows the text before it is deleted.
        ChatActivity again = openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(again, "今晚七点见"));
        longPress(again, 0, "删除");
        // Only txt rows are checked, because member 2's red envelope stays stored.
        assertTrue(ChatApp.stored("from_uid='2' and msgtype='txt'").isEmpty());
        Backend.await(() -> !ChatApp.shows(again, "今晚七点见"));
    }

    @Test
    public void aRedEnvelopeComesToClaimAndOneMadeForTheChatIsSent() {
        peer.sayAndWait("1", "hongbao", "{\"id\":\"8\",\"msg\":\"恭喜发财\"}", "");
        ChatActivity chat = openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "恭喜发财") && ChatApp.shows(chat, "领取红包"));
        // No screen creates one; its result comes back under request code 7.
        Intent make = new Intent("create_hongbao");
        chat.startActivityForResult(make, 7);
        shadowOf(chat).receiveResult(make, Activity.RESULT_OK, new Intent().putExtra("id", "9").putExtra("msg", "大吉大利"));
        // The red envelope made from the result goes out as a hongbao frame, whose Base64 con
        // decodes to JSON with id 9.
        String con = JSONObject.parseObject(peer.next(s -> s.contains("\"msgtype\":\"hongbao\""))).getString("con");
        assertEquals("9", JSONObject.parseObject(new String(Base64.getDecoder().decode(con), StandardCharsets.UTF_8)).getString("id"));
        // The sender's own envelope reads 查看红包, where an incoming one reads 领取红包.
        Backend.await(() -> ChatApp.shows(chat, "大吉大利") && ChatApp.shows(chat, "查看红包"));
    }
}
