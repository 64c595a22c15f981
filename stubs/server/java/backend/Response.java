// Stand-in for the app's backend (test side): an answer of a route (JSON envelope, plain text, HTML or bytes).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Response {
    public final int code;
    public final String contentType;
    public final byte[] body;

    public Response(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    /** {"status":1,"info":info,"data":data}; data is left out when null. */
    public static Response ok(String info, Object data) {
        JSONObject o = envelope(1, info);
        if (data != null) {
            o.put("data", data);
        }
        return json(o);
    }

    /** {"status":0,"info":info}. */
    public static Response fail(String info) {
        return json(envelope(0, info));
    }

    public static Response needLogin() {
        return fail("请先登录");
    }

    /** An envelope to which a route adds its own top-level fields before json(). */
    public static JSONObject envelope(int status, String info) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("info", info);
        return o;
    }

    public static Response json(Object o) {
        String s = JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
        return new Response(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Response text(String s) {
        return new Response(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    public static Response html(String s) {
        return new Response(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** A whole HTML page styled with the cached css of the seed. */
    public static Response page(String title, String bodyHtml) {
        return html(pageHtml(title, bodyHtml, State.get().config().getString("css")));
    }

    public static String pageHtml(String title, String bodyHtml, String css) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>" + css + "</style></head><body>"
                + "<h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>";
    }

    /**
     * The WebData answer read by model.WebData: status, info, data (an object) and html, the page
     * base64-encoded with a "#css#" placeholder that the app fills from its cached css.
     */
    public static Response webData(String info, JSONObject data, String title, String bodyHtml) {
        JSONObject o = envelope(1, info);
        o.put("data", data);
        String page = pageHtml(title, bodyHtml, "#css#");
        o.put("html", Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)));
        return json(o);
    }

    public static String esc(Object o) {
        String s = o == null ? "" : o.toString();
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
