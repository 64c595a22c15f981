// Stand-in for the app's backend (test side): Buying: cart, orders, addresses and payment (D).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables: "cart" {id, member_id, product_id, num, model}; "addresses" {id, member_id, name, phone,
 * address, postcode, is_default}; "orders" {id, member_id, store_id, amount ("0.00"), status, items
 * [{product_id, name, price, num, model}], address_id, address, time, [refund_reason]}. A product_id
 * names a product or a goods item (one catalogue: their ids differ), with store_id, price, stock and
 * maybe models. A paid order of an "lmsj_fee" goods item sets lmsj of the buyer's store's
 * account_apply (the online-trading opening fee). Order status: 0 unpaid, 1 paid, 2 shipped,
 * 3 received, -1 cancelled, -2 refund asked, -3 refunded. The wallet (member "money",
 * "pay_password") is debited by Order/pay; Alipay and WeChat never confirm a payment here.
 */
final class BuyRoutes {
    private BuyRoutes() {
    }

    static void register() {
        // Purchase options page of a product {id, type: 1 add to cart, 2 buy}; the page calls
        // JsBridge.add_to_cart / JsBridge.buy with {id, num, model}.
        BackendServer.route("Product/buy", req -> {
            JSONObject p = item(req.param("id"));
            if (p == null) {
                return Response.fail("产品不存在");
            }
            boolean buy = req.intParam("type", 1) == 2;
            StringBuilder sb = new StringBuilder("<p class=\"price\">¥").append(Response.esc(p.getString("price")))
                    .append("</p><p>库存 ").append(p.getIntValue("stock")).append("</p><p>");
            List<String> models = models(p);
            for (int i = 0; i < models.size(); i++) {
                sb.append("<label><input type=\"radio\" name=\"model\" value=\"").append(Response.esc(models.get(i)))
                        .append(i == 0 ? "\" checked>" : "\">").append(Response.esc(models.get(i))).append("</label> ");
            }
            sb.append("</p><p>数量 <input id=\"num\" type=\"number\" value=\"1\" min=\"1\"></p>")
                    .append("<button onclick=\"pick()\">").append(buy ? "立即购买" : "加入购物车").append("</button>")
                    .append("<script>function pick(){var m=document.querySelector('input[name=model]:checked');")
                    .append("var d=JSON.stringify({id:'").append(Response.esc(p.getString("id")))
                    .append("',num:parseInt(document.getElementById('num').value),model:m?m.value:''});")
                    .append(buy ? "JsBridge.buy(d);" : "JsBridge.add_to_cart(d);").append("}</script>");
            return Response.webData("ok", new JSONObject(true), p.getString("name"), sb.toString());
        });

        // {data: {id, num, model}}: a line already in the cart with the same model grows.
        BackendServer.memberRoute("ShoppingCart/add", (req, m) -> {
            JSONObject d;
            try {
                d = JSON.parseObject(req.param("data"));
            } catch (RuntimeException e) {
                d = null;
            }
            if (d == null) {
                return Response.fail("参数错误");
            }
            JSONObject p = item(d.getString("id"));
            String model = d.getString("model") == null ? "" : d.getString("model");
            JSONObject line = null;
            for (JSONObject c : cart(m)) {
                if (p != null && c.getString("product_id").equals(p.getString("id")) && model.equals(c.getString("model"))) {
                    line = c;
                }
            }
            int num = d.getIntValue("num") + (line == null ? 0 : line.getIntValue("num"));
            String refused = checkItem(p, d.getIntValue("num"), model, num);
            if (refused != null) {
                return Response.fail(refused);
            }
            if (line == null) {
                line = new JSONObject(true);
                line.put("member_id", m.getIntValue("id"));
                line.put("product_id", p.getIntValue("id"));
                line.put("model", model);
                State.get().insert("cart", line);
            }
            line.put("num", num);
            return Response.ok("已加入购物车", null);
        });

        // → data{stores[{id, name}], products{<store id>: [{id, store_id, product_id, num, product_name, cover, price, attrs}]}, count}.
        BackendServer.memberRoute("ShoppingCart/index", (req, m) -> {
            JSONArray stores = new JSONArray();
            JSONObject products = new JSONObject(true);
            List<JSONObject> lines = cart(m);
            for (JSONObject c : lines) {
                JSONObject p = item(c.getString("product_id"));
                String sid = p.getString("store_id");
                if (!products.containsKey(sid)) {
                    JSONObject s = State.get().row("stores", sid);
                    JSONObject store = new JSONObject(true);
                    store.put("id", sid);
                    store.put("name", s == null ? "" : s.getString("name"));
                    stores.add(store);
                    products.put(sid, new JSONArray());
                }
                JSONObject g = new JSONObject(true);
                g.put("id", c.getString("id"));
                g.put("store_id", sid);
                g.put("product_id", p.getString("id"));
                g.put("num", c.getIntValue("num"));
                g.put("product_name", p.getString("name"));
                g.put("cover", p.getString("cover"));
                g.put("price", p.getBigDecimal("price"));
                g.put("attrs", c.getString("model"));
                products.getJSONArray(sid).add(g);
            }
            JSONObject data = new JSONObject(true);
            data.put("stores", stores);
            data.put("products", products);
            data.put("count", lines.size());
            return Response.ok("ok", data);
        });

        // {id, model, num}: a member's own cart line, num within the stock.
        BackendServer.route("ShoppingCart/save", req -> {
            JSONObject c = cartLine(req);
            if (c == null) {
                return Response.fail("购物车中没有该商品");
            }
            JSONObject p = item(c.getString("product_id"));
            String model = req.param("model", c.getString("model"));
            int num = req.intParam("num", 0);
            String refused = checkItem(p, num, model, num);
            if (refused != null) {
                return Response.fail(refused);
            }
            c.put("num", num);
            c.put("model", model);
            return Response.ok("ok", null);
        });

        BackendServer.route("ShoppingCart/del", req -> {
            JSONObject c = cartLine(req);
            if (c == null) {
                return Response.fail("购物车中没有该商品");
            }
            State.get().table("cart").remove(c);
            return Response.ok("ok", null);
        });

        // The member's delivery addresses: data[{id, name, phone, address, postcode, is_default}].
        BackendServer.memberRoute("Address/index", (req, m) -> {
            JSONArray list = new JSONArray();
            for (JSONObject a : addresses(m)) {
                JSONObject d = new JSONObject(true);
                for (String k : new String[]{"id", "name", "phone", "address", "postcode"}) {
                    d.put(k, a.getString(k));
                }
                d.put("is_default", a.getIntValue("is_default"));
                list.add(d);
            }
            return Response.ok("ok", list);
        });

        // {cart: [{id (product), num, model}]} → WebData: data{price_count, address_id ("0": none)}, html = the order by store.
        BackendServer.memberRoute("Order/confirm", (req, m) -> {
            Map<String, List<JSONObject>> byStore = new LinkedHashMap<>();
            String refused = items(req.param("cart"), byStore);
            if (refused != null) {
                return Response.fail(refused);
            }
            JSONObject addr = null;
            for (JSONObject a : addresses(m)) {
                if (addr == null || a.getIntValue("is_default") == 1 && addr.getIntValue("is_default") != 1) {
                    addr = a;
                }
            }
            StringBuilder sb = new StringBuilder("<div class=\"address\" onclick=\"Context.selectAddress()\">收货地址: ")
                    .append(addr == null ? "请选择收货地址" : Response.esc(addressText(addr))).append(" &gt;</div>");
            BigDecimal total = BigDecimal.ZERO;
            for (Map.Entry<String, List<JSONObject>> e : byStore.entrySet()) {
                JSONObject s = State.get().row("stores", e.getKey());
                sb.append("<div class=\"store\"><h2>").append(Response.esc(s == null ? "" : s.getString("name"))).append("</h2>");
                for (JSONObject it : e.getValue()) {
                    sb.append(itemHtml(it));
                }
                sb.append("<p onclick=\"Context.writeMsg('").append(Response.esc(e.getKey()))
                        .append("')\">留言: <span id=\"msg_").append(Response.esc(e.getKey())).append("\"></span></p></div>");
                total = total.add(amount(e.getValue()));
            }
            sb.append("<p class=\"price\">合计 ¥").append(total).append("</p>")
                    .append("<script>function setMsg(id,msg){document.getElementById('msg_'+id).innerText=")
                    .append("decodeURIComponent(msg.replace(/\\+/g,' '));}</script>");
            JSONObject data = new JSONObject(true);
            data.put("price_count", total.toString());
            data.put("address_id", addr == null ? "0" : addr.getString("id"));
            return Response.webData("ok", data, "确认订单", sb.toString());
        });

        // {cart, address_id} → one unpaid order per store, stock taken, the lines leave the cart; data = "id,id".
        BackendServer.memberRoute("Order/add", (req, m) -> {
            Map<String, List<JSONObject>> byStore = new LinkedHashMap<>();
            String refused = items(req.param("cart"), byStore);
            if (refused != null) {
                return Response.fail(refused);
            }
            // An order of the platform's fee goods alone has nothing to ship, so it takes no address.
            boolean ships = byStore.values().stream().flatMap(List::stream).anyMatch(it -> !isFee(it));
            JSONObject addr = State.get().row("addresses", req.param("address_id"));
            if (ships && (addr == null || addr.getIntValue("member_id") != m.getIntValue("id"))) {
                return Response.fail("请选择收货地址");
            }
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, List<JSONObject>> e : byStore.entrySet()) {
                JSONObject o = new JSONObject(true);
                o.put("member_id", m.getIntValue("id"));
                o.put("store_id", Integer.parseInt(e.getKey()));
                o.put("amount", amount(e.getValue()).toString());
                o.put("status", 0);
                if (ships) {
                    o.put("address_id", addr.getIntValue("id"));
                    o.put("address", addressText(addr));
                }
                o.put("items", new JSONArray(new ArrayList<Object>(e.getValue())));
                o.put("time", State.now());
                ids.add(State.get().insert("orders", o).getString("id"));
                for (JSONObject it : e.getValue()) {
                    JSONObject p = item(it.getString("product_id"));
                    p.put("stock", p.getIntValue("stock") - it.getIntValue("num"));
                    for (JSONObject c : cart(m)) {
                        if (c.getString("product_id").equals(p.getString("id")) && it.getString("model").equals(c.getString("model"))) {
                            State.get().table("cart").remove(c);
                        }
                    }
                }
            }
            return Response.ok("下单成功", String.join(",", ids));
        });

