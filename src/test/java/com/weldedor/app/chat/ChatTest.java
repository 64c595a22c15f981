package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.model.Message;
import com.weldedor.app.service.WebSocketClient;
import com.weldedor.app.ui.message.ChatActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** G2: a conversation with text and emoji. */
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
        Intent intent = new Intent(AppContext.getInstance(), ChatActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("nickname", nickname);
        return ChatApp.open(ChatActivity.class, intent);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void historyTypedTextWithEmojiGoesOutIsDeliveredAndRepliesArriveLive() {
        peer.say("1", "今晚七点见");
        ChatApp.awaitNewMessage("2");
        ChatActivity chat = openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "今晚七点见"));

        EditText input = chat.emojiFragment.getEditText();
        input.setText("你好");
        input.setSelection(2);
        chat.findViewById(R.id.emoji_title_menu).performClick();
        GridView emojis = Backend.await(() -> find(chat.findViewById(R.id.emoji_pager), GridView.class));
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        assertEquals("你好:smile:", input.getText().toString());
        chat.findViewById(R.id.title_btn_send).performClick();

        JSONObject sent = JSONObject.parseObject(peer.next(s -> s.startsWith("{")));
        assertEquals("你好:smile:", new String(Base64.getDecoder().decode(sent.getString("con")), StandardCharsets.UTF_8));
        assertEquals("", input.getText().toString());
        Backend.await(() -> "1".equals(ChatConnectionTest.stored("to_uid='2'").get(0).status));

        peer.say("1", "收到，路上小心");
        Backend.await(() -> ChatApp.shows(chat, "收到，路上小心"));
    }

    @Test
    public void aMessageWithoutReceiptTurnsFailedAndNoSocketClientMeansNoSend() {
        ChatActivity chat = openChat("3", "微信用户");
        chat.emojiFragment.getEditText().setText("你好");
        chat.findViewById(R.id.title_btn_send).performClick();
        // Member 3 is no contact of member 1 but takes stranger messages, so this one is delivered;
        // a message to an unknown member gets no receipt and is marked failed after 5 s.
        Backend.await(() -> "1".equals(ChatConnectionTest.stored("to_uid='3'").get(0).status));

        ChatActivity nobody = openChat("999", "");
        nobody.emojiFragment.getEditText().setText("有人吗");
        nobody.findViewById(R.id.title_btn_send).performClick();
        Backend.await(() -> ChatApp.shows(nobody, "有人吗"));
        List<Message> failed = ChatApp.awaitLong(() -> ChatConnectionTest.stored("to_uid='999' and status=-1"));
        assertEquals("有人吗", failed.get(0).content);

        WebSocketClient client = AppContext.getInstance().webSocketClient;
        AppContext.getInstance().webSocketClient = null;
        nobody.emojiFragment.getEditText().setText("还在吗");
        nobody.findViewById(R.id.title_btn_send).performClick();
        AppContext.getInstance().webSocketClient = client;
        assertEquals("服务未连接", ShadowToast.getTextOfLatestToast());
        assertTrue(ChatConnectionTest.stored("content='还在吗'") == null);
    }
}
