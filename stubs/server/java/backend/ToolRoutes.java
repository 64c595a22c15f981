// Stand-in for the app's backend (test side): Photos, sharing, QR codes and the remaining tools (I).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The entry sign-up form ("applies" rows, one per member) and the activity feed ("activities" rows
 * of an owner and owner type).
 */
final class ToolRoutes {
    private static final String[] APPLY_FIELDS = {"title", "type", "intro", "name", "phone", "age", "gender",
            "country", "province"};
    private static final int PAGE_SIZE = 10;

    private ToolRoutes() {
    }

    static void register() {
        // → data{status (-1 rejected, 0 waiting, 1 approved), reason, type, gender, title, intro, cover, photo, name, phone, age, country, province}
        BackendServer.memberRoute("Apply/edit", (req, m) -> {
            JSONObject apply = State.get().find("applies", "member_id", m.get("id"));
            if (apply == null) {
                return Response.fail("您还没有报名");
            }
            JSONObject data = new JSONObject(true);
            for (String k : new String[]{"status", "reason", "type", "gender", "title", "intro", "cover", "photo",
                    "name", "phone", "age", "country", "province"}) {
                data.put(k, apply.get(k));
            }
            return Response.ok("ok", data);
        });

        // {title, video, type, intro, name, cover, phone, age, gender, photo, country, province} → status, info.
        // video is an uploaded path (kept when absent); cover and photo are an uploaded path or "base64:"+JPEG. The entry then waits for review.
        BackendServer.memberRoute("Apply/save", (req, m) -> {
            JSONObject apply = State.get().find("applies", "member_id", m.get("id"));
            // The form posts no video when none was picked: the entry keeps the one it has.
            String video = req.param("video", apply == null ? "" : apply.getString("video"));
            if (req.param("title").trim().isEmpty()) {
                return Response.fail("请填写标题");
            }
            if (!video.startsWith("/Uploads/")) {
                return Response.fail("请上传参赛视频");
            }
            if (apply == null) {
                apply = new JSONObject(true);
                apply.put("member_id", m.get("id"));
                State.get().insert("applies", apply);
            }
            for (String k : APPLY_FIELDS) {
                apply.put(k, req.param(k));
            }
            apply.put("type", req.intParam("type", 1));
            apply.put("video", video);
            apply.put("cover", image(req.param("cover")));
            apply.put("photo", image(req.param("photo")));
            apply.put("status", 0);
            apply.put("reason", "");
            return Response.ok("提交成功, 请等待审核", null);
        });

        // {owner, owner_type, page} → data[{id, avatar, name, info, data_id, create_time}], newest first.
        BackendServer.route("Activity/index", req -> {
            List<JSONObject> rows = BrowseRoutes.filter("activities", a -> a.getString("owner").equals(req.param("owner"))
                    && a.getString("owner_type").equals(req.param("owner_type")));
            Collections.reverse(rows);
            JSONArray data = new JSONArray();
            data.addAll(BrowseRoutes.page(rows, req.intParam("page", 1), PAGE_SIZE));
            return Response.ok("ok", data);
        });
    }

    /** A "base64:" JPEG is stored as an upload and replaced by its path; other values are kept. */
    private static String image(String value) {
        if (!value.startsWith("base64:")) {
            return value;
        }
        String path = "/Uploads/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + State.get().randomHex(8) + ".jpg";
        State.get().putUpload(path, Base64.getDecoder().decode(value.substring(7)));
        return path;
    }
}
