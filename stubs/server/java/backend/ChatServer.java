// Stand-in for the app's backend (test side): the chat socket the app's WebSocketClient reaches at ws://im.example:8088.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handshake carries the member's phone and token headers; a wrong pair is refused. Text frames
 * from the app: "0" (heartbeat, answered "0"), "refresh" (sends again every message not yet
 * acknowledged), "ack:&lt;me&gt;:&lt;from&gt;:&lt;uniqid&gt;" (the message is delivered) and a chat message
 * {to, group_id, from, con (Base64), time, msgtype, uniqid, ext_attr (plain)}. A chat message to a
 * member (a contact, or anyone when the member's settings take stranger messages) or to a group
 * "g_N" the sender belongs to is kept in "im_messages" (one row per
 * recipient), pushed to the recipients signed in on the socket (con and ext_attr Base64, with a
 * uniqid), and the sender gets "system:{type:rec, to, time}". Other recipients get "error:404" or
 * "error:403" and no receipt.
 */
public class ChatServer extends WebSocketServer {
    public static final int PORT = 8088;
    private static ChatServer server;

    /** Open sockets by member id. */
    private final Map<Integer, List<WebSocket>> online = new ConcurrentHashMap<>();

    private ChatServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /** Starts the socket server once per JVM, on the placeholder host. */
    public static synchronized void startOnce() {
        if (server != null) {
            return;
        }
        try {
            server = new ChatServer(new InetSocketAddress(InetAddress.getByName(BackendServer.HOST), PORT));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        server.start();
        System.out.println("[chat] listening on ws://" + BackendServer.HOST + ":" + PORT);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        if (signedIn(request) == null) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong phone or token");
        }
        return builder;
    }

    private static JSONObject signedIn(ClientHandshake request) {
        State st = State.get();
        synchronized (st) {
            JSONObject m = st.memberByPhone(request.getFieldValue("phone"));
            String token = request.getFieldValue("token");
            return m != null && !token.isEmpty() && token.equals(m.getString("token")) ? m : null;
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        JSONObject m = signedIn(handshake);
        if (m == null) {
            conn.close(CloseFrame.POLICY_VALIDATION);
            return;
        }
        int id = m.getIntValue("id");
        conn.setAttachment(id);
        online.computeIfAbsent(id, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(conn);
        System.out.println("[chat] member " + id + " connected");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Integer id = conn.getAttachment();
        if (id != null && online.containsKey(id)) {
            online.get(id).remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Integer me = conn.getAttachment();
        if (me == null) {
            return;
        }
        System.out.println("[chat] from " + me + ": " + text);
        if (text.equals("0")) {
            conn.send("0");
        } else if (text.equals("refresh")) {
            for (String frame : pending(me)) {
                conn.send(frame);
            }
        } else if (text.startsWith("ack:")) {
            String[] parts = text.split(":", 4);
            if (parts.length == 4 && parts[1].equals(String.valueOf(me))) {
                ack(me, parts[3]);
            }
        } else {
            relay(conn, me, text);
        }
    }

    private List<String> pending(int me) {
        List<String> frames = new ArrayList<>();
        State st = State.get();
        synchronized (st) {
            for (JSONObject row : st.rows("im_messages")) {
                if (row.getIntValue("recipient") == me && !row.getBooleanValue("delivered")) {
                    frames.add(frame(row));
                }
            }
        }
        return frames;
    }

    private void ack(int me, String uniqid) {
        State st = State.get();
        synchronized (st) {
            for (JSONObject row : st.rows("im_messages")) {
                if (row.getIntValue("recipient") == me && uniqid.equals(row.getString("uniqid"))) {
                    row.put("delivered", true);
                }
            }
        }
    }

    private void relay(WebSocket conn, int me, String text) {
        JSONObject msg;
        try {
            msg = JSON.parseObject(text);
        } catch (RuntimeException e) {
            conn.send("error:400");
            return;
        }
        String to = msg.getString("to");
        List<Integer> recipients = new ArrayList<>();
        List<JSONObject> rows = new ArrayList<>();
        State st = State.get();
        synchronized (st) {
            JSONObject target = st.memberById(to);
            if (to != null && to.startsWith("g_")) {
                JSONObject group = st.row("chat_groups", to.substring(2));
                if (group == null) {
                    conn.send("error:404");
                    return;
                }
                if (!group.getJSONArray("members").contains(me)) {
                    conn.send("error:403");
                    return;
                }
                for (Object o : group.getJSONArray("members")) {
                    if (((Number) o).intValue() != me) {
                        recipients.add(((Number) o).intValue());
                    }
                }
            } else if (target != null && !to.equals(String.valueOf(me))) {
                // A member who takes no messages from strangers gets them only from contacts.
                JSONObject settings = target.getJSONObject("settings");
                if (settings != null && settings.getIntValue("stranger_msg") == 0
                        && ChatRoutes.contact(target, String.valueOf(me)) == null) {
                    conn.send("error:403");
                    return;
                }
                recipients.add(Integer.valueOf(to));
            } else {
                conn.send("error:404");
                return;
            }
            String uniqid = st.randomHex(8);
            String ext = msg.getString("ext_attr") == null ? "" : msg.getString("ext_attr");
            for (int r : recipients) {
                JSONObject row = new JSONObject(true);
                row.put("recipient", r);
                row.put("from", String.valueOf(me));
                row.put("to", to);
                row.put("con", msg.getString("con"));
                row.put("time", msg.getString("time"));
                row.put("msgtype", msg.getString("msgtype"));
                row.put("uniqid", uniqid);
                row.put("ext_attr", Base64.getEncoder().encodeToString(ext.getBytes(StandardCharsets.UTF_8)));
                row.put("delivered", false);
                rows.add(st.insert("im_messages", row));
            }
        }
        for (JSONObject row : rows) {
            send(row.getIntValue("recipient"), frame(row));
        }
        JSONObject rec = new JSONObject(true);
        rec.put("type", "rec");
        rec.put("to", to);
        rec.put("time", msg.getString("time"));
        conn.send("system:" + rec.toJSONString());
    }

    /** Sends a frame to every socket of the member; false when the member is not connected. */
    public static boolean send(int memberId, String frame) {
        List<WebSocket> conns = server == null ? null : server.online.get(memberId);
        if (conns == null || conns.isEmpty()) {
            return false;
        }
        for (WebSocket c : conns) {
            c.send(frame);
        }
        return true;
    }

    /** A stored message as the app's Message.parse reads it. */
    static String frame(JSONObject row) {
        JSONObject f = new JSONObject(true);
        for (String k : new String[]{"from", "to"}) {
            f.put(k, row.getString(k));
        }
        f.put("group_id", row.getString("to").startsWith("g_") ? row.getString("to").substring(2) : "0");
        for (String k : new String[]{"con", "time", "msgtype", "uniqid", "ext_attr"}) {
            f.put(k, row.getString(k));
        }
        return f.toJSONString();
    }

    /** Keeps a message from the server (e.g. a system account "s_1") for the member and pushes it if connected. */
    static void post(String from, int recipient, String msgtype, String content, String ext) {
        JSONObject row = new JSONObject(true);
        row.put("recipient", recipient);
        row.put("from", from);
        row.put("to", String.valueOf(recipient));
        row.put("con", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        row.put("time", String.valueOf(System.currentTimeMillis()));
        row.put("msgtype", msgtype);
        row.put("uniqid", State.get().randomHex(8));
        row.put("ext_attr", Base64.getEncoder().encodeToString(ext.getBytes(StandardCharsets.UTF_8)));
        row.put("delivered", false);
        State.get().insert("im_messages", row);
        send(recipient, frame(row));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[chat] " + ex);
    }

    @Override
    public void onStart() {
    }
}
