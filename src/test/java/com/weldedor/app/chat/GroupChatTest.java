package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.message.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G3 the group chat banner and nicknames, G28 the new-message notification. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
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

    @Test
    public void aGroupChatShowsTheNoticeAndSenderNicknamesAndItsAdOpens() {
        ChatActivity chat = ChatTest.openChat("g_1", "魔术爱好者交流群");
        Backend.await(() -> ChatApp.shows(chat, "群公告：周末线下聚会，欢迎参加"));
        peer.sayAndWait("g_1", "txt", "今晚群里抽奖", "");
        String texts = Backend.await(() -> ChatApp.shows(chat, "今晚群里抽奖") ? Backend.texts(chat) : null);
        assertTrue(texts.contains("道具店长"));

        ViewPager banner = chat.findViewById(R.id.top_view_pager);
        ImageView ad = null;
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof ImageView) ad = (ImageView) banner.getChildAt(i);
        }
        ad.performClick();
        assertEquals("http://www.shop.example:8000/index.php/Mobile/Store/index/id/1",
                ContactsTest.next(chat, WebBrowserActivity.class).getStringExtra("url"));
    }

    @Test
    public void aNewMessageNotifiesWithSenderAndPreviewAndOpensTheChat() {
        NotificationManager nm = (NotificationManager) AppContext.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        peer.sayAndWait("1", "txt", "今晚七点见", "");
        Notification n = Backend.await(() -> shadowOf(nm).getNotification(1));
        assertEquals("店长老王", shadowOf(n).getContentTitle().toString());
        assertEquals("今晚七点见", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("uid"));
        // The chat service keeps its own notification.
        assertNotEquals(1, shadowOf(ChatApp.service).getLastForegroundNotificationId());

        ChatTest.openChat("2", "店长老王");
        assertEquals(null, shadowOf(nm).getNotification(1));
    }
}
