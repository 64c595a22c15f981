package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.message.ChatActivity;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1: the Messages tab and its chat list. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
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
    public void aNewMessageShowsInTheListWhichOpensTheChat() {
        MainActivity main = ChatApp.main(5);
        Backend.await(() -> Backend.texts(main).contains("消息"));
        peer.say("1", "今晚七点见");
        // The server's chat list names the chat by member 1's remark for member 2.
        String texts = Backend.await(() -> Backend.texts(main).contains("店长老王") ? Backend.texts(main) : null);
        assertTrue(texts.contains("今晚七点见"));
        assertTrue(texts.contains("\n  1\n"));

        ListView list = main.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("店长老王", chat.getStringExtra("nickname"));
    }

    @Test
    public void theRowButtonsPinMarkUnreadAndDelete() {
        MainActivity main = ChatApp.main(5);
        peer.say("1", "今晚七点见");
        Backend.await(() -> Backend.texts(main).contains("店长老王"));
        MessageDatabase db = new MessageDatabase(AppContext.getInstance());
        ListView list = main.findViewById(R.id.listview);

        list.getChildAt(0).findViewById(R.id.opt_top).performClick();
        assertEquals(1000, db.getAllChats(new HashMap<>()).get(0).weight);
        db.read("2");
        list.getChildAt(0).findViewById(R.id.opt_unread).performClick();
        assertEquals("1", db.getAllChats(new HashMap<>()).get(0).unread);
        list.getChildAt(0).findViewById(R.id.opt_del).performClick();
        assertEquals("s_1", db.getAllChats(new HashMap<>()).get(0).uid);
        Backend.await(() -> !Backend.texts(main).contains("店长老王"));
    }
}
