package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Message;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.ui.message.ChatHelper;

import backend.State;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G27: the live chat connection kept by CoreService. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {
    private ChatApp.Peer peer;

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
        if (peer != null) peer.close();
    }

    static List<Message> stored(String where) {
        List<Message> rows = new MessageDatabase(AppContext.getInstance()).query(" where " + where, "");
        return rows.isEmpty() ? null : rows;
    }

    @Test
    public void incomingMessagesAreStoredAndAckedAndSentOnesGetTheirReceipt() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
        peer.say("1", "今晚七点见");

        Message in = Backend.await(() -> stored("from_uid='2'")).get(0);
        assertEquals("今晚七点见", in.content);
        Backend.await(() -> State.get().find("im_messages", "from", "2").getBooleanValue("delivered"));
        Intent news = Backend.await(() -> shadowOf(AppContext.getInstance()).getBroadcastIntents().stream()
                .filter(i -> ServiceConstants.INTENT_ACTION_NEW_MESSAGE.equals(i.getAction()) && "2".equals(i.getStringExtra("from")))
                .findFirst().orElse(null));
        assertEquals("今晚七点见", news.getStringExtra("content"));

        Message out = ChatHelper.sendMessage("2", "好的", Message.Types.TXT, AppContext.getInstance());
        String frame = peer.next(s -> s.startsWith("{"));
        assertEquals("1", JSONObject.parseObject(frame).getString("from"));
        Backend.await(() -> "1".equals(stored("_id=" + out.id).get(0).status));
    }

    @Test
    public void messagesSentWhileSignedOutArriveAtSignIn() throws Exception {
        peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
        peer.say("1", "在吗");
        peer.next(s -> s.startsWith("system:"));
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        assertEquals("在吗", Backend.await(() -> stored("from_uid='2'")).get(0).content);
    }

    @Test
    public void theServerRefusesWrongTokensOutsidersOfGroupsStrangersAndUnknownMembers() throws Exception {
        ChatApp.Peer intruder = new ChatApp.Peer(ChatApp.PHONE2, "wrong-token");
        assertFalse(intruder.isOpen());
        peer = new ChatApp.Peer(ChatApp.PHONE3, ChatApp.TOKEN3);
        peer.say("g_1", "我能进群吗");
        assertEquals("error:403", peer.next(s -> s.startsWith("error:")));
        peer.say("1", "加个好友吧");
        assertEquals("error:403", peer.next(s -> s.startsWith("error:")));
        peer.say("999", "有人吗");
        assertEquals("error:404", peer.next(s -> s.startsWith("error:")));
        assertEquals(1, State.get().rows("im_messages").size());
    }
}