        // {ids} → data{orders[{id, store_name, amount}]}: the member's unpaid orders among them.
        BackendServer.memberRoute("Order/info", (req, m) -> {
            List<JSONObject> orders = unpaid(req, m);
            if (orders.isEmpty()) {
                return Response.fail("订单不存在或已支付");
            }
            JSONArray list = new JSONArray();
            for (JSONObject o : orders) {
                JSONObject d = new JSONObject(true);
                d.put("id", o.getString("id"));
                d.put("store_name", storeName(o));
                d.put("amount", o.getString("amount"));
                list.add(d);
            }
            JSONObject data = new JSONObject(true);
            data.put("orders", list);
            return Response.ok("ok", data);
        });

        // {ids, pay_password, type: "wallet"}: the wallet pays every unpaid order named, once.
        BackendServer.memberRoute("Order/pay", (req, m) -> {
            if (!"wallet".equals(req.param("type"))) {
                return Response.fail("不支持的支付方式");
            }
            String refused = WalletRoutes.checkPayPwd(m, req.param("pay_password"));
            if (refused != null) {
                return Response.fail(refused);
            }
            List<JSONObject> orders = unpaid(req, m);
            if (orders.isEmpty()) {
                return Response.fail("订单不存在或已支付");
            }
            if (amount(orders).compareTo(WalletRoutes.money(m)) > 0) {
                return Response.fail("余额不足");
            }
            JSONObject store = BrowseRoutes.managedStore(m);
            for (JSONObject o : orders) {
                o.put("status", 1);
                o.put("pay_type", "wallet");
                WalletRoutes.addMoney(m, o.getBigDecimal("amount").negate(), "订单支付 " + o.getString("id"));
                for (Object it : o.getJSONArray("items")) {
                    if (store != null && isFee((JSONObject) it)) {
                        ManageRoutes.accountApply(store).put("lmsj", 1);
                    }
                }
            }
            return Response.ok("支付成功", null);
        });

