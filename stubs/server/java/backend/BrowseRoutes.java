// Stand-in for the app's backend (test side): the browsing area (first loads of the video, store, product and mall tabs).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Routes of VideoListFragment, StoreListFragment, StoreGoodsListFragment, ProductFragment,
 * SelectCateActivity and MallFragment. Tables: categories, qianshu_categories, videos, stores,
 * store_attrs, store_areas, store_ads, goods, goods_categories, products, banners.
 */
public class BrowseRoutes {

    public static void register() {
        // {category_id, qs_cid, keyword, page, magician?} → data[]{id, title, subtitle, cover, video_show, play_times}; 10 a page.
        BackendServer.route("Video/index", req -> {
            String cid = req.param("category_id", "0");
            String qsCid = req.param("qs_cid", "0");
            String keyword = req.param("keyword");
            String magician = req.param("magician");
            List<JSONObject> found = filter("videos", v -> v.getIntValue("status") == 1
                    && (cid.equals("0") || cid.equals(v.getString("category_id")))
                    && (qsCid.equals("0") || qsCid.equals(v.getString("qs_cid")))
                    && (keyword.isEmpty() || contains(v, keyword, "title", "subtitle"))
                    && (magician.isEmpty() || magician.equals(v.getString("magician_id"))));
            JSONArray data = new JSONArray();
            for (JSONObject v : page(found, req.intParam("page", 1), 10)) {
                JSONObject d = new JSONObject(true);
                d.put("id", v.getString("id"));
                d.put("title", v.getString("title"));
                d.put("subtitle", v.getString("subtitle"));
                d.put("cover", v.getString("cover"));
                d.put("video_show", v.getString("video_show"));
                d.put("play_times", v.getString("play_times"));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {cid, keyword, attrs ("1,3"), page} → data[] stores (10 a page), ads[] on page 1.
        BackendServer.route("Store/index", req -> {
            String cid = req.param("cid", "0");
            String keyword = req.param("keyword");
            List<String> attrs = new ArrayList<>();
            for (String a : req.param("attrs").split(",")) {
                if (!a.trim().isEmpty() && !a.trim().equals("0")) {
                    attrs.add(a.trim());
                }
            }
            List<JSONObject> found = filter("stores", s -> (cid.equals("0") || cid.equals(s.getString("category_id")))
                    && (keyword.isEmpty() || contains(s, keyword, "name", "zyyw", "address"))
                    && hasAll(s.getJSONArray("attrs"), attrs));
            int pageNo = req.intParam("page", 1);
            JSONArray data = new JSONArray();
            for (JSONObject s : page(found, pageNo, 10)) {
                data.add(storeData(s));
            }
            JSONObject o = Response.envelope(1, "ok");
            o.put("data", data);
            if (pageNo == 1) {
                JSONArray ads = new JSONArray();
                for (JSONObject ad : State.get().rows("store_ads")) {
                    JSONObject a = new JSONObject(true);
                    a.put("pic", ad.getString("pic"));
                    a.put("name", ad.getString("name"));
                    a.put("param", ad.getJSONObject("param").toJSONString());
                    ads.add(a);
                }
                o.put("ads", ads);
            }
            return Response.json(o);
        });

        // {mode, store?, page, cid?, keyword?} → data[]{id, name, cover, price, status} (15 a page), cates[]{id, name}.
        BackendServer.route("Goods/storegoods", req -> {
            String store = req.param("store");
            String cid = req.param("cid", "0");
            String keyword = req.param("keyword");
            List<JSONObject> found = filter("goods", g -> g.getIntValue("status") == 1
                    && (store.isEmpty() || store.equals(g.getString("store_id")))
                    && (cid.equals("0") || cid.equals(g.getString("category_id")))
                    && (keyword.isEmpty() || contains(g, keyword, "name")));
            JSONArray data = new JSONArray();
            for (JSONObject g : page(found, req.intParam("page", 1), 15)) {
                JSONObject d = new JSONObject(true);
                d.put("id", g.getString("id"));
                d.put("name", g.getString("name"));
                d.put("cover", g.getString("cover"));
                d.put("price", g.getString("price"));
                d.put("status", g.getIntValue("status"));
                data.add(d);
            }
            JSONArray cates = new JSONArray();
            cates.add(idName("0", "全部"));
            for (JSONObject c : filter("goods_categories", c -> store.isEmpty() || store.equals(c.getString("store_id")))) {
                cates.add(idName(c.getString("id"), c.getString("name")));
            }
            JSONObject o = Response.envelope(1, "ok");
            o.put("data", data);
            o.put("cates", cates);
            return Response.json(o);
        });

        // {cid} → WebData: data{banners[]{pic, param}}, html = the category's products.
        BackendServer.route("Product/home", req -> {
            String cid = req.param("cid");
            JSONObject cate = State.get().row("categories", cid);
            if (cate == null) {
                return Response.fail("分类不存在");
            }
            JSONArray banners = new JSONArray();
            for (JSONObject b : filter("banners", b -> cid.equals(b.getString("cid")) || "0".equals(b.getString("cid")))) {
                JSONObject d = new JSONObject(true);
                d.put("pic", b.getString("pic"));
                d.put("param", b.getJSONObject("param").toJSONString());
                banners.add(d);
            }
            StringBuilder sb = new StringBuilder("<div class=\"products\">");
            List<JSONObject> products = filter("products", p -> cid.equals(p.getString("cid")));
            for (JSONObject p : products) {
                sb.append("<div class=\"product\" onclick=\"App.openProduct('").append(Response.esc(p.getString("id")))
                        .append("')\"><img src=\"").append(Response.esc(req.absolute(p.getString("cover"))))
                        .append("\" width=\"100\" height=\"100\"><p class=\"name\">").append(Response.esc(p.getString("name")))
                        .append("</p><p class=\"price\">¥").append(Response.esc(p.getString("price"))).append("</p></div>");
            }
            if (products.isEmpty()) {
                sb.append("<p>该分类暂无产品</p>");
            }
            sb.append("</div><p><a href=\"javascript:void(0)\" onclick=\"JsBridge.productList('cid=")
                    .append(Response.esc(cid)).append("')\">查看全部").append(Response.esc(cate.getString("name")))
                    .append("产品</a></p>");
            JSONObject data = new JSONObject(true);
            data.put("banners", banners);
            return Response.webData("ok", data, cate.getString("name"), sb.toString());
        });

        // → data{cates[]{id, name, logo (full URL)}}.
        BackendServer.route("Product/scate", req -> {
            JSONArray cates = new JSONArray();
            for (JSONObject c : State.get().rows("categories")) {
                JSONObject d = idName(c.getString("id"), c.getString("name"));
                d.put("logo", req.absolute(c.getString("logo")));
                cates.add(d);
            }
            JSONObject data = new JSONObject(true);
            data.put("cates", cates);
            return Response.ok("ok", data);
        });

        // The mall page: goods on sale; a tap calls the page bridge Bridge.goods(id).
        BackendServer.route("Mall/index", req -> {
            StringBuilder sb = new StringBuilder();
            JSONObject m = req.member();
            if (m != null) {
                sb.append("<p class=\"welcome\">欢迎您, ").append(Response.esc(m.getString("nickname"))).append("</p>");
            }
            sb.append("<div class=\"goods-list\">");
            List<JSONObject> goods = filter("goods", g -> g.getIntValue("status") == 1);
            for (JSONObject g : goods) {
                JSONObject store = State.get().row("stores", g.getString("store_id"));
                sb.append("<a class=\"goods\" href=\"javascript:void(0)\" onclick=\"Bridge.goods('")
                        .append(Response.esc(g.getString("id"))).append("')\"><img src=\"")
                        .append(Response.esc(g.getString("cover"))).append("\" width=\"100\" height=\"100\"><span class=\"name\">")
                        .append(Response.esc(g.getString("name"))).append("</span><span class=\"price\">¥")
                        .append(Response.esc(g.getString("price"))).append("</span>");
                if (store != null) {
                    sb.append("<span class=\"store\">").append(Response.esc(store.getString("name"))).append("</span>");
                }
                sb.append("</a>");
            }
            if (goods.isEmpty()) {
                sb.append("<p>暂无商品</p>");
            }
            sb.append("</div>");
            return Response.page("商城", sb.toString());
        });
    }

    /** A store as model/Store reads it. */
    static JSONObject storeData(JSONObject s) {
        JSONObject d = new JSONObject(true);
        d.put("id", s.getString("id"));
        d.put("logo", s.getString("logo"));
        d.put("name", s.getString("name"));
        JSONObject cate = State.get().row("categories", s.getString("category_id"));
        d.put("category_name", cate == null ? "" : cate.getString("name"));
        d.put("latitude", s.getDoubleValue("latitude"));
        d.put("longitude", s.getDoubleValue("longitude"));
        d.put("address", s.getString("address"));
        d.put("rate", s.getString("rate"));
        d.put("zyyw", s.getString("zyyw"));
        d.put("qf_type", s.getIntValue("qf_type"));
        d.put("is_group", s.getIntValue("is_group"));
        JSONObject ext = new JSONObject(true);
        ext.put("icons", s.getString("icons") == null ? "" : s.getString("icons"));
        String areaName = "";
        for (Object a : State.get().table("store_areas")) {
            JSONArray pair = (JSONArray) a;
            if (pair.getString(0).equals(s.getString("area"))) {
                areaName = pair.getString(1);
            }
        }
        ext.put("store_area", areaName);
        d.put("ext_info", ext);
        return d;
    }

    static List<JSONObject> filter(String table, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : State.get().rows(table)) {
            if (keep.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Page n (from 1) of the list, size rows a page. */
    static <T> List<T> page(List<T> list, int n, int size) {
        int from = Math.max(0, (n - 1) * size);
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return list.subList(from, Math.min(list.size(), from + size));
    }

    static boolean contains(JSONObject row, String keyword, String... fields) {
        for (String f : fields) {
            String v = row.getString(f);
            if (v != null && v.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAll(JSONArray have, List<String> wanted) {
        for (String w : wanted) {
            boolean found = false;
            for (int i = 0; have != null && i < have.size(); i++) {
                if (w.equals(have.getString(i))) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    static JSONObject idName(String id, String name) {
        JSONObject d = new JSONObject(true);
        d.put("id", id);
        d.put("name", name);
        return d;
    }
}
