// Stand-in for the app's backend (test side): one parsed HTTP request, as the route handlers see it.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request after routing: its method, every parameter (query, urlencoded or multipart body, and
 * the /k/v pairs after the action in the path), uploaded files, the PHPSESSID session and the host
 * the app asked for.
 */
public class Request {

    /** One file part of a multipart body. */
    public static class Upload {
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final String method;
    public final String host;
    public final String sessionId;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, Upload> files = new LinkedHashMap<>();

    Request(String method, String host, String sessionId) {
        this.method = method;
        this.host = host;
        this.sessionId = sessionId;
    }

    /** The parameter, or "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The parameter, or the given default when absent or empty. */
    public String param(String name, String def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean isPost() {
        return "POST".equalsIgnoreCase(method);
    }

    /** The member signed in on this request's session, or null. */
    public JSONObject member() {
        return State.get().sessionMember(sessionId);
    }

    /** Signs the member in on this request's session. */
    public void login(JSONObject member) {
        State.get().bindSession(sessionId, member);
    }

    /** Turns a server-relative path such as /Uploads/x.jpg into a full URL on the host the app asked for. */
    public String absolute(String relPath) {
        if (relPath == null || relPath.isEmpty() || relPath.startsWith("http://") || relPath.startsWith("https://")) {
            return relPath;
        }
        return "http://" + host + (relPath.startsWith("/") ? "" : "/") + relPath;
    }
}