        // {ids} → data: the Alipay order string of the unpaid orders.
        BackendServer.memberRoute("AlipayHelper/payinfo", (req, m) -> {
            List<JSONObject> orders = unpaid(req, m);
            if (orders.isEmpty()) {
                return Response.fail("订单不存在或已支付");
            }
            // The order string carries only out_trade_no, subject and total_fee, with no partner,
            // seller, service or sign fields, whereas the string Alipay's mobile payment takes
            // must name the merchant and be signed by it, so a real Alipay client would not accept
            // this one.
            return Response.ok("ok", "out_trade_no=\"" + tradeNo(orders) + "\"&subject=\"" + storeName(orders.get(0))
                    + "\"&total_fee=\"" + amount(orders) + "\"");
        });

        // {result, type}: no Alipay notice ever reaches this server, so a payment is never confirmed.
        BackendServer.route("AlipayHelper/verify", req -> {
            String result = req.param("result");
            if (result.isEmpty()) {
                return Response.fail("支付未完成");
            }
            return Response.fail("支付宝未确认该笔支付");
        });

        // {ids} → data: the WeChat pay request (JSON with appid, partnerid, prepayid, noncestr, timestamp, package, sign).
        BackendServer.memberRoute("WxpayHelper/payinfo", (req, m) -> {
            List<JSONObject> orders = unpaid(req, m);
            if (orders.isEmpty()) {
                return Response.fail("订单不存在或已支付");
            }
            JSONObject d = new JSONObject(true);
            d.put("appid", "YOUR_WECHAT_APP_ID");
            d.put("partnerid", "1900000109");
            d.put("prepayid", "wx" + tradeNo(orders).replace(",", "_") + amount(orders).toString().replace(".", ""));
            d.put("noncestr", State.get().randomHex(8));
            d.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            d.put("package", "Sign=WXPay");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder sign = new StringBuilder();
            // The sign is the uppercase MD5 hex of this object's JSON text, with no merchant key
            // in it, while WeChat Pay's app-payment sign is the MD5 of the fields as name=value
            // pairs sorted by name with the merchant API key appended, so the two do not match.
            for (byte b : md5.digest(d.toJSONString().getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02X", b));
            }
            d.put("sign", sign.toString());
            return Response.ok("ok", d.toJSONString());
        });

        // {id} → WebData: the buyer's order page; its buttons call Context.pay/cancel/refundApply/receive.
        BackendServer.route("Trade/detail", req -> {
            JSONObject o = ownOrder(req);
            if (o == null) {
                return Response.fail("订单不存在");
            }
            int status = o.getIntValue("status");
            StringBuilder sb = new StringBuilder("<p>订单号: ").append(o.getString("id")).append("</p><p>")
                    .append(Response.esc(storeName(o))).append("</p><p class=\"status\">").append(statusName(status)).append("</p>");
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                sb.append(itemHtml(items.getJSONObject(i)));
            }
            sb.append("<p class=\"price\">合计 ¥").append(Response.esc(o.getString("amount"))).append("</p>");
            if (o.getString("address") != null) {
                sb.append("<p>收货地址: ").append(Response.esc(o.getString("address"))).append("</p>");
            }
            if (o.getString("refund_reason") != null) {
                sb.append("<p>退款原因: ").append(Response.esc(o.getString("refund_reason"))).append("</p>");
            }
            if (status == 0) {
                sb.append(button("付款", "pay")).append(button("取消订单", "cancel"));
            }
            if (status == 2) {
                sb.append(button("确认收货", "receive"));
            }
            if (status == 1 || status == 2) {
                sb.append(button("申请退款", "refundApply"));
            }
            sb.append(button("运费", "yf"));
            return Response.webData("ok", new JSONObject(true), "订单详情", sb.toString());
        });

