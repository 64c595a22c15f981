// Stand-in for the app's backend (test side): Videos (H).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Routes of the video page (ProductVideoActivity, BuyVideoDialog, VideoTeachActivity), the member's
 * orders (VideoBoughtActivity, which opens TradeDetailActivity), the member's uploads
 * (MyVideoActivity, VideoUploadActivity) and referrals (MyRecActivity).
 * Video/index is in BrowseRoutes. Tables: videos, orders (as in BuyRoutes, Order/pay pays them; a
 * video order has type "video" with video_id, or type "vip"; status 0 unpaid, 1 or more paid),
 * members (rec_id), video_vip (the plan),
 * rec_remarks {member id: {referred member id: remark}}.
 */
final class VideoRoutes {
    private VideoRoutes() {
    }

    static void register() {
        // {id} → WebData: data{bought, buy_tip, products[{id, name}], video_show, cover_rec, price, video_teach, id, title, subtitle}.
        BackendServer.route("Video/show", req -> {
            JSONObject v = State.get().row("videos", req.param("id"));
            if (v == null || v.getIntValue("status") != 1) {
                return Response.fail("视频不存在");
            }
            boolean bought = bought(req.member(), v);
            JSONArray products = new JSONArray();
            StringBuilder sb = new StringBuilder("<p class=\"subtitle\">").append(Response.esc(v.getString("subtitle"))).append("</p>");
            String teach = v.getString("video_teach") == null ? "" : v.getString("video_teach");
            String tip = teach.isEmpty() ? "暂无教学视频" : bought ? "已购买, 可观看教学视频" : "教学视频 ¥" + v.getString("price");
            sb.append("<p class=\"buy-tip\">").append(Response.esc(tip)).append("</p>")
                    .append("<p><a href=\"javascript:void(0)\" onclick=\"JsBridge.playTeach()\">观看教学视频</a> ")
                    .append("<a href=\"javascript:void(0)\" onclick=\"JsBridge.shareVideo()\">分享</a></p>");
            JSONArray ids = v.getJSONArray("products");
            for (int i = 0; ids != null && i < ids.size(); i++) {
                JSONObject p = State.get().row("products", ids.get(i));
                if (p != null) {
                    products.add(BrowseRoutes.idName(p.getString("id"), p.getString("name")));
                    sb.append("<p class=\"product\" onclick=\"JsBridge.openProduct('").append(Response.esc(p.getString("id")))
                            .append("')\">").append(Response.esc(p.getString("name"))).append(" ¥")
                            .append(Response.esc(p.getString("price"))).append("</p>");
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("id", v.getString("id"));
            data.put("title", v.getString("title"));
            data.put("subtitle", v.getString("subtitle"));
            data.put("bought", bought);
            data.put("buy_tip", tip);
            data.put("products", products);
            data.put("video_show", v.getString("video_show"));
            data.put("cover_rec", v.getString("cover"));
            data.put("price", v.getDoubleValue("price"));
            data.put("video_teach", teach);
            return Response.webData("ok", data, v.getString("title"), sb.toString());
        });

        // {id} → plain "yes" when the signed-in member may watch the teaching video, else "no".
        BackendServer.route("Video/checkbought", req -> {
            JSONObject v = State.get().row("videos", req.param("id"));
            return Response.text(v != null && bought(req.member(), v) ? "yes" : "no");
        });

        // {id, type: single|vip} → a new unpaid order: data{order_id}.
        BackendServer.memberRoute("Video/buy", (req, m) -> {
            JSONObject v = State.get().row("videos", req.param("id"));
            if (v == null || v.getIntValue("status") != 1) {
                return Response.fail("视频不存在");
            }
            String type = req.param("type");
            JSONObject order = new JSONObject(true);
            if ("single".equals(type)) {
                if (v.getString("video_teach") == null || v.getString("video_teach").isEmpty()) {
                    return Response.fail("该魔术暂无教学视频");
                }
                if (bought(m, v)) {
                    return Response.fail("您已购买该视频");
                }
                order.put("type", "video");
                order.put("video_id", v.getIntValue("id"));
                order.put("title", v.getString("title"));
                order.put("amount", v.getString("price"));
            } else if ("vip".equals(type)) {
                JSONObject plan = State.get().object("video_vip");
                order.put("type", "vip");
                order.put("title", plan.getString("name"));
                order.put("amount", String.format("%.2f", plan.getDoubleValue("price")));
            } else {
                return Response.fail("购买类型错误");
            }
            JSONObject item = new JSONObject(true);
            item.put("product_id", 0);
            item.put("name", order.getString("title"));
            item.put("price", order.getString("amount"));
            item.put("num", 1);
            item.put("model", "");
            JSONArray items = new JSONArray();
            items.add(item);
            order.put("member_id", m.getIntValue("id"));
            order.put("store_id", 0);
            order.put("items", items);
            order.put("status", 0);
            order.put("time", State.now());
            State.get().insert("orders", order);
            JSONObject data = new JSONObject(true);
            data.put("order_id", order.getString("id"));
            return Response.ok("订单已创建", data);
        });

        // {id} → WebData: data{video_teach, cover_rec}, for a bought video only.
        BackendServer.memberRoute("Video/teach", (req, m) -> {
            JSONObject v = State.get().row("videos", req.param("id"));
            if (v == null || v.getString("video_teach") == null || v.getString("video_teach").isEmpty()) {
                return Response.fail("该魔术暂无教学视频");
            }
            if (!bought(m, v)) {
                return Response.fail("请先购买该视频");
            }
            JSONObject data = new JSONObject(true);
            data.put("video_teach", v.getString("video_teach"));
            data.put("cover_rec", v.getString("cover_teach"));
            return Response.webData("ok", data, v.getString("title") + " 教学",
                    PageRoutes.paragraphs(v.getString("desp")));
        });

        // {page} → WebData: all the member's orders (videos, VIP, goods; any status), 10 a page; links call
        // Context.openVideo / detail / page.
        BackendServer.memberRoute("VideoBought/index", (req, m) -> {
            List<JSONObject> orders = BrowseRoutes.filter("orders", o -> m.getIntValue("id") == o.getIntValue("member_id"));
            int page = Math.max(1, req.intParam("page", 1));
            StringBuilder sb = new StringBuilder();
            for (JSONObject o : BrowseRoutes.page(orders, page, 10)) {
                sb.append("<div class=\"order\"><p class=\"title\"");
                if ("video".equals(o.getString("type"))) {
                    sb.append(" onclick=\"Context.openVideo('").append(Response.esc(o.getString("video_id"))).append("')\"");
                }
                sb.append(">").append(Response.esc(o.getString("title") == null ? BuyRoutes.storeName(o) : o.getString("title")))
                        .append("</p><p>¥").append(Response.esc(o.getString("amount"))).append(" ").append(Response.esc(o.getString("time")))
                        .append(" ").append(BuyRoutes.statusName(o.getIntValue("status")))
                        .append(" <a href=\"javascript:void(0)\" onclick=\"Context.detail('").append(Response.esc(o.getString("id")))
                        .append("')\">订单详情</a></p></div>");
            }
            if (orders.isEmpty()) {
                sb.append("<p>还没有订单</p>");
            }
            if (page > 1) {
                sb.append("<a href=\"javascript:void(0)\" onclick=\"Context.page(").append(page - 1).append(")\">上一页</a> ");
            }
            if (page * 10 < orders.size()) {
                sb.append("<a href=\"javascript:void(0)\" onclick=\"Context.page(").append(page + 1).append(")\">下一页</a>");
            }
            JSONObject data = new JSONObject(true);
            data.put("page", page);
            data.put("total", orders.size());
            return Response.webData("ok", data, "我的订单", sb.toString());
        });

        // → data[{id, title, cover, info, status}]: the member's own uploads.
        BackendServer.memberRoute("MemberVideo/index", (req, m) -> {
            JSONArray data = new JSONArray();
            for (JSONObject v : BrowseRoutes.filter("videos", v -> m.getIntValue("id") == v.getIntValue("member_id"))) {
                JSONObject d = new JSONObject(true);
                d.put("id", v.getString("id"));
                d.put("title", v.getString("title"));
                d.put("cover", v.getString("cover"));
                d.put("info", v.getIntValue("status") == -1 ? "原因: " + v.getString("reason") : "教学价格 ¥" + v.getString("price"));
                d.put("status", v.getIntValue("status"));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {id} → data{title, desp, video_show, video_teach, cover, cover_teach, props (JSON text), price}.
        BackendServer.memberRoute("MemberVideo/edit", (req, m) -> {
            JSONObject v = ownVideo(m, req.param("id"));
            if (v == null) {
                return Response.fail("视频不存在");
            }
            JSONObject data = new JSONObject(true);
            for (String k : new String[]{"title", "desp", "video_show", "video_teach", "cover", "cover_teach", "props", "price"}) {
                data.put(k, v.getString(k) == null ? "" : v.getString(k));
            }
            return Response.ok("ok", data);
        });

        // {id ("0" = new), video_show?, video_teach?, cover, cover_teach ("base64:..." or a path), props, title, desp, price}.
        BackendServer.memberRoute("MemberVideo/save", (req, m) -> {
            boolean isNew = "0".equals(req.param("id", "0"));
            JSONObject v = isNew ? new JSONObject(true) : ownVideo(m, req.param("id"));
            if (v == null) {
                return Response.fail("视频不存在");
            }
            String title = req.param("title").trim();
            if (title.isEmpty()) {
                return Response.fail("请填写视频标题");
            }
            double price;
            try {
                price = Double.parseDouble(req.param("price"));
            } catch (NumberFormatException e) {
                return Response.fail("价格格式错误");
            }
            if (price < 0) {
                return Response.fail("价格格式错误");
            }
            String show = req.param("video_show", isNew ? "" : v.getString("video_show"));
            if (!show.startsWith("/Uploads/")) {
                return Response.fail("请上传展示视频");
            }
            v.put("title", title);
            v.put("desp", req.param("desp"));
            v.put("price", String.format("%.2f", price));
            v.put("video_show", show);
            v.put("video_teach", req.param("video_teach", isNew ? "" : v.getString("video_teach")));
            v.put("cover", image(req.param("cover")));
            v.put("cover_teach", image(req.param("cover_teach")));
            v.put("props", req.param("props", "[]"));
            v.put("status", 0);
            v.put("reason", "");
            if (isNew) {
                v.put("subtitle", "会员上传");
                v.put("category_id", 0);
                v.put("qs_cid", 0);
                v.put("magician_id", 0);
                v.put("member_id", m.getIntValue("id"));
                v.put("play_times", 0);
                v.put("products", new JSONArray());
                State.get().insert("videos", v);
            }
            return Response.ok("保存成功, 请等待审核", null);
        });

        // {page, rec ("" = my own referrals, else a member in my referral tree)} → data[{id, phone, number, reg_time, info, remark}], 20 a page.
        BackendServer.memberRoute("member/myrec", (req, m) -> {
            String rec = req.param("rec");
            if (!rec.isEmpty() && !referredBy(rec, m)) {
                return Response.fail("无权查看");
            }
            String parent = rec.isEmpty() ? m.getString("id") : rec;
            JSONObject remarks = State.get().object("rec_remarks").getJSONObject(m.getString("id"));
            JSONArray data = new JSONArray();
            for (JSONObject r : BrowseRoutes.page(BrowseRoutes.filter("members", r -> parent.equals(r.getString("rec_id"))),
                    req.intParam("page", 1), 20)) {
                JSONObject d = new JSONObject(true);
                d.put("id", r.getString("id"));
                d.put("phone", r.getString("phone"));
                d.put("number", r.getString("number"));
                d.put("reg_time", r.getString("reg_time") == null ? "" : r.getString("reg_time"));
                d.put("info", "推荐了 " + BrowseRoutes.filter("members", x -> r.getString("id").equals(x.getString("rec_id"))).size() + " 人");
                d.put("remark", remarks == null || remarks.getString(r.getString("id")) == null ? "" : remarks.getString(r.getString("id")));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {member_id, remark} → the signed-in member's note on a member of their referral tree.
        BackendServer.memberRoute("Member/remark", (req, m) -> {
            String id = req.param("member_id");
            if (!referredBy(id, m)) {
                return Response.fail("无权备注该会员");
            }
            JSONObject all = State.get().object("rec_remarks");
            JSONObject mine = all.getJSONObject(m.getString("id"));
            if (mine == null) {
                mine = new JSONObject(true);
                all.put(m.getString("id"), mine);
            }
            mine.put(id, req.param("remark"));
            return Response.ok("备注已保存", null);
        });
    }

    /** The member may watch the teaching video: their own upload, a paid order of it, or a paid VIP plan. */
    static boolean bought(JSONObject m, JSONObject v) {
        if (m == null) {
            return false;
        }
        if (m.getIntValue("id") == v.getIntValue("member_id")) {
            return true;
        }
        for (JSONObject o : State.get().rows("orders")) {
            if (m.getIntValue("id") == o.getIntValue("member_id") && o.getIntValue("status") >= 1
                    && ("vip".equals(o.getString("type"))
                    || "video".equals(o.getString("type")) && v.getIntValue("id") == o.getIntValue("video_id"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ownVideo(JSONObject m, String id) {
        JSONObject v = State.get().row("videos", id);
        return v != null && m.getIntValue("id") == v.getIntValue("member_id") ? v : null;
    }

    /** True when the member with this id was referred by m, directly or further down the tree. */
    private static boolean referredBy(String id, JSONObject m) {
        List<String> seen = new ArrayList<>();
        JSONObject r = State.get().memberById(id);
        while (r != null && !seen.contains(r.getString("id"))) {
            seen.add(r.getString("id"));
            if (m.getString("id").equals(r.getString("rec_id"))) {
                return true;
            }
            r = State.get().memberById(r.getString("rec_id"));
        }
        return false;
    }

    /** A "base64:" image is stored as an upload and its path returned; any other value is kept. */
    private static String image(String value) {
        if (!value.startsWith("base64:")) {
            return value;
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(value.substring(7));
        } catch (IllegalArgumentException e) {
            return "";
        }
        String path = "/Uploads/video/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + State.get().randomHex(8) + ".jpg";
        State.get().putUpload(path, bytes);
        return path;
    }
}
