package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.model.Contact;
import com.weldedor.app.ui.PhotoBrowserActivity;
import com.weldedor.app.ui.VideoPlayerActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ContactGetterActivity;

import backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** G11 opening a message, G12 the long-press menu, G10 a red envelope as it is shown. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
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

    /** Long-presses the bubble and picks the menu item; false when no menu shows. */
    static boolean longPress(ChatActivity chat, int position, String item) {
        ChatApp.bubble(chat, position).performLongClick();
        PopupWindow menu = shadowOf(AppContext.getInstance()).getLatestPopupWindow();
        if (menu == null || !menu.isShowing()) return false;
        ListView items = menu.getContentView().findViewById(R.id.menu_list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(((com.weldedor.app.common.MyMenuItem) items.getAdapter().getItem(i)).name))) {
                items.performItemClick(null, i, 0);
                return true;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void tappingAPictureVideoOrCardOpensIt() {
        peer.sayAndWait("1", "img", "{\"path\":\"/Uploads/im/a.jpg\"}", "");
        peer.sayAndWait("1", "video", "{\"path\":\"/Uploads/im/v.mp4\"}", "");
        peer.sayAndWait("1", "html", "{\"title\":\"新品上架\",\"html\":\"<p>魔术扑克</p>\"}",
                "{\"Action\":\"url\",\"url\":\"http://www.shop.example:8000/index.php/Mobile/Product/detail/id/1\"}");
        ChatActivity chat = ChatTest.openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "魔术扑克"));

        ChatApp.bubble(chat, 0).performClick();
        Intent photo = ContactsTest.next(chat, PhotoBrowserActivity.class);
        assertEquals("/Uploads/im/a.jpg", photo.getStringArrayExtra("photos")[0]);
        ChatApp.bubble(chat, 1).performClick();
        assertEquals("http://media.example:8000/Uploads/im/v.mp4", ContactsTest.next(chat, VideoPlayerActivity.class).getStringExtra("file"));
        ChatApp.bubble(chat, 2).performClick();
        assertTrue(ContactsTest.next(chat, WebBrowserActivity.class).getStringExtra("url").endsWith("/Product/detail/id/1"));
    }

    @Test
    public void theMenuCopiesForwardsAndDeletesButRedEnvelopesHaveNone() {
        peer.sayAndWait("1", "txt", "今晚七点见", "");
        peer.sayAndWait("1", "hongbao", "{\"id\":\"8\",\"msg\":\"恭喜发财\"}", "");
        ChatActivity chat = ChatTest.openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "恭喜发财"));
        assertEquals(false, longPress(chat, 1, "删除"));

        longPress(chat, 0, "复制");
        ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("今晚七点见", cm.getText().toString());

        longPress(chat, 0, "转发");
        Intent pick = ContactsTest.next(chat, ContactGetterActivity.class);
        Contact to = new Contact();
        to.contactId = "3";
        to.nickname = "微信用户";
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact", to));
        Backend.await(() -> State.get().find("im_messages", "recipient", 3));
        assertEquals("今晚七点见", ChatConnectionTest.stored("to_uid='3'").get(0).content);
        assertEquals("3", ContactsTest.next(chat, ChatActivity.class).getStringExtra("uid"));
        assertTrue(chat.isFinishing());

        ChatActivity again = ChatTest.openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(again, "今晚七点见"));
        longPress(again, 0, "删除");
        assertNull(ChatConnectionTest.stored("content='今晚七点见' and from_uid='2'"));
        Backend.await(() -> !ChatApp.shows(again, "今晚七点见"));
    }

    @Test
    public void aMessageThatFailedIsResent() {
        ChatActivity chat = ChatTest.openChat("2", "店长老王");
        AppContext.getInstance().webSocketClient.close();
        Backend.await(() -> !AppContext.getInstance().webSocketClient.isConnected());
        chat.emojiFragment.getEditText().setText("断线了吗");
        chat.findViewById(R.id.title_btn_send).performClick();
        assertEquals("-1", ChatConnectionTest.stored("to_uid='2'").get(0).status);
        ChatApp.awaitLong(() -> AppContext.getInstance().webSocketClient.isConnected());

        longPress(chat, 0, "重发");
        JSONObject resent = JSONObject.parseObject(peer.next(s -> s.startsWith("{")));
        assertEquals("1", resent.getString("from"));
        Backend.await(() -> "1".equals(ChatConnectionTest.stored("to_uid='2'").get(0).status));
        assertEquals(1, ChatConnectionTest.stored("to_uid='2'").size());
    }
}
