// Stand-in for the app's backend (test side): the account area (SMS codes, sign-in, registration, member centre, settings).
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Routes of LoginFragment, RegisterActivity, BindPhoneActivity, MemberFragment, PrivacySettingActivity,
 * ChangePwdActivity, RealNameAuthActivity, PasswordVerifyDialog, UpdateManager and ProductActivity (Member/info).
 * Members are rows of "members": id, phone, password (as the app sends it: plain), token, nickname,
 * avatar, number, icons, money, rec_id, manager, wx_openid, wx_unionid, settings{...}, auth{...}.
 */
public class AccountRoutes {

    private static final List<String> SETTINGS = Arrays.asList("verify_add", "stranger_msg", "show_in_nearby");

    public static void register() {
        // {phone, type: login|reg|...} → status, info, is_new (always present: 1 when no member has the phone).
        BackendServer.route("Public/sendsms", req -> {
            String phone = req.param("phone");
            JSONObject o;
            if (!phone.matches("1\\d{10}")) {
                o = Response.envelope(0, "手机号码格式不正确");
                o.put("is_new", 0);
                return Response.json(o);
            }
            JSONObject m = State.get().memberByPhone(phone);
            if ("reg".equals(req.param("type")) && m != null) {
                o = Response.envelope(0, "该手机号码已注册");
                o.put("is_new", 0);
                return Response.json(o);
            }
            State.get().newSmsCode(phone, req.param("type"));
            o = Response.envelope(1, "验证码已发送");
            o.put("is_new", m == null ? 1 : 0);
            return Response.json(o);
        });

        // {phone, sms_code, rec} → member data; an unknown phone becomes a new member referred by rec.
        BackendServer.route("Auth/login", req -> {
            String phone = req.param("phone");
            String code = req.param("sms_code");
            if (!code.equals(State.get().smsCode(phone))) {
                return Response.fail("验证码错误");
            }
            JSONObject m = State.get().memberByPhone(phone);
            if (m == null) {
                JSONObject referrer = memberByPhoneOrNumber(req.param("rec"));
                if (!req.param("rec").isEmpty() && referrer == null) {
                    return Response.fail("推荐人不存在");
                }
                m = newMember(phone, "", referrer);
            }
            State.get().useSmsCode(phone, code);
            req.login(m);
            return Response.ok("登录成功", memberData(m));
        });

        // {phone, sms, password (plain), rec} → member data of the new member, signed in.
        BackendServer.route("Public/register", req -> {
            String phone = req.param("phone");
            String code = req.param("sms");
            String password = req.param("password");
            if (!phone.matches("1\\d{10}")) {
                return Response.fail("手机号码格式不正确");
            }
            if (State.get().memberByPhone(phone) != null) {
                return Response.fail("该手机号码已注册");
            }
            if (password.length() < 6) {
                return Response.fail("密码不能少于6位");
            }
            if (!code.equals(State.get().smsCode(phone))) {
                return Response.fail("验证码错误");
            }
            JSONObject referrer = memberByPhoneOrNumber(req.param("rec"));
            if (!req.param("rec").isEmpty() && referrer == null) {
                return Response.fail("推荐人不存在");
            }
            State.get().useSmsCode(phone, code);
            JSONObject m = newMember(phone, password, referrer);
            req.login(m);
            return Response.ok("注册成功", memberData(m));
        });

        // {type: weixin, data: WeChat profile JSON} → member data when the WeChat account is bound,
        // otherwise info "not_bind_full" with data = the profile summary for phone binding.
        BackendServer.route("Public/checkuser", req -> {
            JSONObject wx = wxProfile(req);
            if (wx == null) {
                return Response.fail("微信信息无效");
            }
            JSONObject m = null;
            if (wx.getString("unionid") != null) {
                m = State.get().find("members", "wx_unionid", wx.getString("unionid"));
            }
            if (m == null && wx.getString("openid") != null) {
                m = State.get().find("members", "wx_openid", wx.getString("openid"));
            }
            if (m == null) {
                JSONObject o = Response.envelope(0, "not_bind_full");
                JSONObject d = new JSONObject(true);
                d.put("openid", wx.getString("openid"));
                d.put("unionid", wx.getString("unionid"));
                d.put("nickname", wx.getString("nickname"));
                d.put("avatar", wx.getString("headimgurl"));
                o.put("data", d);
                return Response.json(o);
            }
            req.login(m);
            return Response.ok("登录成功", memberData(m));
        });

        // {type: weixin, data: WeChat profile JSON, phone, sms_code} → member data: the phone's member
        // (created when new) gets the WeChat account and is signed in.
        BackendServer.route("Public/bindphone", req -> {
            String phone = req.param("phone");
            String code = req.param("sms_code");
            JSONObject wx = "weixin".equals(req.param("type")) ? wxProfile(req) : null;
            if (wx == null) {
                return Response.fail("微信信息无效");
            }
            if (!code.equals(State.get().smsCode(phone))) {
                return Response.fail("验证码错误");
            }
            JSONObject m = State.get().memberByPhone(phone);
            if (m != null && m.getString("wx_openid") != null && !m.getString("wx_openid").equals(wx.getString("openid"))) {
                return Response.fail("该手机号码已绑定其他微信");
            }
            if (m == null) {
                m = newMember(phone, "", null);
                if (wx.getString("nickname") != null) {
                    m.put("nickname", wx.getString("nickname"));
                }
            }
            m.put("wx_openid", wx.getString("openid"));
            m.put("wx_unionid", wx.getString("unionid"));
            State.get().useSmsCode(phone, code);
            req.login(m);
            return Response.ok("绑定成功", memberData(m));
        });

        // {password (the current one), new_password, re_new_password} → status.
        BackendServer.memberRoute("Member/changepwd", (req, m) -> {
            String password = req.param("new_password");
            if (!req.param("password").equals(m.getString("password"))) {
                return Response.fail("原密码错误");
            }
            if (password.length() < 6) {
                return Response.fail("新密码不能少于6位");
            }
            if (!password.equals(req.param("re_new_password"))) {
                return Response.fail("两次输入的新密码不一致");
            }
            m.put("password", password);
            return Response.ok("修改成功", null);
        });

        // → data{version_code, version_name, info, url}: the newest app release of the "app" settings.
        BackendServer.route("App/version", req -> {
            JSONObject app = State.get().config();
            JSONObject d = new JSONObject(true);
            d.put("version_code", app.getIntValue("release_code"));
            d.put("version_name", app.getString("release_name"));
            d.put("info", app.getString("release_info"));
            d.put("url", req.absolute("/index.php/Api/App/download/name/" + app.getString("release_file")));
            return Response.ok("ok", d);
        });

        // {name} → the installer file of the newest release (a stand-in body naming the version).
        BackendServer.route("App/download", req -> {
            JSONObject app = State.get().config();
            if (!req.param("name").equals(app.getString("release_file"))) {
                return new Response(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return new Response(200, "application/vnd.android.package-archive",
                    ("installer " + app.getString("release_name")).getBytes(StandardCharsets.UTF_8));
        });

        // Member centre, read unwrapped: icons, number, avatar, nickname, money, rec_count, store_auth, manager.
        BackendServer.memberRoute("Member/index", (req, m) -> {
            JSONObject o = Response.envelope(1, "ok");
            o.put("icons", m.getString("icons") == null ? "" : m.getString("icons"));
            o.put("number", m.getString("number"));
            o.put("avatar", m.getString("avatar"));
            o.put("nickname", m.getString("nickname"));
            o.put("money", money(m));
            o.put("rec_count", State.get().rows("members").stream()
                    .filter(x -> m.getString("id").equals(x.getString("rec_id"))).count());
            o.put("store_auth", storeAuth(m));
            o.put("manager", m.getIntValue("manager"));
            return Response.json(o);
        });

        // → data{id, phone, nickname, avatar, number, is_store (boolean)}.
        BackendServer.memberRoute("Member/info", (req, m) -> {
            JSONObject d = new JSONObject(true);
            d.put("id", m.getIntValue("id"));
            d.put("phone", m.getString("phone"));
            d.put("nickname", m.getString("nickname"));
            d.put("avatar", m.getString("avatar"));
            d.put("number", m.getString("number"));
            d.put("is_store", storeAuth(m) == 1);
            return Response.ok("ok", d);
        });

        // GET → data{status, info, <field>, _<field> (display text)}; POST {<field>: value} saves a field.
        // Status 0: editable; sending id_card puts the record under review (status 1, read-only).
        BackendServer.memberRoute("Member/auth", (req, m) -> {
            JSONObject auth = m.getJSONObject("auth");
            if (auth == null) {
                auth = new JSONObject(true);
                auth.put("status", 0);
                auth.put("info", "请填写实名信息并上传身份证照片");
                m.put("auth", auth);
            }
            if (req.isPost()) {
                if (auth.getIntValue("status") >= 1) {
                    return Response.fail("实名信息审核中, 不能修改");
                }
                if (req.params.isEmpty()) {
                    return Response.fail("没有要保存的内容");
                }
                for (Map.Entry<String, String> e : req.params.entrySet()) {
                    String k = e.getKey();
                    if (!k.equals("status") && !k.equals("info") && !k.startsWith("_")) {
                        auth.put(k, e.getValue());
                    }
                }
                if (!req.param("id_card").isEmpty()) {
                    auth.put("_id_card", "审核中");
                    auth.put("status", 1);
                    auth.put("info", "实名信息审核中");
                }
                return Response.ok("保存成功", null);
            }
            return Response.ok("ok", auth);
        });

        // {password} → plain text "success" exactly when it is the member's password.
        BackendServer.route("Member/verifypwd", req -> {
            JSONObject m = req.member();
            String password = req.param("password");
            boolean ok = m != null && !password.isEmpty() && password.equals(m.getString("password"));
            return Response.text(ok ? "success" : "fail");
        });

        // → data{verify_add, stranger_msg, show_in_nearby} (1 on, 0 off).
        BackendServer.memberRoute("MemberSetting/index", (req, m) -> {
            return Response.ok("ok", settings(m));
        });

        // {field, value} → the whole settings object after the change.
        BackendServer.memberRoute("MemberSetting/save", (req, m) -> {
            String field = req.param("field");
            String value = req.param("value");
            if (!SETTINGS.contains(field)) {
                return Response.fail("设置项不存在");
            }
            if (!value.equals("0") && !value.equals("1")) {
                return Response.fail("设置值无效");
            }
            JSONObject s = settings(m);
            s.put(field, Integer.parseInt(value));
            return Response.ok("保存成功", s);
        });
    }

    /** The member JSON that model/User.parse reads (and that the app caches as "member", token included). */
    public static JSONObject memberData(JSONObject m) {
        JSONObject d = new JSONObject(true);
        d.put("id", m.getIntValue("id"));
        d.put("phone", m.getString("phone"));
        d.put("nickname", m.getString("nickname"));
        d.put("avatar", m.getString("avatar"));
        d.put("store_auth", storeAuth(m));
        d.put("token", m.getString("token"));
        return d;
    }

    /** 1 when the member manages a store (a store row with manager_id = the member's id). */
    public static int storeAuth(JSONObject m) {
        return BrowseRoutes.managedStore(m) != null ? 1 : 0;
    }

    /** The wallet balance as text with two decimals. */
    public static String money(JSONObject m) {
        return String.format("%.2f", WalletRoutes.money(m));
    }

    private static JSONObject settings(JSONObject m) {
        JSONObject s = m.getJSONObject("settings");
        if (s == null) {
            s = new JSONObject(true);
            for (String k : SETTINGS) {
                s.put(k, 1);
            }
            m.put("settings", s);
        }
        return s;
    }

    /** The WeChat profile posted as "data"; null when it is no JSON or has neither openid nor unionid. */
    private static JSONObject wxProfile(Request req) {
        JSONObject wx;
        try {
            wx = JSON.parseObject(req.param("data"));
        } catch (Exception e) {
            wx = null;
        }
        if (wx == null || (wx.getString("openid") == null && wx.getString("unionid") == null)) {
            return null;
        }
        return wx;
    }

    /** The member named by phone or member number; null when key is empty or unknown. */
    static JSONObject memberByPhoneOrNumber(String key) {
        if (key.isEmpty()) {
            return null;
        }
        JSONObject r = State.get().memberByPhone(key);
        return r != null ? r : State.get().find("members", "number", key);
    }

    private static JSONObject newMember(String phone, String password, JSONObject referrer) {
        State st = State.get();
        int id = st.nextId("members");
        JSONObject m = new JSONObject(true);
        m.put("id", id);
        m.put("phone", phone);
        m.put("password", password);
        m.put("token", st.randomHex(16));
        m.put("nickname", "用户" + phone.substring(phone.length() - 4));
        m.put("avatar", "/Uploads/avatar/default.png");
        m.put("number", String.valueOf(100000 + id));
        m.put("icons", "");
        m.put("money", BigDecimal.ZERO);
        m.put("rec_id", referrer == null ? 0 : referrer.getIntValue("id"));
        m.put("manager", 0);
        return st.insert("members", m);
    }
}