        // {id}: an unpaid order is cancelled and its stock returns.
        BackendServer.route("Order/cancel", req -> {
            JSONObject o = ownOrder(req);
            if (o == null || o.getIntValue("status") != 0) {
                return Response.fail("该订单不能取消");
            }
            o.put("status", -1);
            restock(o);
            return Response.ok("订单已取消", null);
        });

        // {id, reason}: a paid or shipped order asks for its money back.
        BackendServer.route("Order/refundapply", req -> {
            JSONObject o = ownOrder(req);
            if (o == null || o.getIntValue("status") != 1 && o.getIntValue("status") != 2) {
                return Response.fail("该订单不能申请退款");
            }
            if (req.param("reason").trim().isEmpty()) {
                return Response.fail("请填写退款原因");
            }
            o.put("status", -2);
            o.put("refund_reason", req.param("reason").trim());
            return Response.ok("退款申请已提交", null);
        });

        // {id, pay_password}: a shipped order is received.
        BackendServer.route("Order/receive", req -> {
            JSONObject o = ownOrder(req);
            if (o == null || o.getIntValue("status") != 2) {
                return Response.fail("该订单不能确认收货");
            }
            String refused = WalletRoutes.checkPayPwd(req.member(), req.param("pay_password"));
            if (refused != null) {
                return Response.fail(refused);
            }
            o.put("status", 3);
            return Response.ok("已确认收货", null);
        });
    }

    /** The product, else the goods item, with this id: what Product/buy, the cart and orders sell. */
    private static JSONObject item(Object id) {
        JSONObject p = State.get().row("products", id);
        return p != null ? p : State.get().row("goods", id);
    }

    /** Whether the order line is one of the platform's opening fees (an "lmsj_fee" goods item). */
    private static boolean isFee(JSONObject line) {
        JSONObject g = item(line.get("product_id"));
        return g != null && g.getIntValue("lmsj_fee") == 1;
    }

    /** Returns the units of an order's items to their products' stock. */
    static void restock(JSONObject order) {
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject p = item(items.getJSONObject(i).getString("product_id"));
            if (p != null) {
                p.put("stock", p.getIntValue("stock") + items.getJSONObject(i).getIntValue("num"));
            }
        }
    }

    private static List<JSONObject> cart(JSONObject m) {
        return BrowseRoutes.filter("cart", c -> c.getIntValue("member_id") == m.getIntValue("id"));
    }

    private static JSONObject cartLine(Request req) {
        JSONObject m = req.member();
        JSONObject c = State.get().row("cart", req.param("id"));
        return m == null || c == null || c.getIntValue("member_id") != m.getIntValue("id") ? null : c;
    }

    private static List<JSONObject> addresses(JSONObject m) {
        return BrowseRoutes.filter("addresses", a -> a.getIntValue("member_id") == m.getIntValue("id"));
    }

    private static String addressText(JSONObject a) {
        return a.getString("name") + " " + a.getString("phone") + " " + a.getString("address");
    }

    private static List<String> models(JSONObject p) {
        JSONArray models = p.getJSONArray("models");
        return models == null ? new ArrayList<>() : models.toJavaList(String.class);
    }

    /** Null when num of the product in that model may be ordered with total units in all, else the reason. */
    private static String checkItem(JSONObject p, int num, String model, int total) {
        if (p == null) {
            return "产品不存在";
        }
        if (num < 1) {
            return "数量错误";
        }
        if (!models(p).isEmpty() && !models(p).contains(model)) {
            return "请选择规格";
        }
        return total > p.getIntValue("stock") ? "库存不足" : null;
    }

    /** Parses the cart [{id, num, model}] into order items by store id; null when all can be ordered, else the reason. */
    private static String items(String cart, Map<String, List<JSONObject>> byStore) {
        JSONArray arr;
        try {
            arr = JSON.parseArray(cart);
        } catch (RuntimeException e) {
            arr = null;
        }
        if (arr == null || arr.isEmpty()) {
            return "请选择商品";
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject c = arr.getJSONObject(i);
            JSONObject p = item(c.getString("id"));
            String model = c.getString("model") == null ? "" : c.getString("model");
            String refused = checkItem(p, c.getIntValue("num"), model, c.getIntValue("num"));
            if (refused != null) {
                return p == null ? refused : p.getString("name") + ": " + refused;
            }
            JSONObject it = new JSONObject(true);
            it.put("product_id", p.getIntValue("id"));
            it.put("name", p.getString("name"));
            it.put("price", p.getString("price"));
            it.put("num", c.getIntValue("num"));
            it.put("model", model);
            byStore.computeIfAbsent(p.getString("store_id"), k -> new ArrayList<>()).add(it);
        }
        return null;
    }

    private static BigDecimal amount(List<JSONObject> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject r : rows) {
            total = total.add(r.containsKey("num") ? r.getBigDecimal("price").multiply(BigDecimal.valueOf(r.getIntValue("num")))
                    : r.getBigDecimal("amount"));
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    private static String itemHtml(JSONObject it) {
        return "<p class=\"goods\">" + Response.esc(it.getString("name")) + " " + Response.esc(it.getString("model"))
                + " ×" + it.getIntValue("num") + " <span class=\"price\">¥" + Response.esc(it.getString("price")) + "</span></p>";
    }

    private static String button(String text, String call) {
        return "<button onclick=\"Context." + call + "()\">" + text + "</button> ";
    }

    /** The member's unpaid orders among "ids" (comma-separated). */
    private static List<JSONObject> unpaid(Request req, JSONObject m) {
        List<String> ids = Arrays.asList(req.param("ids").split(","));
        return BrowseRoutes.filter("orders", o -> ids.contains(o.getString("id"))
                && o.getIntValue("member_id") == m.getIntValue("id") && o.getIntValue("status") == 0);
    }

    private static JSONObject ownOrder(Request req) {
        JSONObject m = req.member();
        JSONObject o = State.get().row("orders", req.param("id"));
        return m == null || o == null || o.getIntValue("member_id") != m.getIntValue("id") ? null : o;
    }

    private static String tradeNo(List<JSONObject> orders) {
        List<String> ids = new ArrayList<>();
        for (JSONObject o : orders) {
            ids.add(o.getString("id"));
        }
        return String.join(",", ids);
    }

    static String storeName(JSONObject o) {
        JSONObject s = State.get().row("stores", o.getString("store_id"));
        return s == null ? State.get().config().getString("name") : s.getString("name");
    }

    static String statusName(int status) {
        switch (status) {
            case 0: return "待付款";
            case 1: return "待发货";
            case 2: return "待收货";
            case 3: return "已完成";
            case -1: return "已取消";
            case -2: return "退款申请中";
            case -3: return "已退款";
            default: return "未知";
        }
    }
}
