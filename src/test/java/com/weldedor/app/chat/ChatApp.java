package com.weldedor.app.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Message;
import com.weldedor.app.service.CoreService;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.service.WebSocketClient;
import com.weldedor.app.ui.MainActivity;

import backend.State;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test plumbing of the chat area: signing in as the app does, screens, and a second member's device. */
final class ChatApp {
    static final String PHONE1 = "13800000001", PHONE2 = "13800000002", PHONE3 = "13800000003";
    static final String TOKEN2 = "8b1d64c0e2a94f73", TOKEN3 = "c5e7a9b3d1f24680";
    static CoreService service;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Public/login saved by User.saveLoginInfo; then CoreService, which Robolectric does not create. */
    static void signIn(String phone, String password) throws Exception {
        // The socket client is a process-wide singleton: point it at this test's application.
        Field f = WebSocketClient.class.getDeclaredField("client"), c = WebSocketClient.class.getDeclaredField("context");
        f.setAccessible(true);
        c.setAccessible(true);
        if (f.get(null) != null) c.set(f.get(null), AppContext.getInstance());
        // xUtils' memory cache outlives the test, its disk cache does not; MessageReceiver needs both to agree.
        for (String mid : new String[]{"1", "2", "3", "s_1"}) {
            new BitmapUtils(AppContext.getInstance()).clearCache(String.format(ApiHttpClient.API_URL, "/Im/avatar/mid/" + mid));
        }
        Backend.signIn(phone, password);
        service = Robolectric.buildService(CoreService.class).create().get();
        Backend.await(() -> AppContext.getInstance().webSocketClient.isConnected());
        int me = AppContext.getInstance().getLoginUser().id;
        Backend.await(() -> State.get().rows("im_messages").stream()
                .noneMatch(r -> r.getIntValue("recipient") == me && !r.getBooleanValue("delivered")));
        Thread.sleep(200);
        Backend.await(() -> true);
    }

    static void signOut() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        // Answers still on their way would reach the next test's screens-to-be, signed out.
        AsyncHttpClient http = ReflectionHelpers.getStaticField(ApiHttpClient.class, "client");
        if (http != null) http.cancelAllRequests(true);
        Backend.await(() -> true);
        AppContext.getInstance().logout();
    }

    /** Opens a screen with its caller's intent (signOut destroys it, stopping its polling). */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        opened.add(c);
        return c.setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, String key, String value) {
        return open(screen, new Intent(AppContext.getInstance(), screen).putExtra(key, value));
    }

    /** The main screen reached from the launcher's splash, on the tab. */
    static MainActivity main(int tab) {
        MainActivity main = open(MainActivity.class, Backend.launch());
        main.getmTabHost().setCurrentTab(tab);
        return main;
    }

    /** Whether the screen shows the text once the clock ran 300 ms (chats scroll down 250 ms after a change). */
    static boolean shows(Activity screen, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Backend.texts(screen).contains(text);
    }

    static List<Message> stored(String where) {
        return new MessageDatabase(AppContext.getInstance()).query(" where " + where, "");
    }

    /** Backend.await for up to 20 s (chats mark unanswered messages failed after 5 to 10 s). */
    static <T> T awaitLong(Supplier<T> value) {
        try {
            return Backend.await(value);
        } catch (AssertionError e) {
            return Backend.await(value);
        }
    }

    static long news() {
        return shadowOf(AppContext.getInstance()).getBroadcastIntents().stream()
                .filter(i -> ServiceConstants.INTENT_ACTION_NEW_MESSAGE.equals(i.getAction())).count();
    }

    /** The bubble of the chat's message at the position, scrolled into view. */
    static View bubble(Activity chat, int position) {
        return row(chat, position).findViewById(R.id.content);
    }

    /** The chat's row at the position, scrolled into view. */
    static View row(Activity chat, int position) {
        ListView list = chat.findViewById(R.id.msg_list);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Whether the sent message at the position shows as delivered: neither sending nor failed. (The
     * stored row can miss the receipt: ChatHelper stores it after sending, and a local server answers first.)
     */
    static boolean delivered(Activity chat, int position) {
        View row = row(chat, position);
        return row.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                && row.findViewById(R.id.status_icon).getVisibility() != View.VISIBLE;
    }

    static void menu(Activity screen, int itemId) {
        ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Another member's device on the chat socket (phone and token headers, as the app sends them). */
    static class Peer extends org.java_websocket.client.WebSocketClient {
        final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();

        Peer(String phone, String token) throws Exception {
            super(new URI("ws://im.example:8088"), new Draft_6455(), headers(phone, token), 5000);
            connectBlocking();
        }

        static java.util.Map<String, String> headers(String phone, String token) {
            java.util.Map<String, String> h = new java.util.HashMap<>();
            h.put("phone", phone);
            h.put("token", token);
            return h;
        }

        String next(Predicate<String> match) {
            return Backend.await(() -> {
                for (String s; (s = frames.poll()) != null; ) if (match.test(s)) return s;
                return null;
            });
        }

        void say(String to, String text) {
            say(to, "txt", text, "");
        }

        /** A message as Message.toString() writes it (ext_attr plain). */
        void say(String to, String type, String content, String ext) {
            String con = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
            com.alibaba.fastjson.JSONObject m = new com.alibaba.fastjson.JSONObject(true);
            m.putAll(new java.util.LinkedHashMap<String, Object>() {{
                put("to", to); put("group_id", "0"); put("from", "x"); put("con", con);
                put("time", String.valueOf(System.currentTimeMillis())); put("msgtype", type); put("uniqid", ""); put("ext_attr", ext);
            }});
            send(m.toJSONString());
        }

        /** say, then wait until the app announced it (Robolectric can't run two ordered broadcasts to one receiver at once). */
        void sayAndWait(String to, String type, String content, String ext) {
            long before = news();
            say(to, type, content, ext);
            Backend.await(() -> news() > before);
            Backend.await(() -> true);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            frames.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
