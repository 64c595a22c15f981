// Stand-in for the app's backend (test side): Store management and the form actions (F).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/**
 * The merchant's side: every M* route works on the store whose manager_id is the signed-in member
 * (stores.manager_id). Store fields saved by the form editors go to MStore/save; products are the
 * "products" rows of the store; orders are the "orders" rows of the store (status 0 unpaid, 1 paid,
 * 2 shipped, 3 received, -1 closed, -2 refund asked, -3 refunded).
 */
final class ManageRoutes {
    private ManageRoutes() {
    }

    interface StoreRoute {
        Response handle(Request req, JSONObject store) throws Exception;
    }

    /** A route for the signed-in merchant: refused when nobody is signed in or the member manages no store. */
    private static void merchant(String path, StoreRoute r) {
        BackendServer.memberRoute(path, (req, m) -> {
            JSONObject s = BrowseRoutes.managedStore(m);
            return s == null ? Response.fail("您还不是商家") : r.handle(req, s);
        });
    }

    private static final List<String> STORE_FIELDS = Arrays.asList("name", "logo", "phone", "yysj", "delivery", "region",
            "area", "address", "zyyw");
    private static final List<String> PRODUCT_FIELDS = Arrays.asList("name", "price", "info", "cover", "weight", "status");
    private static final List<String> APPLY_FIELDS = Arrays.asList("company", "contact", "contact_phone", "license_photos");

