// Stand-in for the app's backend (test side): The wallet (E).
package backend;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The member's wallet: "money" (the 魔术币 balance: recharge, withdraw, transfer), "vc" (reward
 * points, exchanged 1:1 into money), "pay_password" (plain, absent = not set), agreed.pay (set by
 * Agreement/agree). Tables: bank_cards {member_id, card_num, subbranch, bank_name, ...},
 * recharge_orders, withdraws, transfers, money_logs / vc_logs (shown by Money/detail and Vc/log).
 */
final class WalletRoutes {
    private WalletRoutes() {
    }

    static void register() {
        // → data{amount, vc, have_pay_pwd, agr_pay}.
        BackendServer.memberRoute("Wallet/index", (req, m) -> {
            JSONObject d = new JSONObject(true);
            d.put("amount", AccountRoutes.money(m));
            d.put("vc", m.getIntValue("vc"));
            d.put("have_pay_pwd", hasPayPwd(m) ? 1 : 0);
            JSONObject agreed = m.getJSONObject("agreed");
            d.put("agr_pay", agreed == null ? 0 : agreed.getIntValue("pay"));
            return Response.ok("ok", d);
        });

        // {password (old; ignored while none is set), new_password, re_new_password}.
        BackendServer.memberRoute("Wallet/password", (req, m) -> {
            String pwd = req.param("new_password");
            if (pwd.isEmpty()) {
                return Response.fail("请输入新的支付密码");
            }
            if (!pwd.equals(req.param("re_new_password"))) {
                return Response.fail("新密码不一致");
            }
            if (hasPayPwd(m) && !m.getString("pay_password").equals(req.param("password"))) {
                return Response.fail("原支付密码错误");
            }
            m.put("pay_password", pwd);
            return Response.ok("支付密码已保存", null);
        });

        // {type: weixin|alipay, amount} → data: the channel's pay request for a new unpaid order.
        BackendServer.memberRoute("Wallet/rechargeorder", (req, m) -> {
            BigDecimal amount = amount(req.param("amount"));
            if (amount == null) {
                return Response.fail("请输入正确的充值金额");
            }
            String type = req.param("type");
            if (!type.equals("weixin") && !type.equals("alipay")) {
                return Response.fail("不支持的支付方式");
            }
            JSONObject order = new JSONObject(true);
            order.put("member_id", m.getIntValue("id"));
            order.put("type", type);
            order.put("amount", amount);
            order.put("status", 0);
            State.get().insert("recharge_orders", order);
            String no = "R" + order.getIntValue("id");
            order.put("no", no);
            if (type.equals("alipay")) {
                // The order string carries only the trade number, subject and fee and no
                // signature, whereas Alipay's app payment needs a signed order string.
                return Response.ok("ok", "out_trade_no=\"" + no + "\"&subject=\"充值魔术币\"&total_fee=\"" + amount + "\"");
            }
            JSONObject wx = new JSONObject(true);
            wx.put("appid", "YOUR_WECHAT_APP_ID");
            wx.put("partnerid", "1000000001");
            wx.put("prepayid", "wx" + no);
            wx.put("noncestr", State.get().randomHex(8));
            wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.put("package", "Sign=WXPay");
            // The app id, partner id, prepay id and sign are made up here: the sign is random hex
            // and the prepay id is built from the local order number. WeChat Pay's app-pay request
            // instead carries a prepay id issued by WeChat and a sign computed over these fields.
            wx.put("sign", State.get().randomHex(16));
            return Response.ok("ok", wx);
        });

        // Transfer of money to another member: {to, amount, message, pay_password}.
        BackendServer.memberRoute("Wallet/dotransfer", (req, m) -> {
            String refused = checkPayPwd(m, req.param("pay_password"));
            if (refused != null) {
                return Response.fail(refused);
            }
            JSONObject to = State.get().memberById(req.param("to"));
            if (to == null || to.getIntValue("id") == m.getIntValue("id")) {
                return Response.fail("收款人不存在");
            }
            BigDecimal amount = amount(req.param("amount"));
            if (amount == null) {
                return Response.fail("请输入正确的金额");
            }
            if (amount.compareTo(money(m)) > 0) {
                return Response.fail("余额不足");
            }
            addMoney(m, amount.negate(), "转账给 " + to.getString("nickname"));
            addMoney(to, amount, "收到 " + m.getString("nickname") + " 的转账");
            JSONObject t = new JSONObject(true);
            t.put("from", m.getIntValue("id"));
            t.put("to", to.getIntValue("id"));
            t.put("amount", amount);
            t.put("message", req.param("message"));
            State.get().insert("transfers", t);
            return Response.ok("转账成功", null);
        });

        // Read unwrapped: money.
        BackendServer.memberRoute("Withdraw/index", (req, m) -> {
            JSONObject o = Response.envelope(1, "ok");
            o.put("money", AccountRoutes.money(m));
            return Response.json(o);
        });

        // {money, bank_card, bank_name, account_name, pay_password}: the amount leaves the balance at once.
        BackendServer.memberRoute("Withdraw/withdraw", (req, m) -> {
            String refused = checkPayPwd(m, req.param("pay_password"));
            if (refused != null) {
                return Response.fail(refused);
            }
            BigDecimal amount = amount(req.param("money"));
            if (amount == null) {
                return Response.fail("请输入正确的提现金额");
            }
            if (req.param("bank_card").isEmpty() || req.param("bank_name").isEmpty() || req.param("account_name").isEmpty()) {
                return Response.fail("请填写完整的银行卡信息");
            }
            if (amount.compareTo(money(m)) > 0) {
                return Response.fail("余额不足");
            }
            addMoney(m, amount.negate(), "提现到 " + req.param("bank_name"));
            JSONObject w = new JSONObject(true);
            w.put("member_id", m.getIntValue("id"));
            w.put("money", amount);
            w.put("bank_card", req.param("bank_card"));
            w.put("bank_name", req.param("bank_name"));
            w.put("account_name", req.param("account_name"));
            w.put("status", 0);
            State.get().insert("withdraws", w);
            return Response.ok("提现申请已提交", null);
        });

        // {card_num, subbranch, id ("0" = new), pay_pwd}.
        BackendServer.memberRoute("BankCard/save", (req, m) -> {
            String refused = checkPayPwd(m, req.param("pay_pwd"));
            if (refused != null) {
                return Response.fail(refused);
            }
            String num = req.param("card_num").replace(" ", "");
            if (!num.matches("\\d{12,19}")) {
                return Response.fail("银行卡号不正确");
            }
            JSONObject card = "0".equals(req.param("id", "0")) ? new JSONObject(true) : card(m, req.param("id"));
            if (card == null) {
                return Response.fail("银行卡不存在");
            }
            card.put("member_id", m.getIntValue("id"));
            card.put("card_num", num);
            card.put("subbranch", req.param("subbranch"));
            card.put("bank_name", req.param("subbranch", "银行卡"));
            card.put("card_type", "储蓄卡");
            card.put("bank_logo", "");
            card.put("bank_bg", "none");
            if (!card.containsKey("id")) {
                State.get().insert("bank_cards", card);
            }
            return Response.ok("银行卡已保存", null);
        });

        // {id} → data{id, bank_name, card_type, bank_logo, bank_bg, card_num (masked), subbranch}.
        BackendServer.memberRoute("BankCard/detail", (req, m) -> {
            JSONObject card = card(m, req.param("id"));
            if (card == null) {
                return Response.fail("银行卡不存在");
            }
            JSONObject d = new JSONObject(true);
            d.putAll(card);
            String num = card.getString("card_num");
            d.put("card_num", "**** **** **** " + num.substring(num.length() - 4));
            return Response.ok("ok", d);
        });

        BackendServer.memberRoute("BankCard/del", (req, m) -> {
            JSONObject card = card(m, req.param("id"));
            if (card == null) {
                return Response.fail("银行卡不存在");
            }
            State.get().table("bank_cards").remove(card);
            return Response.ok("已取消绑定", null);
        });

        // → data{amount}: the reward points.
        BackendServer.memberRoute("Vc/index", (req, m) -> {
            JSONObject d = new JSONObject(true);
            d.put("amount", m.getIntValue("vc"));
            return Response.ok("ok", d);
        });

        // {amount: whole points} → the points become money, one for one.
        BackendServer.memberRoute("Vc/transfer", (req, m) -> {
            int amount = req.intParam("amount", 0);
            if (amount <= 0) {
                return Response.fail("请输入要兑换的积分");
            }
            if (amount > m.getIntValue("vc")) {
                return Response.fail("积分不足");
            }
            m.put("vc", m.getIntValue("vc") - amount);
            log(m, "vc_logs", new BigDecimal(-amount), "兑换魔术币");
            addMoney(m, new BigDecimal(amount), "积分兑换");
            return Response.ok("兑换成功", null);
        });

        BackendServer.route("Money/detail", req -> logPage(req, "money_logs", "交易记录"));
        BackendServer.route("Vc/log", req -> logPage(req, "vc_logs", "奖励明细"));
    }

