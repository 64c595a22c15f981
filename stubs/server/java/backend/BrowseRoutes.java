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

        // {cid, keyword, attrs ("1,3"), area, sort, type ("service" or none), page, reqtype} → data[] stores (10 a page), ads[] on page 1.
        BackendServer.route("Store/index", req -> {
            String cid = req.param("cid", "0");
            String keyword = req.param("keyword");
            List<String> attrs = new ArrayList<>();
            for (String a : req.param("attrs").split(",")) {
                if (!a.trim().isEmpty() && !a.trim().equals("0")) {
                    attrs.add(a.trim());
                }
            }
            String area = req.param("area");
            String type = req.param("type");
            List<JSONObject> found = filter("stores", s -> (cid.equals("0") || cid.equals(s.getString("category_id")))
                    && (keyword.isEmpty() || contains(s, keyword, "name", "zyyw", "address"))
                    && (area.isEmpty() || area.equals(s.getString("area")))
                    && type.equals(s.getString("type") == null ? "" : s.getString("type"))
                    && hasAll(s.getJSONArray("attrs"), attrs));
            // sort "rate": best rated first; "new": newest first; otherwise (e.g. "distance", no position sent) as stored.
            if (req.param("sort").equals("rate")) {
                found.sort((a, b) -> Double.compare(b.getDoubleValue("rate"), a.getDoubleValue("rate")));
            } else if (req.param("sort").equals("new")) {
                found.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
            }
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

        // {cid} → WebData: data{banners[]{pic, param}}, html = the category's products; a tile calls
        // JsBridge.productList (ProductFragment's only bridge) with the category and the product's name.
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
                sb.append("<div class=\"product\" onclick=\"JsBridge.productList('cid=").append(Response.esc(cid))
                        .append("&keyword=").append(Response.esc(p.getString("name")))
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
        registerDetails();
    }

    /** The browsing pages after the first loads: details, albums, favourites, articles, magicians, keywords. */
    static void registerDetails() {
        // {id} → WebData: data = the store plus photos[], infav, kf; html with the page's Context.* links and setDistance(text).
        BackendServer.route("Store/detail", req -> {
            JSONObject s = State.get().row("stores", req.param("id"));
            if (s == null) {
                return Response.fail("商家不存在");
            }
            JSONObject d = storeData(s);
            d.put("photos", s.getJSONArray("photos") == null ? new JSONArray() : s.getJSONArray("photos"));
            d.put("infav", favorite(req.member(), "store", s.getString("id")) != null);
            d.put("kf", kf(s));
            StringBuilder sb = new StringBuilder();
            sb.append("<p class=\"rate\">评分 ").append(Response.esc(s.getString("rate"))).append("</p>")
                    .append("<p class=\"zyyw\">主营: ").append(Response.esc(s.getString("zyyw"))).append("</p>")
                    .append("<p class=\"address\" onclick=\"Context.navi()\">").append(Response.esc(s.getString("address")))
                    .append(" <span id=\"distance\"></span></p>")
                    .append("<p><a onclick=\"Context.showPhoneList('").append(Response.esc(s.getString("phone")))
                    .append("')\">电话</a> <a onclick=\"Context.zx()\">在线客服</a> <a onclick=\"Context.correct()\">纠错/认领</a></p>");
            if (subscription(req.member(), s.getString("id")) != null) {
                sb.append("<p id=\"subscribe-info\">已关注 <a onclick=\"Context.unsubscribe()\">取消关注</a></p>");
            }
            sb.append("<h3><a onclick=\"Context.storeGoods()\">全部商品</a></h3>");
            for (JSONObject g : filter("goods", g -> g.getIntValue("status") == 1 && s.getString("id").equals(g.getString("store_id")))) {
                sb.append("<p class=\"goods\" onclick=\"Context.openGoods('").append(Response.esc(g.getString("id"))).append("')\">")
                        .append(Response.esc(g.getString("name"))).append(" ¥").append(Response.esc(g.getString("price"))).append("</p>");
            }
            sb.append("<h3>商家动态</h3>");
            for (JSONObject a : filter("articles", a -> s.getString("id").equals(a.getString("store_id")))) {
                sb.append("<p class=\"article\" onclick=\"Context.openArticle('").append(Response.esc(a.getString("id"))).append("')\">")
                        .append(Response.esc(a.getString("title"))).append("</p>");
            }
            sb.append("<script>function setDistance(d){document.getElementById('distance').innerText=d;}</script>");
            return Response.webData("ok", d, s.getString("name"), sb.toString());
        });

        // {store, aid?} → data[]{id, name, cover, number, is_album}: the store's albums, or the photos of album aid.
        BackendServer.route("Store/photo", req -> {
            String store = req.param("store");
            String aid = req.param("aid");
            JSONArray data = new JSONArray();
            for (JSONObject a : filter("store_albums", a -> store.equals(a.getString("store_id")))) {
                JSONArray photos = a.getJSONArray("photos");
                if (aid.isEmpty()) {
                    JSONObject d = idName(a.getString("id"), a.getString("name"));
                    d.put("cover", photos.isEmpty() ? "" : photos.getString(0));
                    d.put("number", String.valueOf(photos.size()));
                    d.put("is_album", true);
                    data.add(d);
                } else if (aid.equals(a.getString("id"))) {
                    for (int i = 0; i < photos.size(); i++) {
                        JSONObject d = idName(a.getString("id") + "-" + (i + 1), a.getString("name") + " " + (i + 1));
                        d.put("cover", photos.getString(i));
                        d.put("number", "1");
                        d.put("is_album", false);
                        data.add(d);
                    }
                }
            }
            return Response.ok("ok", data);
        });

        // {id} → WebData: data{name, contract (always for the platform's own goods, of no store), pics[], kf, store_id};
        // html with the Context.* links.
        BackendServer.route("Goods/detail", req -> {
            JSONObject g = State.get().row("goods", req.param("id"));
            if (g == null || g.getIntValue("status") != 1) {
                return Response.fail("商品不存在或已下架");
            }
            JSONObject s = State.get().row("stores", g.getString("store_id"));
            JSONObject d = new JSONObject(true);
            d.put("id", g.getString("id"));
            d.put("name", g.getString("name"));
            d.put("price", g.getString("price"));
            d.put("contract", s == null || s.getBooleanValue("contract"));
            d.put("pics", g.getJSONArray("pics") == null ? new JSONArray() : g.getJSONArray("pics"));
            d.put("kf", kf(s));
            d.put("store_id", g.getString("store_id"));
            boolean fav = favorite(req.member(), "goods", g.getString("id")) != null;
            String html = "<p class=\"price\">¥" + Response.esc(g.getString("price")) + "</p><p>库存 " + g.getIntValue("stock") + "</p>"
                    + "<p><a id=\"fav\" class=\"" + (fav ? "on" : "off") + "\" onclick=\"Context.toggleFav()\">收藏</a></p>"
                    + (s == null ? "" : "<p><a onclick=\"Context.goStore()\">" + Response.esc(s.getString("name")) + "</a> "
                    + "<a onclick=\"Context.allGoods()\">全部商品</a></p>");
            return Response.webData("ok", d, g.getString("name"), html);
        });

        // {type, data_id} → info "ADD_OK" when now a favourite, "DEL_OK" when removed.
        BackendServer.memberRoute("Favorite/toggle", (req, m) -> {
            String type = req.param("type");
            String dataId = req.param("data_id");
            if (favoriteTarget(type, dataId) == null) {
                return Response.fail("收藏的内容不存在");
            }
            JSONObject f = favorite(m, type, dataId);
            if (f != null) {
                State.get().table("favorites").remove(f);
                return Response.ok("DEL_OK", null);
            }
            JSONObject row = new JSONObject(true);
            row.put("member_id", m.getIntValue("id"));
            row.put("type", type);
            row.put("data_id", dataId);
            State.get().insert("favorites", row);
            return Response.ok("ADD_OK", null);
        });

        // {type, page} → data[]{id, data_id, type, title, cover, description}, newest first, 10 a page.
        BackendServer.memberRoute("Favorite/index", (req, m) -> {
            String type = req.param("type");
            List<JSONObject> found = filter("favorites", f -> m.getString("id").equals(f.getString("member_id"))
                    && type.equals(f.getString("type")));
            java.util.Collections.reverse(found);
            JSONArray data = new JSONArray();
            for (JSONObject f : page(found, req.intParam("page", 1), 10)) {
                JSONObject t = favoriteTarget(type, f.getString("data_id"));
                if (t == null) {
                    continue;
                }
                JSONObject d = new JSONObject(true);
                d.put("id", f.getString("id"));
                d.put("data_id", f.getString("data_id"));
                d.put("type", type);
                d.put("title", t.getString("name"));
                d.put("cover", t.containsKey("logo") ? t.getString("logo") : t.getString("cover"));
                d.put("description", t.containsKey("address") ? t.getString("address") : "¥" + t.getString("price"));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {type: "store", data_id} → follows / unfollows the store.
        BackendServer.memberRoute("Subscribe/add", (req, m) -> subscribe(req, m, true));
        BackendServer.memberRoute("Subscribe/del", (req, m) -> subscribe(req, m, false));

        // {store_id} → reports the store as closed.
        BackendServer.route("Correct/close", req -> {
            if (State.get().row("stores", req.param("store_id")) == null) {
                return Response.fail("商家不存在");
            }
            JSONObject row = new JSONObject(true);
            row.put("store_id", req.param("store_id"));
            row.put("member_id", req.member() == null ? 0 : req.member().getIntValue("id"));
            row.put("type", "close");
            State.get().insert("corrections", row);
            return Response.ok("感谢你的反馈!", null);
        });

        // {store_id, pics "p1;p2", phone, email} → a claim of the store by the signed-in member.
        BackendServer.memberRoute("Correct/claim", (req, m) -> {
            JSONObject s = State.get().row("stores", req.param("store_id"));
            if (s == null) {
                return Response.fail("商家不存在");
            }
            if (req.param("pics").isEmpty()) {
                return Response.fail("请上传证明照片");
            }
            if (req.param("phone").length() < 11) {
                return Response.fail("请填写正确的手机号码");
            }
            JSONObject row = new JSONObject(true);
            row.put("store_id", s.getIntValue("id"));
            row.put("member_id", m.getIntValue("id"));
            row.put("pics", req.param("pics"));
            row.put("phone", req.param("phone"));
            row.put("email", req.param("email"));
            State.get().insert("claims", row);
            return Response.ok("提交成功, 请等待审核", null);
        });

        // {keyword, cid, page} → data[]{id, name, cover, price, info} (10 a page), store_auth of the member.
        BackendServer.route("Product/index", req -> {
            String keyword = req.param("keyword");
            String cid = req.param("cid", "0");
            List<JSONObject> found = filter("products", p -> (cid.equals("0") || cid.equals(p.getString("cid")))
                    && (keyword.isEmpty() || contains(p, keyword, "name", "info")));
            JSONArray data = new JSONArray();
            for (JSONObject p : page(found, req.intParam("page", 1), 10)) {
                JSONObject d = idName(p.getString("id"), p.getString("name"));
                d.put("cover", p.getString("cover"));
                d.put("price", p.getString("price"));
                d.put("info", p.getString("info"));
                data.add(d);
            }
            JSONObject o = Response.envelope(1, "ok");
            o.put("data", data);
            o.put("store_auth", managedStore(req.member()) == null ? 0 : 1);
            return Response.json(o);
        });

        // {id} → WebData: data{id, name, cover, price, info, pics "a;b", in_fav, kf, phone}; html with its videos.
        BackendServer.route("Product/detail", req -> {
            JSONObject p = State.get().row("products", req.param("id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            JSONObject s = State.get().row("stores", p.getString("store_id"));
            JSONObject d = idName(p.getString("id"), p.getString("name"));
            d.put("cover", p.getString("cover"));
            d.put("price", p.getString("price"));
            d.put("info", p.getString("info"));
            d.put("pics", p.getString("pics") == null ? p.getString("cover") : p.getString("pics"));
            d.put("in_fav", favorite(req.member(), "product", p.getString("id")) == null ? 0 : 1);
            d.put("kf", kf(s));
            d.put("phone", s == null ? "" : s.getString("phone"));
            StringBuilder sb = new StringBuilder("<p class=\"price\">¥").append(Response.esc(p.getString("price")))
                    .append("</p><p>").append(Response.esc(p.getString("info"))).append("</p>");
            for (JSONObject v : filter("videos", v -> v.getIntValue("status") == 1 && p.getString("id").equals(v.getString("product_id")))) {
                sb.append("<p class=\"video\" onclick=\"JsBridge.openVideo('").append(Response.esc(v.getString("id"))).append("')\">")
                        .append(Response.esc(v.getString("title"))).append("</p>");
            }
            return Response.webData("ok", d, p.getString("name"), sb.toString());
        });

        // The signed-in member's own store page (Store/mybind); a guest or a member without a store gets a hint.
        BackendServer.route("Store/mybind", req -> {
            JSONObject s = managedStore(req.member());
            if (s == null) {
                return Response.webData("ok", new JSONObject(), "商家", "<p>您还没有绑定商家</p>");
            }
            return Response.webData("ok", storeData(s), s.getString("name"),
                    "<p>" + Response.esc(s.getString("address")) + "</p><p>" + Response.esc(s.getString("zyyw")) + "</p>");
        });

        // Product/wholesaler/id/<id>: the wholesale prices of the product, for store members.
        BackendServer.route("Product/wholesaler", req -> {
            JSONObject p = State.get().row("products", req.param("id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            return Response.webData("ok", new JSONObject(), p.getString("name") + " 批发价", wholesalerHtml(p.getString("id")));
        });

        // {product_id} → WebData: data.prices[]{store_id, price}; the page calls JsBridge.buy(store_id).
        BackendServer.route("Wholesaler/index", req -> {
            JSONObject p = State.get().row("products", req.param("product_id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            JSONArray prices = new JSONArray();
            for (JSONObject w : filter("wholesale_prices", w -> p.getString("id").equals(w.getString("product_id")))) {
                JSONObject d = new JSONObject(true);
                d.put("store_id", w.getIntValue("store_id"));
                d.put("price", w.getString("price"));
                prices.add(d);
            }
            JSONObject data = new JSONObject(true);
            data.put("prices", prices);
            return Response.webData("ok", data, p.getString("name") + " 批发商", wholesalerHtml(p.getString("id")));
        });

        // {cid} → WebData: the products of the category ("0" = all); a tap calls JsBridge.select(id, name).
        BackendServer.route("Product/select", req -> {
            String cid = req.param("cid", "0");
            StringBuilder sb = new StringBuilder();
            for (JSONObject p : filter("products", p -> cid.equals("0") || cid.equals(p.getString("cid")))) {
                sb.append("<p class=\"product\" onclick=\"JsBridge.select('").append(Response.esc(p.getString("id"))).append("','")
                        .append(Response.esc(p.getString("name"))).append("')\">").append(Response.esc(p.getString("name"))).append("</p>");
            }
            return Response.webData("ok", new JSONObject(), "选择产品", sb.toString());
        });

        // {keyword, type} → a bare array [{name, info}] of names of that type containing the keyword.
        BackendServer.route("Keyword/index", req -> {
            String keyword = req.param("keyword");
            String type = req.param("type", "video");
            String table = type.equals("product") ? "products" : type.equals("store") ? "stores" : "videos";
            String field = table.equals("videos") ? "title" : "name";
            JSONArray out = new JSONArray();
            for (JSONObject r : filter(table, r -> !keyword.isEmpty() && contains(r, keyword, field))) {
                JSONObject d = new JSONObject(true);
                d.put("name", r.getString(field));
                d.put("info", table.equals("products") ? "¥" + r.getString("price") : "");
                out.add(d);
            }
            return Response.json(out);
        });

        // {page} → data[]{id, title, category, update_time, summary, pic}, newest first, 20 a page.
        BackendServer.route("Article/index", req -> {
            List<JSONObject> found = filter("articles", a -> true);
            java.util.Collections.reverse(found);
            JSONArray data = new JSONArray();
            for (JSONObject a : page(found, req.intParam("page", 1), 20)) {
                JSONObject d = new JSONObject(true);
                for (String k : new String[]{"id", "title", "category", "update_time", "summary", "pic"}) {
                    d.put(k, a.getString(k));
                }
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // Article/detail/id/<id>: the article page.
        BackendServer.route("Article/detail", req -> {
            JSONObject a = State.get().row("articles", req.param("id"));
            if (a == null) {
                return Response.page("文章不存在", "<p>没有找到该文章。</p>");
            }
            return Response.page(a.getString("title"), "<p class=\"time\">" + Response.esc(a.getString("update_time")) + "</p>"
                    + PageRoutes.paragraphs(a.getString("content")));
        });

        // {page} → data[]{id, name, photo, title, summary}, 10 a page.
        BackendServer.route("Magician/index", req -> {
            JSONArray data = new JSONArray();
            for (JSONObject mg : page(State.get().rows("magicians"), req.intParam("page", 1), 10)) {
                JSONObject d = idName(mg.getString("id"), mg.getString("name"));
                d.put("photo", mg.getString("photo"));
                d.put("title", mg.getString("title"));
                d.put("summary", mg.getString("summary"));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // Magician/detail/id/<id>: the magician's page with the videos.
        BackendServer.route("Magician/detail", req -> {
            JSONObject mg = State.get().row("magicians", req.param("id"));
            if (mg == null) {
                return Response.page("魔术师不存在", "<p>没有找到该魔术师。</p>");
            }
            StringBuilder sb = new StringBuilder("<p>" + Response.esc(mg.getString("title")) + "</p>" + PageRoutes.paragraphs(mg.getString("intro")));
            for (JSONObject v : filter("videos", v -> v.getIntValue("status") == 1 && mg.getString("id").equals(v.getString("magician_id")))) {
                sb.append("<p class=\"video\" onclick=\"App.openVideo('").append(Response.esc(v.getString("id"))).append("')\">")
                        .append(Response.esc(v.getString("title"))).append("</p>");
            }
            return Response.page(mg.getString("name"), sb.toString());
        });
    }

    private static String wholesalerHtml(String productId) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject w : filter("wholesale_prices", w -> productId.equals(w.getString("product_id")))) {
            JSONObject s = State.get().row("stores", w.getString("store_id"));
            sb.append("<p class=\"wholesaler\" onclick=\"JsBridge.buy('").append(Response.esc(w.getString("store_id"))).append("')\">")
                    .append(Response.esc(s == null ? "" : s.getString("name"))).append(" ¥").append(Response.esc(w.getString("price"))).append("</p>");
        }
        return sb.length() == 0 ? "<p>暂无批发商</p>" : sb.toString();
    }

    private static Response subscribe(Request req, JSONObject m, boolean add) {
        if (State.get().row("stores", req.param("data_id")) == null) {
            return Response.fail("商家不存在");
        }
        JSONObject sub = subscription(m, req.param("data_id"));
        if (add && sub == null) {
            JSONObject row = new JSONObject(true);
            row.put("member_id", m.getIntValue("id"));
            row.put("type", "store");
            row.put("data_id", req.param("data_id"));
            State.get().insert("subscriptions", row);
        } else if (!add && sub != null) {
            State.get().table("subscriptions").remove(sub);
        }
        return Response.ok(add ? "关注成功" : "已取消关注", null);
    }

    private static JSONObject subscription(JSONObject m, String storeId) {
        for (JSONObject s : filter("subscriptions", s -> m != null && m.getString("id").equals(s.getString("member_id"))
                && "store".equals(s.getString("type")) && storeId.equals(s.getString("data_id")))) {
            return s;
        }
        return null;
    }

    private static JSONObject favorite(JSONObject m, String type, String dataId) {
        for (JSONObject f : filter("favorites", f -> m != null && m.getString("id").equals(f.getString("member_id"))
                && type.equals(f.getString("type")) && dataId.equals(f.getString("data_id")))) {
            return f;
        }
        return null;
    }

    private static JSONObject favoriteTarget(String type, String id) {
        switch (type) {
            case "store":
                return State.get().row("stores", id);
            case "goods":
                return State.get().row("goods", id);
            case "product":
                return State.get().row("products", id);
            default:
                return null;
        }
    }

    /** The store the member manages, or null. */
    static JSONObject managedStore(JSONObject m) {
        return m == null ? null : State.get().find("stores", "manager_id", m.getString("id"));
    }

    /** The customer-service list of a store, as CsDialog reads it: [{member_id, nickname, avatar}]. */
    private static String kf(JSONObject s) {
        JSONArray out = new JSONArray();
        JSONObject m = s == null ? null : State.get().memberById(s.getString("manager_id"));
        if (m != null) {
            JSONObject d = new JSONObject(true);
            d.put("member_id", m.getString("id"));
            d.put("nickname", m.getString("nickname"));
            d.put("avatar", m.getString("avatar"));
            out.add(d);
        }
        return out.toJSONString();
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
