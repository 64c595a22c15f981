package com.weldedor.app.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.AppStartActivity;
import com.weldedor.app.Backend;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.User;
import com.weldedor.app.service.CoreService;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.service.WebSocketClient;

import backend.State;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test plumbing of the chat area: signing in as the app does, and a second member's device on the chat socket. */
final class ChatApp {
    static final String PHONE1 = "13800000001", PHONE2 = "13800000002", PHONE3 = "13800000003";
    static final String TOKEN2 = "8b1d64c0e2a94f73", TOKEN3 = "c5e7a9b3d1f24680";

    /** The chat service of the last sign-in. */
    static CoreService service;

    private ChatApp() {
    }

    /**
     * Signs in through Public/login and User.saveLoginInfo (as the sign-in screens do), then creates
     * CoreService, which Robolectric records but does not create, and waits for the chat socket.
     */
    static void signIn(String phone, String secret) throws Exception {
        // The socket client is a process-wide singleton; point it at this test's application.
        Field f = WebSocketClient.class.getDeclaredField("client");
        f.setAccessible(true);
        if (f.get(null) != null) {
            Field c = WebSocketClient.class.getDeclaredField("context");
            c.setAccessible(true);
            c.set(f.get(null), AppContext.getInstance());
        }
        // The xUtils stand-in's memory cache outlives the test while its disk cache (per test
        // application) does not; MessageReceiver expects both to agree.
        for (String mid : new String[]{"1", "2", "3", "s_1"}) {
            new BitmapUtils(AppContext.getInstance()).clearCache(String.format(ApiHttpClient.API_URL, "/Im/avatar/mid/" + mid));
        }
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // Public/login takes the password or the member's token.
        params.put("password", secret);
        params.put("token", secret);
        ApiHttpClient.post("Public/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    User.saveLoginInfo(new JSONObject(new String(body)), secret);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                throw new AssertionError(error);
            }
        });
        Backend.await(() -> AppContext.getInstance().isLogin());
        service = Robolectric.buildService(CoreService.class).create().get();
        Backend.await(() -> AppContext.getInstance().webSocketClient.isConnected());
        // Messages kept for the member arrive on connecting; let them be stored and announced.
        int me = AppContext.getInstance().getLoginUser().id;
        Backend.await(() -> State.get().rows("im_messages").stream()
                .noneMatch(r -> r.getIntValue("recipient") == me && !r.getBooleanValue("delivered")));
        Thread.sleep(200);
        Backend.await(() -> true);
    }

    /** The main screen reached from the launcher (the splash loads the caches it reads), on the given tab. */
    static MainActivity main(int tab) {
        Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = Backend.await(() -> shadowOf(splash).getNextStartedActivity());
        MainActivity main = open(MainActivity.class, next);
        main.getmTabHost().setCurrentTab(tab);
        return main;
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a screen with its caller's intent; signOut destroys it, which stops its polling threads. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A finger on the screen puts it in touch mode, where lists scroll to a selection.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        opened.add(c);
        return c.setup().get();
    }

    /**
     * True when the screen shows the text, after letting the main looper's clock run on 300 ms
     * (the chat screen scrolls to its newest row 250 ms after a change).
     */
    static boolean shows(Activity screen, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Backend.texts(screen).contains(text);
    }

    /** Waits for an incoming message from the uid to be stored and its new-message broadcast to be delivered. */
    static void awaitNewMessage(String from) {
        Backend.await(() -> shadowOf(AppContext.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> ServiceConstants.INTENT_ACTION_NEW_MESSAGE.equals(i.getAction()) && from.equals(i.getStringExtra("from"))));
        Backend.await(() -> true);
    }

    /** Backend.await for up to 20 s (the chat screen marks unanswered messages failed within 5 to 10 s). */
    static <T> T awaitLong(Supplier<T> value) {
        try {
            return Backend.await(value);
        } catch (AssertionError e) {
            return Backend.await(value);
        }
    }

    /** The bubble (content view) of the chat screen's message at the position, scrolled into view. */
    static View bubble(Activity chat, int position) {
        ListView list = chat.findViewById(com.weldedor.app.R.id.msg_list);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(com.weldedor.app.R.id.content);
    }

    /** Taps an item of the screen's toolbar menu. */
    static void menu(Activity screen, int itemId) {
        android.support.v7.widget.Toolbar toolbar = screen.findViewById(com.weldedor.app.R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Presses OK on the dialog on screen (after typing the text into its field, when given). */
    static void confirm(String text) {
        if (text != null) DialogHelp.etField.setText(text);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs out, which closes the socket, so the next test starts from no connection. */
    static void signOut() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
        AppContext.getInstance().logout();
    }

    /** Another member's device on the chat socket (phone and token headers, as the app sends them). */
    static class Peer extends org.java_websocket.client.WebSocketClient {
        final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
        volatile int closeCode;

        Peer(String phone, String token) throws Exception {
            super(new URI("ws://im.example:8088"), new Draft_6455(), headers(phone, token), 5000);
            connectBlocking(5, TimeUnit.SECONDS);
        }

        private static Map<String, String> headers(String phone, String token) {
            Map<String, String> h = new HashMap<>();
            h.put("phone", phone);
            h.put("token", token);
            return h;
        }

        /** The next frame that matches, waiting up to 10 s (idling the app's main looper meanwhile). */
        String next(Predicate<String> match) {
            return Backend.await(() -> {
                String s;
                while ((s = frames.poll()) != null) {
                    if (match.test(s)) return s;
                }
                return null;
            });
        }

        /**
         * Sends a message and waits until the app has stored it and delivered its new-message
         * broadcast (Robolectric cannot run two ordered broadcasts to one receiver at a time).
         */
        void sayAndWait(String to, String msgtype, String content, String ext) {
            long before = news();
            say(to, msgtype, content, ext);
            Backend.await(() -> news() > before);
            Backend.await(() -> true);
        }

        private static long news() {
            return shadowOf(AppContext.getInstance()).getBroadcastIntents().stream()
                    .filter(i -> ServiceConstants.INTENT_ACTION_NEW_MESSAGE.equals(i.getAction())).count();
        }

        /** Sends a text message as the app's Message.toString() writes it. */
        void say(String to, String text) {
            say(to, "txt", text, "");
        }

        /** Sends a chat message of the type (ext_attr goes plain, as the app sends it). */
        void say(String to, String msgtype, String content, String ext) {
            send("{\"to\":\"" + to + "\",\"group_id\":\"0\",\"from\":\"x\",\"con\":\""
                    + java.util.Base64.getEncoder().encodeToString(content.getBytes(java.nio.charset.StandardCharsets.UTF_8))
                    + "\",\"time\":\"" + System.currentTimeMillis() + "\",\"msgtype\":\"" + msgtype
                    + "\",\"uniqid\":\"\",\"ext_attr\":\"" + ext.replace("\"", "\\\"") + "\"}");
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
            closeCode = code;
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
