/*
 * Checks the chat socket from both ends. One end is the app, signed in through ChatApp.signIn; the
 * other is a Peer connecting as another member with phone and token headers. Incoming frames must
 * be stored locally, marked delivered on the server and broadcast; outgoing ones must reach the
 * peer and come back as a receipt broadcast. The tests also cover messages queued while the
 * recipient was signed out, and the server's refusals. tearDown signs out before closing the peer,
 * which is still null when a test fails before creating it.
 */
package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.model.Message;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.ui.message.ChatHelper;

import backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live chat connection kept by CoreService, and the chat server's rules. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {
    private ChatApp.Peer peer;

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
        if (peer != null) peer.close();
    }

    @Test
    public void incomingMessagesAreStoredAckedAndAnnouncedAndSentOnesGetTheirReceipt() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
        peer.say("1", "今晚七点见");
        assertEquals("今晚七点见", Backend.await(() -> ChatApp.stored("from_uid='2'").stream().findFirst().orElse(null)).content);
        Backend.await(() -> State.get().find("im_messages", "from", "2").getBooleanValue("delivered"));
        Backend.await(() -> shadowOf(AppContext.getInstance()).getBroadcastIntents().stream().anyMatch(i ->
                ServiceConstants.INTENT_ACTION_NEW_MESSAGE.equals(i.getAction()) && "今晚七点见".equals(i.getStringExtra("content"))));

        Message out = ChatHelper.sendMessage("2", "好的", Message.Types.TXT, AppContext.getInstance());
        // next discards every frame it polls that does not match, so frames not starting with {
        // are dropped on the way to the JSON message.
        assertEquals("1", JSONObject.parseObject(peer.next(s -> s.startsWith("{"))).getString("from"));
        // The receipt is applied and announced; a local server may answer before ChatHelper has stored the row it marks.
        Backend.await(() -> shadowOf(AppContext.getInstance()).getBroadcastIntents().stream().anyMatch(i ->
                ServiceConstants.INTENT_ACTION_RECEIPT_MESSAGE.equals(i.getAction()) && "2".equals(i.getStringExtra("to"))
                        && out.time.equals(i.getStringExtra("time"))));
    }

    @Test
    public void messagesSentWhileSignedOutArriveAtSignIn() throws Exception {
        peer = new ChatApp.Peer(ChatApp.PHONE1, "3f9c2a7e5b104d8e");
        peer.say("2", "在吗");
        // Waiting for a frame starting with system: means the server has answered the send before
        // member 2 signs in.
        peer.next(s -> s.startsWith("system:"));
        ChatApp.signIn(ChatApp.PHONE2, "shop888");
        // No wait is needed here: signIn returns only once no im_messages row for the signed-in
        // member is left undelivered.
        assertEquals("在吗", ChatApp.stored("from_uid='1'").get(0).content);
    }

    @Test
    public void theServerRefusesWrongTokensOutsidersOfGroupsStrangersAndUnknownMembers() throws Exception {
        // With a wrong token, connectBlocking ends without an open socket.
        assertFalse(new ChatApp.Peer(ChatApp.PHONE2, "wrong-token").isOpen());
        peer = new ChatApp.Peer(ChatApp.PHONE3, ChatApp.TOKEN3);
        for (String to : new String[]{"g_1", "1", "999"}) {
            peer.say(to, "你好");
            // Traced through the loop: g_1 and 1 each get error:403, and 999 gets error:404.
            assertEquals(to.equals("999") ? "error:404" : "error:403", peer.next(s -> s.startsWith("error:")));
        }
        // After three sends, the server's message table must still hold exactly one row.
        assertEquals(1, State.get().rows("im_messages").size());
    }
}