    static void register() {
        // Store management header: data{name, logo (server-relative)}.
        merchant("MStore/info", (req, s) -> {
            JSONObject d = new JSONObject(true);
            d.put("name", s.getString("name"));
            d.put("logo", s.getString("logo"));
            return Response.ok("ok", d);
        });

        // The store profile form: each field, "_<field>" its display text, latitude, longitude.
        merchant("MStore/index", (req, s) -> {
            JSONObject d = new JSONObject(true);
            for (String f : STORE_FIELDS) {
                d.put(f, s.getString(f) == null ? "" : s.getString(f));
            }
            d.put("_yysj", hoursText(d.getString("yysj")));
            d.put("_region", regionText(d.getString("region")));
            d.put("_area", areaName(d.getString("area")));
            d.put("latitude", s.getString("latitude"));
            d.put("longitude", s.getString("longitude"));
            return Response.ok("ok", d);
        });

        // One or more profile fields, as the field editors post them.
        merchant("MStore/save", (req, s) -> {
            JSONObject changes = new JSONObject(true);
            for (String f : STORE_FIELDS) {
                if (req.params.containsKey(f)) {
                    changes.put(f, req.param(f).trim());
                }
            }
            if (changes.isEmpty()) {
                return Response.fail("没有要保存的内容");
            }
            if (changes.containsKey("name") && changes.getString("name").isEmpty()) {
                return Response.fail("店铺名称不能为空");
            }
            if (changes.containsKey("region") && regionText(changes.getString("region")) == null) {
                return Response.fail("地区不存在");
            }
            if (changes.containsKey("area") && areaName(changes.getString("area")) == null) {
                return Response.fail("商圈不存在");
            }
            s.putAll(changes);
            return Response.ok("保存成功", null);
        });

        // {status ("" all), page, cid ("0" all), keyword} → data[]{id, name, cover, price, info}, 10 a page.
        merchant("MProduct/index", (req, s) -> {
            String status = req.param("status");
            String cid = req.param("cid", "0");
            String keyword = req.param("keyword").trim();
            List<JSONObject> found = ofStore("products", s, p -> (status.isEmpty() || status.equals(String.valueOf(productStatus(p))))
                    && (cid.equals("0") || cid.equals(p.getString("cid")))
                    && (keyword.isEmpty() || p.getString("name").contains(keyword)));
            JSONArray data = new JSONArray();
            for (JSONObject p : BrowseRoutes.page(found, req.intParam("page", 1), 10)) {
                JSONObject d = new JSONObject(true);
                for (String f : new String[]{"id", "name", "cover", "price", "info"}) {
                    d.put(f, p.getString(f));
                }
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {id} → data{name, price, info, cover, weight, status}.
        merchant("MProduct/edit", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            JSONObject d = new JSONObject(true);
            for (String f : PRODUCT_FIELDS) {
                d.put(f, p.getString(f));
            }
            d.put("weight", p.getIntValue("weight"));
            d.put("status", productStatus(p));
            return Response.ok("ok", d);
        });

        // MProduct/save/id/<id> {a product field}: weight 100|0 (recommended), status 1|0 (off shelf).
        merchant("MProduct/save", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            JSONObject changes = new JSONObject(true);
            for (String f : PRODUCT_FIELDS) {
                if (req.params.containsKey(f)) {
                    changes.put(f, req.param(f).trim());
                }
            }
            if (changes.isEmpty()) {
                return Response.fail("没有要保存的内容");
            }
            if (changes.containsKey("name") && changes.getString("name").isEmpty()) {
                return Response.fail("名称不能为空");
            }
            if (changes.containsKey("price")) {
                BigDecimal price = amount(changes.getString("price"));
                if (price == null) {
                    return Response.fail("价格必须大于0");
                }
                changes.put("price", price.toPlainString());
            }
            for (String f : new String[]{"weight", "status"}) {
                if (changes.containsKey(f)) {
                    changes.put(f, req.intParam(f, 0));
                }
            }
            p.putAll(changes);
            return Response.ok("保存成功", null);
        });

        // A price tier of one model: {product_id, model, min, max, price}.
        merchant("MProduct/addprice", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("product_id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            int min = req.intParam("min", 0);
            int max = req.intParam("max", 0);
            BigDecimal price = amount(req.param("price"));
            if (min < 1 || max < min) {
                return Response.fail("数量范围不正确");
            }
            if (price == null) {
                return Response.fail("价格必须大于0");
            }
            JSONObject t = new JSONObject(true);
            t.put("product_id", p.getIntValue("id"));
            t.put("model", req.param("model"));
            t.put("min", min);
            t.put("max", max);
            t.put("price", price.toPlainString());
            State.get().insert("price_tiers", t);
            return Response.ok("添加成功", null);
        });

        // {product_id} → data[]{product_id, price (number), attrs (the model)}: one price per model.
        merchant("MProductPrice/index", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("product_id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            JSONArray data = new JSONArray();
            for (String model : models(p)) {
                JSONObject d = new JSONObject(true);
                d.put("product_id", p.getString("id"));
                d.put("price", new BigDecimal(modelPrice(p, model)));
                d.put("attrs", model);
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {product_id, attrs, price}: the price of one model.
        merchant("MProductPrice/save", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("product_id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            if (!models(p).contains(req.param("attrs"))) {
                return Response.fail("型号不存在");
            }
            BigDecimal price = amount(req.param("price"));
            if (price == null) {
                return Response.fail("价格必须大于0");
            }
            JSONObject prices = p.getJSONObject("model_prices");
            if (prices == null) {
                prices = new JSONObject(true);
                p.put("model_prices", prices);
            }
            prices.put(req.param("attrs"), price.toPlainString());
            return Response.ok("保存成功", null);
        });

        // {product_id} → data{price}: this store's wholesale price ("" when none).
        merchant("MProductWprice/index", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("product_id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            JSONObject w = wholesale(s, p);
            JSONObject d = new JSONObject(true);
            d.put("price", w == null ? "" : w.getString("price"));
            return Response.ok("ok", d);
        });

        merchant("MProductWprice/save", (req, s) -> {
            JSONObject p = ownProduct(s, req.param("product_id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            BigDecimal price = amount(req.param("price"));
            if (price == null) {
                return Response.fail("价格必须大于0");
            }
            JSONObject w = wholesale(s, p);
            if (w == null) {
                w = new JSONObject(true);
                w.put("product_id", p.getIntValue("id"));
                w.put("store_id", s.getIntValue("id"));
                State.get().insert("wholesale_prices", w);
            }
            w.put("price", price.toPlainString());
            return Response.ok("保存成功", null);
        });

        // An album's photos {aid} → data[]{id "<aid>_<index>", name, cover (path)}; the first one is the cover.
        merchant("MStorePhoto/index", (req, s) -> {
            JSONObject album = ownAlbum(s, req.param("aid"));
            if (album == null) {
                return Response.fail("相册不存在");
            }
            JSONArray data = new JSONArray();
            JSONArray photos = albumPhotos(album);
            for (int i = 0; i < photos.size(); i++) {
                JSONObject d = new JSONObject(true);
                d.put("id", album.getString("id") + "_" + i);
                d.put("name", i == 0 ? "封面" : "照片" + (i + 1));
                d.put("cover", photos.getString(i));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {aid, file} → status 1, info = the stored path.
        merchant("MStorePhoto/uploadimg", (req, s) -> {
            JSONObject album = ownAlbum(s, req.param("aid"));
            Request.Upload file = req.files.get("file");
            if (album == null) {
                return Response.fail("相册不存在");
            }
            if (file == null || file.bytes.length == 0) {
                return Response.fail("没有上传文件");
            }
            String path = "/Uploads/store/" + State.get().randomHex(8) + ".jpg";
            State.get().putUpload(path, file.bytes);
            albumPhotos(album).add(path);
            return Response.json(Response.envelope(1, path));
        });

        // {id}: the photo moves to the front of its album.
        merchant("MStorePhoto/cover", (req, s) -> photoOp(s, req.param("id"), true));
        merchant("MStorePhoto/del", (req, s) -> photoOp(s, req.param("id"), false));

        // The store's goods categories → data[]{id, name}.
        merchant("GoodsCategory/index", (req, s) -> {
            JSONArray data = new JSONArray();
            for (JSONObject c : ofStore("goods_categories", s)) {
                JSONObject d = new JSONObject(true);
                d.put("id", c.getString("id"));
                d.put("name", c.getString("name"));
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {name, id ("0" adds)}.
        merchant("GoodsCategory/save", (req, s) -> {
            String name = req.param("name").trim();
            if (name.isEmpty()) {
                return Response.fail("分类名称不能为空");
            }
            if ("0".equals(req.param("id", "0"))) {
                JSONObject c = new JSONObject(true);
                c.put("store_id", s.getIntValue("id"));
                c.put("name", name);
                State.get().insert("goods_categories", c);
            } else {
                JSONObject c = State.get().row("goods_categories", req.param("id"));
                if (c == null || !s.getString("id").equals(c.getString("store_id"))) {
                    return Response.fail("分类不存在");
                }
                c.put("name", name);
            }
            return Response.ok("保存成功", null);
        });

        // The store's news → data[]{id, title, category, update_time, summary, pic}.
        merchant("MStoreArticle/index", (req, s) -> {
            JSONArray data = new JSONArray();
            for (JSONObject a : ofStore("articles", s)) {
                JSONObject d = new JSONObject(true);
                for (String f : new String[]{"id", "title", "category", "update_time", "summary", "pic"}) {
                    d.put(f, a.getString(f) == null ? "" : a.getString(f));
                }
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        merchant("MStoreArticle/edit", (req, s) -> {
            JSONObject a = ownArticle(s, req.param("id"));
            if (a == null) {
                return Response.fail("动态不存在");
            }
            JSONObject d = new JSONObject(true);
            d.put("title", a.getString("title"));
            d.put("content", a.getString("content"));
            return Response.ok("ok", d);
        });

        // {title, content, id ("0" adds)}.
        merchant("MStoreArticle/save", (req, s) -> {
            String title = req.param("title").trim();
            if (title.isEmpty()) {
                return Response.fail("标题不能为空");
            }
            JSONObject a;
            if ("0".equals(req.param("id", "0"))) {
                a = new JSONObject(true);
                a.put("store_id", s.getIntValue("id"));
                a.put("category", "动态");
                a.put("pic", "");
                State.get().insert("articles", a);
            } else {
                a = ownArticle(s, req.param("id"));
                if (a == null) {
                    return Response.fail("动态不存在");
                }
            }
            String content = req.param("content");
            a.put("title", title);
            a.put("content", content);
            a.put("summary", content.length() > 20 ? content.substring(0, 20) : content);
            a.put("update_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return Response.ok("保存成功", null);
        });

        merchant("MStoreArticle/del", (req, s) -> {
            JSONObject a = ownArticle(s, req.param("id"));
            if (a == null) {
                return Response.fail("动态不存在");
            }
            State.get().table("articles").remove(a);
            return Response.ok("删除成功", null);
        });

        // {status ("all" or an order status; the app starts with "1"), page} → WebData page of the store's orders;
        // the page calls Context.changeStatus(s), Context.page(n) and Context.detail(id).
        merchant("MOrder/index", (req, s) -> {
            String status = req.param("status", "1");
            List<JSONObject> found = ofStore("orders", s, o -> "all".equals(status) || status.equals(o.getString("status")));
            StringBuilder sb = new StringBuilder("<p class=\"tabs\">");
            for (String[] tab : new String[][]{{"all", "全部"}, {"0", "待付款"}, {"1", "待发货"}, {"2", "已发货"}, {"-2", "退款中"}}) {
                sb.append("<a onclick=\"Context.changeStatus('").append(tab[0]).append("')\">").append(tab[1]).append("</a> ");
            }
            sb.append("</p>");
            int page = Math.max(1, req.intParam("page", 1));
            for (JSONObject o : BrowseRoutes.page(found, page, 10)) {
                sb.append("<div class=\"order\" onclick=\"Context.detail('").append(o.getString("id")).append("')\">订单 ")
                        .append(o.getString("id")).append(" ").append(statusText(o.getIntValue("status")))
                        .append(" <span class=\"price\">¥").append(Response.esc(o.getString("amount"))).append("</span></div>");
            }
            if (found.isEmpty()) {
                sb.append("<p>暂无订单</p>");
            }
            if (found.size() > page * 10) {
                sb.append("<a onclick=\"Context.page(").append(page + 1).append(")\">下一页</a>");
            }
            return Response.webData("ok", new JSONObject(), "订单管理", sb.toString());
        });

        // {id} → WebData data{amount}; the page offers the actions of the order's status.
        merchant("MOrder/detail", (req, s) -> {
            JSONObject o = ownOrder(s, req.param("id"));
            if (o == null) {
                return Response.fail("订单不存在");
            }
            int st = o.getIntValue("status");
            StringBuilder sb = new StringBuilder("<p class=\"status\">").append(statusText(st)).append("</p>");
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject it = items.getJSONObject(i);
                sb.append("<p>").append(Response.esc(it.getString("name"))).append(" ").append(Response.esc(it.getString("model")))
                        .append(" ×").append(it.getIntValue("num")).append("</p>");
            }
            sb.append("<p class=\"price\">¥").append(Response.esc(o.getString("amount"))).append("</p>")
                    .append("<p>").append(Response.esc(o.getString("address"))).append("</p>");
            if (o.getString("express_no") != null) {
                sb.append("<p class=\"express\">物流单号 ").append(Response.esc(o.getString("express_no"))).append("</p>");
            }
            if (st == 0) {
                sb.append("<a onclick=\"Context.changePrice()\">改价</a> <a onclick=\"Context.status('-1')\">关闭订单</a>");
            } else if (st == 1) {
                sb.append("<a onclick=\"Context.express()\">发货</a> <a onclick=\"Context.status('-3')\">退款</a>");
            } else if (st == -2) {
                sb.append("<p>退款原因: ").append(Response.esc(o.getString("refund_reason")))
                        .append("</p><a onclick=\"Context.status('-3')\">同意退款</a>");
            }
            JSONObject d = new JSONObject(true);
            d.put("amount", o.getString("amount"));
            return Response.webData("ok", d, "订单 " + o.getString("id"), sb.toString());
        });

        // {id, status}: -1 closes an unpaid order (stock back), -3 refunds a paid order or a refund request (money back to the buyer).
        merchant("MOrder/status", (req, s) -> {
            JSONObject o = ownOrder(s, req.param("id"));
            if (o == null) {
                return Response.fail("订单不存在");
            }
            int st = o.getIntValue("status");
            String to = req.param("status");
            if ("-1".equals(to) && st == 0) {
                BuyRoutes.restock(o);
                o.put("status", -1);
                return Response.ok("订单已关闭", null);
            }
            if ("-3".equals(to) && (st == 1 || st == -2)) {
                JSONObject buyer = State.get().memberById(o.getString("member_id"));
                buyer.put("money", WalletRoutes.money(buyer).add(new BigDecimal(o.getString("amount"))).setScale(2, RoundingMode.HALF_UP));
                o.put("status", -3);
                return Response.ok("已退款", null);
            }
            return Response.fail("该订单不能进行此操作");
        });

        // {id, price}: the amount of an unpaid order.
        merchant("MOrder/price", (req, s) -> {
            JSONObject o = ownOrder(s, req.param("id"));
            BigDecimal price = amount(req.param("price"));
            if (o == null || o.getIntValue("status") != 0) {
                return Response.fail("该订单不能改价");
            }
            if (price == null) {
                return Response.fail("价格必须大于0");
            }
            o.put("amount", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
            return Response.ok("改价成功", null);
        });

        // {order_id, express_no}: a paid order is shipped.
        merchant("MOrder/fh", (req, s) -> {
            JSONObject o = ownOrder(s, req.param("order_id"));
            if (o == null || o.getIntValue("status") != 1) {
                return Response.fail("该订单不能发货");
            }
            String no = req.param("express_no").trim();
            if (no.isEmpty()) {
                return Response.fail("请填写物流单号");
            }
            o.put("status", 2);
            o.put("express_no", no);
            return Response.ok("发货成功", null);
        });

        // data{amount (balance), trading (paid or shipped orders), withdrawed}.
        merchant("StoreMoney/index", (req, s) -> {
            BigDecimal trading = BigDecimal.ZERO;
            for (JSONObject o : orders(s)) {
                if (o.getIntValue("status") == 1 || o.getIntValue("status") == 2) {
                    trading = trading.add(new BigDecimal(o.getString("amount")));
                }
            }
            BigDecimal withdrawed = BigDecimal.ZERO;
            for (JSONObject w : withdrawals(s)) {
                withdrawed = withdrawed.add(w.getBigDecimal("money"));
            }
            JSONObject d = new JSONObject(true);
            d.put("amount", money2(WalletRoutes.money(s)));
            d.put("trading", money2(trading));
            d.put("withdrawed", money2(withdrawed));
            return Response.ok("ok", d);
        });

        merchant("StoreMoney/storeaccount", (req, s) -> {
            JSONObject d = new JSONObject(true);
            d.put("store_name", s.getString("name"));
            d.put("money", WalletRoutes.money(s));
            d.put("bank_name", s.getString("bank_name"));
            d.put("desp", "提现金额须为100元的整数倍, 1-3个工作日到账");
            return Response.ok("ok", d);
        });

        // {money}: at most the balance rounded down to hundreds.
        merchant("StoreMoney/withdraw", (req, s) -> {
            BigDecimal money = amount(req.param("money"));
            BigDecimal max = WalletRoutes.money(s).divide(new BigDecimal(100), 0, RoundingMode.DOWN).multiply(new BigDecimal(100));
            if (money == null) {
                return Response.fail("请输入提现金额");
            }
            if (money.compareTo(max) > 0) {
                return Response.fail("金额不能大于可提现金额");
            }
            s.put("money", WalletRoutes.money(s).subtract(money));
            JSONObject w = new JSONObject(true);
            w.put("store_id", s.getIntValue("id"));
            w.put("money", money);
            w.put("time", State.now());
            State.get().insert("store_withdrawals", w);
            return Response.ok("提现申请已提交", null);
        });

        merchant("StoreMoney/withdrawlog", (req, s) -> {
            StringBuilder sb = new StringBuilder();
            for (JSONObject w : withdrawals(s)) {
                sb.append("<p>").append(Response.esc(w.getString("time"))).append(" 提现 ¥").append(money2(w.getBigDecimal("money"))).append("</p>");
            }
            return Response.page("提现记录", sb.length() == 0 ? "<p>暂无记录</p>" : sb.toString());
        });

        merchant("StoreMoney/loglist", (req, s) -> {
            StringBuilder sb = new StringBuilder();
            for (JSONObject o : orders(s)) {
                sb.append("<p>订单 ").append(o.getString("id")).append(" ").append(statusText(o.getIntValue("status")))
                        .append(" ¥").append(Response.esc(o.getString("amount"))).append("</p>");
            }
            return Response.page("收支明细", sb.toString());
        });

        merchant("StoreMoney/contract", (req, s) -> agreement("contract"));

        merchant("MClerk/index", (req, s) -> Response.page("员工管理", "<p>" + Response.esc(s.getString("name")) + " 暂无员工</p>"));

        // The online-trading application: data{lmsj (fee paid), opinion, rate (fraction), <fields>}.
        merchant("StoreAccountApply/index", (req, s) -> {
            JSONObject a = accountApply(s);
            JSONObject d = new JSONObject(true);
            for (String f : APPLY_FIELDS) {
                d.put(f, a.getString(f) == null ? "" : a.getString(f));
            }
            d.put("lmsj", a.getIntValue("lmsj"));
            d.put("opinion", a.getString("opinion") == null ? "" : a.getString("opinion"));
            d.put("rate", a.getBigDecimal("rate"));
            return Response.ok("ok", d);
        });

        // {<edited fields>, rate (15|10|5)}: refused until the opening fee is paid (lmsj 1).
        merchant("StoreAccountApply/save", (req, s) -> {
            JSONObject a = accountApply(s);
            if (a.getIntValue("lmsj") != 1) {
                return Response.fail("需先支付联盟商家开通服务费");
            }
            int rate = req.intParam("rate", 0);
            if (rate != 15 && rate != 10 && rate != 5) {
                return Response.fail("佣金比例不正确");
            }
            for (String f : APPLY_FIELDS) {
                if (req.params.containsKey(f)) {
                    a.put(f, req.param(f));
                }
            }
            a.put("rate", new BigDecimal(rate).divide(new BigDecimal(100)));
            a.put("status", "审核中");
            return Response.ok("保存成功", null);
        });

        // The signed-in member's entry application: data{license, id_card, opinion, account_name, card_num, bank_name}.
        BackendServer.memberRoute("StoreEnterApply/index", (req, m) -> {
            JSONObject a = State.get().find("store_enter_applies", "member_id", m.getString("id"));
            JSONObject d = new JSONObject(true);
            for (String f : new String[]{"license", "id_card", "opinion", "account_name", "card_num", "bank_name"}) {
                d.put(f, a == null || a.getString(f) == null ? "" : a.getString(f));
            }
            return Response.ok("ok", d);
        });

        // {license (an uploaded path), id_card, bank_name, account_name, card_num (digits)}.
        BackendServer.memberRoute("StoreEnterApply/save", (req, m) -> {
            if (!req.param("license").startsWith("/Uploads/")) {
                return Response.fail("请上传营业执照");
            }
            if (req.param("bank_name").trim().isEmpty() || req.param("account_name").trim().isEmpty()) {
                return Response.fail("请填写开户银行和户名");
            }
            if (!req.param("card_num").matches("\\d{12,19}")) {
                return Response.fail("银行卡号不正确");
            }
            JSONObject a = State.get().find("store_enter_applies", "member_id", m.getString("id"));
            if (a == null) {
                a = new JSONObject(true);
                a.put("member_id", m.getIntValue("id"));
                State.get().insert("store_enter_applies", a);
            }
            for (String f : new String[]{"license", "id_card", "bank_name", "account_name", "card_num"}) {
                a.put(f, req.param(f).trim());
            }
            a.put("opinion", "");
            a.put("status", 0);
            return Response.ok("提交成功", null);
        });

        // The terms pages of the entry and contract screens (Mobile/agreement/store, Mobile/agreement/contract).
        BackendServer.route("agreement/store", req -> agreement("store"));
        BackendServer.route("agreement/contract", req -> agreement("contract"));
    }

    private static Response agreement(String type) {
        JSONObject a = State.get().object("agreements").getJSONObject(type);
        return Response.page(a.getString("title"), "<p>" + Response.esc(a.getString("content")).replace("\n", "</p><p>") + "</p>");
    }

    // ---- helpers ----

    /** A positive amount, or null when the text is not one. */
    private static BigDecimal amount(String s) {
        try {
            BigDecimal b = new BigDecimal(s.trim());
            return b.signum() > 0 ? b : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String money2(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The rows of the table that belong to the store. */
    private static List<JSONObject> ofStore(String table, JSONObject s) {
        return ofStore(table, s, r -> true);
    }

    /** The rows of the table that belong to the store and pass keep (tried on the store's rows only). */
    private static List<JSONObject> ofStore(String table, JSONObject s, Predicate<JSONObject> keep) {
        return BrowseRoutes.filter(table, r -> s.getString("id").equals(r.getString("store_id")) && keep.test(r));
    }

    private static List<JSONObject> orders(JSONObject s) {
        return ofStore("orders", s);
    }

    private static List<JSONObject> withdrawals(JSONObject s) {
        return ofStore("store_withdrawals", s);
    }

    private static JSONObject own(String table, JSONObject s, String id) {
        JSONObject r = State.get().row(table, id);
        return r != null && s.getString("id").equals(r.getString("store_id")) ? r : null;
    }

    private static JSONObject ownProduct(JSONObject s, String id) {
        return own("products", s, id);
    }

    private static JSONObject ownOrder(JSONObject s, String id) {
        return own("orders", s, id);
    }

    private static JSONObject ownArticle(JSONObject s, String id) {
        return own("articles", s, id);
    }

    private static JSONObject ownAlbum(JSONObject s, String id) {
        return own("store_albums", s, id);
    }

    /** 1 on shelf (the default), 0 off shelf. */
    private static int productStatus(JSONObject p) {
        return p.containsKey("status") ? p.getIntValue("status") : 1;
    }

    private static List<String> models(JSONObject p) {
        List<String> list = new ArrayList<>();
        JSONArray m = p.getJSONArray("models");
        for (int i = 0; m != null && i < m.size(); i++) {
            list.add(m.getString(i));
        }
        return list;
    }

    private static String modelPrice(JSONObject p, String model) {
        JSONObject prices = p.getJSONObject("model_prices");
        return prices != null && prices.getString(model) != null ? prices.getString(model) : p.getString("price");
    }

    private static JSONObject wholesale(JSONObject s, JSONObject p) {
        for (JSONObject w : State.get().rows("wholesale_prices")) {
            if (p.getString("id").equals(w.getString("product_id")) && s.getString("id").equals(w.getString("store_id"))) {
                return w;
            }
        }
        return null;
    }

    private static JSONArray albumPhotos(JSONObject album) {
        JSONArray photos = album.getJSONArray("photos");
        if (photos == null) {
            photos = new JSONArray();
            album.put("photos", photos);
        }
        return photos;
    }

    /** Photo ids are "<album id>_<index>". */
    private static Response photoOp(JSONObject s, String id, boolean cover) {
        String[] parts = id.split("_");
        JSONObject album = parts.length == 2 ? ownAlbum(s, parts[0]) : null;
        int i = parts.length == 2 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : -1;
        if (album == null || i < 0 || i >= albumPhotos(album).size()) {
            return Response.fail("照片不存在");
        }
        Object path = albumPhotos(album).remove(i);
        if (cover) {
            albumPhotos(album).add(0, path);
        }
        return Response.ok(cover ? "已设为封面" : "已删除", null);
    }

    static JSONObject accountApply(JSONObject s) {
        JSONObject a = s.getJSONObject("account_apply");
        if (a == null) {
            a = new JSONObject(true);
            s.put("account_apply", a);
        }
        return a;
    }

    /** The names of comma-separated region codes joined by spaces, or null when a code is unknown. */
    private static String regionText(String codes) {
        if (codes.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String code : codes.split(",")) {
            JSONObject r = State.get().find("regions", "code", code);
            if (r == null) {
                return null;
            }
            sb.append(sb.length() == 0 ? "" : " ").append(r.getString("name"));
        }
        return sb.toString();
    }

    /** The name of a store area (seed store_areas rows [value, name]), "" for none, null when unknown. */
    private static String areaName(String value) {
        if (value.isEmpty()) {
            return "";
        }
        for (Object o : State.get().table("store_areas")) {
            JSONArray a = (JSONArray) o;
            if (value.equals(a.getString(0))) {
                return a.getString(1);
            }
        }
        return null;
    }

    /** Business hours {start_time, end_time, remark} as "09:00到21:00,remark"; other text as it is. */
    private static String hoursText(String yysj) {
        if (!yysj.startsWith("{")) {
            return yysj;
        }
        JSONObject h = JSON.parseObject(yysj);
        String text = h.getString("start_time") + "到" + h.getString("end_time");
        return h.getString("remark") == null || h.getString("remark").isEmpty() ? text : text + "," + h.getString("remark");
    }

    private static String statusText(int status) {
        switch (status) {
            case 0:
                return "待付款";
            case 1:
                return "待发货";
            case 2:
                return "已发货";
            case 3:
                return "已完成";
            case -1:
                return "已关闭";
            case -2:
                return "退款中";
            case -3:
                return "已退款";
            default:
                return "未知";
        }
    }
}