    static boolean hasPayPwd(JSONObject m) {
        String p = m.getString("pay_password");
        return p != null && !p.isEmpty();
    }

    /** Null when the pay password is right, else the reason. */
    static String checkPayPwd(JSONObject m, String given) {
        if (!hasPayPwd(m)) {
            return "请先设置支付密码";
        }
        return m.getString("pay_password").equals(given) ? null : "支付密码错误";
    }

    /** A positive amount with at most two decimals, or null. */
    private static BigDecimal amount(String s) {
        try {
            BigDecimal b = new BigDecimal(s.trim());
            return b.signum() > 0 && b.scale() <= 2 ? b.setScale(2, RoundingMode.UNNECESSARY) : null;
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    /** The balance of a member's wallet or a store, zero when none is kept. */
    static BigDecimal money(JSONObject m) {
        BigDecimal b = m.getBigDecimal("money");
        return b == null ? BigDecimal.ZERO : b;
    }

    /** Adds delta to the wallet balance and logs it in money_logs. */
    static void addMoney(JSONObject m, BigDecimal delta, String info) {
        m.put("money", money(m).add(delta).setScale(2, RoundingMode.HALF_UP));
        log(m, "money_logs", delta, info);
    }

    /** Appends a {member_id, amount, info, time} row to the log table. */
    private static void log(JSONObject m, String table, BigDecimal delta, String info) {
        JSONObject row = new JSONObject(true);
        row.put("member_id", m.getIntValue("id"));
        row.put("amount", delta);
        row.put("info", info);
        row.put("time", State.now());
        State.get().insert(table, row);
    }

    private static JSONObject card(JSONObject m, String id) {
        JSONObject card = State.get().row("bank_cards", id);
        return card != null && card.getIntValue("member_id") == m.getIntValue("id") ? card : null;
    }

    private static Response logPage(Request req, String table, String title) {
        JSONObject m = req.member();
        if (m == null) {
            return Response.page(title, "<p>请先登录</p>");
        }
        StringBuilder sb = new StringBuilder();
        for (JSONObject row : State.get().rows(table)) {
            if (row.getIntValue("member_id") == m.getIntValue("id")) {
                BigDecimal a = row.getBigDecimal("amount");
                sb.insert(0, "<p class=\"log\">" + Response.esc(row.getString("time")) + " " + Response.esc(row.getString("info"))
                        + " <span class=\"price\">" + (a.signum() > 0 ? "+" : "") + Response.esc(a) + "</span></p>");
            }
        }
        return Response.page(title, sb.length() == 0 ? "<p>暂无记录</p>" : sb.toString());
    }
}
