// Stand-in for the app's backend (test side): the server's in-memory state, seeded from /seed.json and changed by the calls.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables are JSON arrays of rows keyed by name ("members", "stores", "goods", ...), as in the seed
 * file; "app" holds the settings (name, version, css, start image). Sessions, SMS codes and uploaded
 * files live beside them. Every method locks the state, and the server handles each request under
 * the same lock, so tests may read it from their own thread.
 */
public class State {
    private static State instance;

    private final JSONObject db;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private State(JSONObject db) {
        this.db = db;
    }

    public static synchronized State get() {
        if (instance == null) {
            instance = new State(loadSeed());
        }
        return instance;
    }

    /** Drops every change: the next call starts again from the seed. */
    public static synchronized void reset() {
        instance = new State(loadSeed());
    }

    /** Area seed files beside seed.json; their tables are merged into the base seed. */
    private static final String[] AREAS = {"account", "browse", "buy", "wallet", "manage", "chat", "video", "tools"};

    private static JSONObject loadSeed() {
        JSONObject db = read("/seed.json");
        for (String area : AREAS) {
            JSONObject more = read("/seed-" + area + ".json");
            if (more != null) {
                merge(db, more);
            }
        }
        return db;
    }

    /**
     * Merges an area's seed: a new key is added; a table's rows with an id already present are
     * merged field by field into that row, other rows are appended; objects are merged by key.
     */
    private static void merge(JSONObject db, JSONObject more) {
        for (Map.Entry<String, Object> e : more.entrySet()) {
            Object base = db.get(e.getKey());
            if (base instanceof JSONArray && e.getValue() instanceof JSONArray) {
                for (Object o : (JSONArray) e.getValue()) {
                    JSONObject row = (JSONObject) o;
                    JSONObject same = null;
                    for (Object b : (JSONArray) base) {
                        if (row.get("id") != null && String.valueOf(row.get("id")).equals(String.valueOf(((JSONObject) b).get("id")))) {
                            same = (JSONObject) b;
                        }
                    }
                    if (same != null) {
                        same.putAll(row);
                    } else {
                        ((JSONArray) base).add(row);
                    }
                }
            } else if (base instanceof JSONObject && e.getValue() instanceof JSONObject) {
                ((JSONObject) base).putAll((JSONObject) e.getValue());
            } else {
                db.put(e.getKey(), e.getValue());
            }
        }
    }

    private static JSONObject read(String resource) {
        try (InputStream in = State.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject db = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8),
                    Feature.OrderedField);
            db.remove("_comment");
            return db;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "app" settings object of the seed. */
    public synchronized JSONObject config() {
        return db.getJSONObject("app");
    }

    /** A top-level object of the state (e.g. "agreements"), created empty when absent. */
    public synchronized JSONObject object(String name) {
        JSONObject o = db.getJSONObject(name);
        if (o == null) {
            o = new JSONObject(true);
            db.put(name, o);
        }
        return o;
    }

    /** The rows of a table, created empty when absent. */
    public synchronized JSONArray table(String name) {
        JSONArray t = db.getJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            db.put(name, t);
        }
        return t;
    }

    public synchronized List<JSONObject> rows(String table) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray t = table(table);
        for (int i = 0; i < t.size(); i++) {
            list.add(t.getJSONObject(i));
        }
        return list;
    }

    /** The first row whose field, compared as text, equals the value; null when none. */
    public synchronized JSONObject find(String table, String field, Object value) {
        if (value == null) {
            return null;
        }
        String v = value.toString();
        for (JSONObject row : rows(table)) {
            if (v.equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    public synchronized JSONObject row(String table, Object id) {
        return find(table, "id", id);
    }

    /** One more than the largest id of the table. */
    public synchronized int nextId(String table) {
        int max = 0;
        for (JSONObject row : rows(table)) {
            max = Math.max(max, row.getIntValue("id"));
        }
        return max + 1;
    }

    /** Appends a row, giving it the next id when it has none. */
    public synchronized JSONObject insert(String table, JSONObject row) {
        if (!row.containsKey("id")) {
            row.put("id", nextId(table));
        }
        table(table).add(row);
        return row;
    }

    public synchronized JSONObject memberByPhone(String phone) {
        return find("members", "phone", phone);
    }

    public synchronized JSONObject memberById(Object id) {
        return row("members", id);
    }

    // ---- sessions (cookie PHPSESSID) ----

    public synchronized String newSessionId() {
        return randomHex(16);
    }

    public synchronized JSONObject sessionMember(String sessionId) {
        Integer id = sessionId == null ? null : sessions.get(sessionId);
        return id == null ? null : memberById(id);
    }

    public synchronized void bindSession(String sessionId, JSONObject member) {
        if (member == null) {
            sessions.remove(sessionId);
        } else {
            sessions.put(sessionId, member.getIntValue("id"));
        }
    }

    // ---- SMS codes (the stand-in for the SMS gateway) ----

    /** Makes a new 6-digit code for the phone, keeps it (replacing an older one) and logs it. */
    public synchronized String newSmsCode(String phone, String type) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[backend] SMS to " + phone + " (" + type + "): code " + code);
        return code;
    }

    /** The code last sent to the phone and not yet used, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** True when the code is the one kept for the phone; the code is then used up. */
    public synchronized boolean useSmsCode(String phone, String code) {
        String kept = smsCodes.get(phone);
        if (kept == null || !kept.equals(code)) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    // ---- uploaded files, served under /Uploads/... ----

    public synchronized void putUpload(String path, byte[] bytes) {
        uploads.put(path, bytes);
    }

    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    /** The current time as the tables keep it, "yyyy-MM-dd HH:mm". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    public synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
