// Stand-in for the app's backend (test side): the start area (splash image, remembered sign-in, cache warm-up).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Routes of AppStartActivity and util/CacheHelper. */
public class StartRoutes {

    public static void register() {
        // AppStartActivity reads the plain-text path; fewer than 10 characters means "no image".
        BackendServer.route("Index/startimg", req -> {
            String img = State.get().config().getString("start_image");
            return Response.text(img == null || img.isEmpty() ? "none" : img);
        });

        // Remembered sign-in: {phone, password (plain, may be ""), token} → member data.
        BackendServer.route("Public/login", req -> {
            JSONObject m = State.get().memberByPhone(req.param("phone"));
            if (m == null) {
                return Response.fail("用户不存在");
            }
            String token = req.param("token");
            String password = req.param("password");
            boolean tokenOk = !token.isEmpty() && token.equals(m.getString("token"));
            boolean passwordOk = !password.isEmpty() && password.equals(m.getString("password"));
            if (!tokenOk && !passwordOk) {
                return Response.fail("登录已失效, 请重新登录");
            }
            req.login(m);
            return Response.ok("登录成功", AccountRoutes.memberData(m));
        });

        // {version} → versions, caches{key: base64 text}; caches is empty when the app is up to date.
        BackendServer.route("Cache/index", req -> {
            Map<String, String> caches = caches();
            String version = version(caches);
            JSONObject o = Response.envelope(1, "ok");
            o.put("versions", version);
            JSONObject out = new JSONObject(true);
            if (!version.equals(req.param("version"))) {
                for (Map.Entry<String, String> e : caches.entrySet()) {
                    out.put(e.getKey(), Base64.getEncoder().encodeToString(e.getValue().getBytes(StandardCharsets.UTF_8)));
                }
            }
            o.put("caches", out);
            return Response.json(o);
        });
    }

    /** The cached texts, built from the state: the app stores each as fCache "cache_" + key. */
    static Map<String, String> caches() {
        State st = State.get();
        Map<String, String> c = new LinkedHashMap<>();
        c.put("css", st.config().getString("css"));
        c.put("video_category", idNames(st.table("categories")));
        c.put("qianshu_cate", idNames(st.table("qianshu_categories")));
        c.put("store_area", JSON.toJSONString(st.table("store_areas")));
        c.put("store_sort", JSON.toJSONString(st.table("store_sorts")));
        // {"c<category id>": [{id, category_id, name}]}; "c0" (no category chosen) lists every attribute.
        JSONObject attrs = new JSONObject(true);
        JSONArray all = new JSONArray();
        attrs.put("c0", all);
        for (JSONObject a : st.rows("store_attrs")) {
            JSONObject item = new JSONObject(true);
            item.put("id", a.getString("id"));
            item.put("category_id", a.getString("category_id"));
            item.put("name", a.getString("name"));
            all.add(item);
            String key = "c" + a.getString("category_id");
            if (!attrs.containsKey(key)) {
                attrs.put(key, new JSONArray());
            }
            attrs.getJSONArray(key).add(item);
        }
        c.put("store_attr", JSON.toJSONString(attrs, SerializerFeature.DisableCircularReferenceDetect));
        return c;
    }

    private static String idNames(JSONArray rows) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("id", r.getString("id"));
            item.put("name", r.getString("name"));
            out.add(item);
        }
        return out.toJSONString();
    }

    private static String version(Map<String, String> caches) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (Map.Entry<String, String> e : caches.entrySet()) {
            md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
            md.update(e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b));
        }
        return sb.substring(0, 12);
    }
}
