// Stand-in for the app's backend (test side): the HTTP server that the app's placeholder hosts reach on 127.0.0.1:8000.
package backend;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Routing: "/index.php/Api/" or "/index.php/Mobile/" is stripped, double slashes are collapsed, the
 * first two segments give the route "module/action" (matched case-insensitively, action "index"
 * when absent) and the rest are /k/v parameter pairs (e.g. Article/detail/id/5). Parameters also come
 * from the query and from urlencoded or multipart bodies. The PHPSESSID cookie is the session: a
 * request without one gets a new one. Other paths serve files: uploads under /Uploads/..., and a
 * small generated PNG for any image path the state has no file for.
 *
 * Areas register their routes in their own class (AccountRoutes, BrowseRoutes, ...); add a new
 * area's register() call to registerAreas().
 */
public class BackendServer {

    public interface Route {
        Response handle(Request req) throws Exception;
    }

    /** A route for the signed-in member, who is handed in. */
    public interface MemberRoute {
        Response handle(Request req, JSONObject member) throws Exception;
    }

    /** The placeholder host; the hosts file (stubs/server/hosts) points it at this machine. */
    public static final String HOST = "www.shop.example";

    private static final Map<String, Route> routes = new HashMap<>();
    private static HttpServer server;
    private static int port;

    private static void registerAreas() {
        StartRoutes.register();
        AccountRoutes.register();
        PageRoutes.register();
        BrowseRoutes.register();
        ChatRoutes.register();
        UploadRoutes.register();
        BuyRoutes.register();
        WalletRoutes.register();
        ManageRoutes.register();
        VideoRoutes.register();
        ToolRoutes.register();
    }

    /** Registers a route such as "Public/sendsms" (case does not matter). */
    public static void route(String path, Route route) {
        routes.put(path.toLowerCase(Locale.ROOT), route);
    }

    /** Registers a route that answers "请先登录" while nobody is signed in. */
    public static void memberRoute(String path, MemberRoute route) {
        route(path, req -> {
            JSONObject m = req.member();
            return m == null ? Response.needLogin() : route.handle(req, m);
        });
    }

    /** Starts the server on the placeholder host (127.0.0.1 through the hosts file) and port; a second call in the same JVM does nothing. */
    public static synchronized void start(int p) throws IOException {
        if (server != null) {
            return;
        }
        if (routes.isEmpty()) {
            registerAreas();
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), p), 0);
        s.createContext("/", BackendServer::serve);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
        port = p;
        System.out.println("[backend] listening on http://" + HOST + ":" + p);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.out.println("[backend] stopped");
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
    }

    // ---- request handling ----

    private static void serve(HttpExchange ex) throws IOException {
        Response res;
        String sessionId = null;
        boolean newSession = false;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String decoded = decode(path);
            String lower = path.toLowerCase(Locale.ROOT);
            String rest = null;
            for (String prefix : new String[]{"/index.php/api/", "/index.php/mobile/"}) {
                if (lower.startsWith(prefix)) {
                    rest = path.substring(prefix.length());
                }
            }
            if (rest == null) {
                res = serveFile(decoded);
            } else {
                sessionId = cookie(ex, "PHPSESSID");
                if (sessionId == null || sessionId.isEmpty()) {
                    sessionId = State.get().newSessionId();
                    newSession = true;
                }
                res = dispatch(ex, rest, sessionId);
                // Only a session that signed in is handed out, so parallel anonymous requests
                // don't replace each other's cookie.
                newSession = newSession && State.get().sessionMember(sessionId) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = Response.json(Response.envelope(0, "server error: " + e));
            res = new Response(500, res.contentType, res.body);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.code);
        if (newSession) {
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sessionId + "; path=/");
        }
        ex.getResponseHeaders().set("Content-Type", res.contentType);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
    }

    private static Response dispatch(HttpExchange ex, String rest, String sessionId) throws Exception {
        String[] segs = rest.split("/");
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        for (String s : segs) {
            if (!s.isEmpty()) {
                parts.add(decode(s));
            }
        }
        if (parts.isEmpty()) {
            return notFound(rest);
        }
        String module = parts.get(0);
        String action = parts.size() > 1 ? parts.get(1) : "index";
        String key = (module + "/" + action).toLowerCase(Locale.ROOT);
        String host = ex.getRequestHeaders().getFirst("Host");
        Request req = new Request(ex.getRequestMethod(), host == null ? HOST + ":" + port : host, sessionId);

        parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, ctype, req);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.params);
        }
        for (int i = 2; i + 1 < parts.size(); i += 2) {
            req.params.put(parts.get(i), parts.get(i + 1));
        }

        Route route = routes.get(key);
        if (route == null) {
            return notFound(rest);
        }
        synchronized (State.get()) {
            return route.handle(req);
        }
    }

    private static Response notFound(String rest) {
        System.out.println("[backend] no route for " + rest);
        Response r = Response.fail("no route: " + rest);
        return new Response(404, r.contentType, r.body);
    }

    // ---- files ----

    private static Response serveFile(String path) {
        byte[] bytes = State.get().upload(path);
        if (bytes == null) {
            // A thumbnail name (a.jpg.thumbs.jpg / a.jpg.thumbl.jpg) serves the uploaded original.
            String original = path.replaceAll("\\.thumb[sl]\\.[A-Za-z]+$", "");
            bytes = State.get().upload(original);
        }
        String lower = path.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".gif") ? "image/gif"
                : lower.matches(".*\\.jpe?g$") ? "image/jpeg"
                : lower.endsWith(".mp4") ? "video/mp4"
                : lower.endsWith(".amr") ? "audio/AMR"
                : "application/octet-stream";
        if (bytes != null) {
            return new Response(200, type, bytes);
        }
        if (lower.startsWith("/api/util/qrcode/")) {
            // The store's payment code (POSQrcodeActivity): a real QR code of the store link
            // that the app's own scanner opens.
            String id = path.replaceAll(".*/id/", "");
            try {
                BitMatrix m = new QRCodeWriter().encode("soulin_store:{\"id\":\"" + id + "\"}", BarcodeFormat.QR_CODE, 200, 200);
                return new Response(200, "image/png", png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0 : 0xffffff));
            } catch (WriterException e) {
                throw new IllegalStateException(e);
            }
        }
        if (type.startsWith("image/")) {
            return new Response(200, "image/png", png(64, 64, path.hashCode() & 0xffffff));
        }
        return new Response(404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        return png(w, h, (x, y) -> rgb);
    }

    private static byte[] png(int w, int h, IntBinaryOperator pixel) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int rgb = pixel.applyAsInt(x, y);
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    // ---- parsing ----

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String h : headers) {
            for (String part : h.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
    }

    private static void parseMultipart(byte[] body, String ctype, Request req) {
        String boundary = null;
        for (String p : ctype.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(body, crlf2, start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) {
                break;
            }
            int dataEnd = Math.max(dataStart, next - 2);
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            String partType = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, new Request.Upload(fileName, partType, data));
                } else {
                    req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
