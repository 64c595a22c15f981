// Stand-in for the app's backend (test side): the chat area (chat list, contacts, contact groups, chat groups, friend requests, uploads) and its chat socket.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Chat uids: a plain number is a member, "g_N" a chat group, "s_N" a service account. Contacts are
 * rows of "contacts" owned by member_id and pointing at contact_id, sorted into the owner's
 * "contact_groups". A contact's remark, when set, is the name the owner sees.
 */
public class ChatRoutes {

    public static void register() {
        ChatServer.startOnce();

        // {uids: "u1,g_1,s_1"} → data[]{id, nickname, avatar, group_id, extra?} for the uids the server knows.
        BackendServer.memberRoute("Im/chatlist", (req, me) -> {
            JSONArray data = new JSONArray();
            for (String uid : req.param("uids").split(",")) {
                uid = uid.trim();
                JSONObject d = new JSONObject(true);
                if (uid.startsWith("g_")) {
                    JSONObject g = State.get().row("chat_groups", uid.substring(2));
                    if (g == null) {
                        continue;
                    }
                    d.put("id", uid);
                    d.put("nickname", g.getString("name"));
                    d.put("avatar", g.getString("cover"));
                    d.put("group_id", g.getString("id"));
                } else if (uid.startsWith("s_")) {
                    JSONObject s = State.get().row("service_accounts", uid.substring(2));
                    if (s == null) {
                        continue;
                    }
                    d.put("id", uid);
                    d.put("nickname", s.getString("name"));
                    d.put("avatar", s.getString("avatar"));
                    d.put("group_id", "0");
                    if (s.containsKey("extra")) {
                        d.put("extra", s.getJSONObject("extra").toJSONString());
                    }
                } else {
                    JSONObject m = State.get().memberById(uid);
                    if (m == null) {
                        continue;
                    }
                    d.put("id", m.getString("id"));
                    d.put("nickname", shownName(me, m));
                    d.put("avatar", m.getString("avatar"));
                    d.put("group_id", "0");
                }
                data.add(d);
            }
            return Response.ok("ok", data);
        });

        // {uid, type: member} → data{nickname, avatar, attention, group_id?, group_name?};
        // {id, type: service} → data{avatar, name, owner_name, store_id, description}.
        BackendServer.memberRoute("Im/chatinfo", (req, me) -> {
            JSONObject d = new JSONObject(true);
            if ("service".equals(req.param("type"))) {
                JSONObject s = State.get().row("service_accounts", req.param("id"));
                if (s == null) {
                    return Response.fail("服务号不存在");
                }
                for (String k : new String[]{"avatar", "name", "owner_name", "store_id", "description"}) {
                    d.put(k, s.getString(k));
                }
                return Response.ok("ok", d);
            }
            JSONObject m = State.get().memberById(req.param("uid"));
            if (m == null) {
                return Response.fail("会员不存在");
            }
            d.put("nickname", shownName(me, m));
            d.put("avatar", m.getString("avatar"));
            d.put("attention", 1);
            JSONObject c = contact(me, m.getString("id"));
            if (c != null) {
                JSONObject g = State.get().row("contact_groups", c.getString("group_id"));
                d.put("group_id", c.getString("group_id"));
                d.put("group_name", g == null ? "" : g.getString("name"));
            }
            return Response.ok("ok", d);
        });

        // {uid: g_N} → a bare array [{member_id, nickname}] of the group's members.
        BackendServer.route("Im/nicknames", req -> {
            JSONObject g = req.param("uid").startsWith("g_") ? State.get().row("chat_groups", req.param("uid").substring(2)) : null;
            JSONArray list = new JSONArray();
            if (g != null) {
                for (Object id : g.getJSONArray("members")) {
                    JSONObject m = State.get().memberById(id);
                    JSONObject n = new JSONObject(true);
                    n.put("member_id", m.getString("id"));
                    n.put("nickname", m.getString("nickname"));
                    list.add(n);
                }
            }
            return Response.json(list);
        });

        // {file} (multipart) → the bare path "/Uploads/im/<name>" on success, else {status 0, info}.
        BackendServer.memberRoute("Im/uploadfile", (req, me) -> {
            Request.Upload file = req.files.get("file");
            if (file == null || file.bytes.length == 0) {
                return Response.fail("请选择文件");
            }
            String name = file.fileName;
            String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
            String path = "/Uploads/im/" + State.get().randomHex(8) + ext;
            State.get().putUpload(path, file.bytes);
            return Response.text(path);
        });

        // Im/avatar/mid/<uid> → the member's avatar picture.
        BackendServer.route("Im/avatar", req -> {
            JSONObject m = State.get().memberById(req.param("mid"));
            byte[] bytes = m == null ? null : State.get().upload(m.getString("avatar"));
            return new Response(200, "image/png", bytes != null ? bytes
                    : BackendServer.png(64, 64, req.param("mid").hashCode() & 0xffffff));
        });

        // Contact/index → data{group[]{id, name, count}, contact{<group id>: [contact...]}}.
        BackendServer.memberRoute("Contact/index", (req, me) -> {
            JSONArray groups = new JSONArray();
            JSONObject byGroup = new JSONObject(true);
            for (JSONObject g : State.get().rows("contact_groups")) {
                if (g.getIntValue("member_id") != me.getIntValue("id")) {
                    continue;
                }
                JSONArray list = new JSONArray();
                for (JSONObject c : State.get().rows("contacts")) {
                    if (c.getIntValue("member_id") == me.getIntValue("id") && c.getString("group_id").equals(g.getString("id"))) {
                        list.add(contactJson(me, State.get().memberById(c.get("contact_id"))));
                    }
                }
                JSONObject gj = new JSONObject(true);
                gj.put("id", g.getString("id"));
                gj.put("name", g.getString("name"));
                gj.put("count", list.size());
                groups.add(gj);
                byGroup.put(g.getString("id"), list);
            }
            JSONObject data = new JSONObject(true);
            data.put("group", groups);
            data.put("contact", byGroup);
            return Response.ok("ok", data);
        });

        // Contact/save/id/<id> {group_id} or {remark}: changes the signed-in member's contact.
        BackendServer.memberRoute("Contact/save", (req, me) -> {
            JSONObject c = contact(me, req.param("id"));
            if (c == null) {
                return Response.fail("对方还不是你的好友");
            }
            if (req.params.containsKey("group_id")) {
                JSONObject g = State.get().row("contact_groups", req.param("group_id"));
                if (g == null || g.getIntValue("member_id") != me.getIntValue("id")) {
                    return Response.fail("分组不存在");
                }
                c.put("group_id", g.getIntValue("id"));
            }
            if (req.params.containsKey("remark")) {
                c.put("remark", req.param("remark").trim());
            }
            return Response.ok("保存成功", null);
        });

        // {id}: ends the friendship on both sides.
        BackendServer.memberRoute("Contact/del", (req, me) -> {
            JSONObject c = contact(me, req.param("id"));
            if (c == null) {
                return Response.fail("对方还不是你的好友");
            }
            State.get().table("contacts").remove(c);
            JSONObject other = contact(State.get().memberById(req.param("id")), me.getString("id"));
            if (other != null) {
                State.get().table("contacts").remove(other);
            }
            return Response.ok("删除成功", null);
        });

        // {keyword, type: member}: the member whose phone or number is the keyword → {status, type, data{contact_id...}}.
        BackendServer.route("Contact/search", req -> {
            String keyword = req.param("keyword").trim();
            JSONObject m = AccountRoutes.memberByPhoneOrNumber(keyword);
            if (m == null) {
                return Response.fail("没有结果");
            }
            JSONObject o = Response.envelope(1, "ok");
            o.put("type", "member");
            o.put("data", contactJson(req.member(), m));
            return Response.json(o);
        });

        // {id} → data{avatar, in_contact, nickname, remark, number, region, subscribe, is_friend, setting{stranger_msg}}.
        BackendServer.route("Contact/info", req -> {
            JSONObject m = State.get().memberById(req.param("id"));
            if (m == null) {
                return Response.fail("会员不存在");
            }
            JSONObject me = req.member();
            JSONObject c = me == null ? null : contact(me, m.getString("id"));
            JSONObject d = new JSONObject(true);
            d.put("avatar", m.getString("avatar"));
            d.put("in_contact", c != null);
            d.put("nickname", m.getString("nickname"));
            d.put("remark", me == null ? m.getString("nickname") : shownName(me, m));
            d.put("number", "<b>" + Response.esc(m.getString("number")) + "</b>");
            d.put("region", m.getString("region") == null ? "" : m.getString("region"));
            d.put("subscribe", me != null && subscription(me, m) != null ? 1 : 0);
            d.put("is_friend", c != null ? 1 : 0);
            JSONObject setting = new JSONObject(true);
            JSONObject settings = m.getJSONObject("settings");
            setting.put("stranger_msg", settings == null ? 1 : settings.getIntValue("stranger_msg"));
            d.put("setting", setting);
            return Response.ok("ok", d);
        });

        // {id}: toggles following the member → info "subscribe" (now followed) or "unsubscribe".
        BackendServer.memberRoute("Contact/subscribe", (req, me) -> {
            JSONObject m = State.get().memberById(req.param("id"));
            if (m == null) {
                return Response.fail("会员不存在");
            }
            JSONObject s = subscription(me, m);
            if (s != null) {
                State.get().table("member_subscribes").remove(s);
                return Response.ok("unsubscribe", null);
            }
            JSONObject row = new JSONObject(true);
            row.put("member_id", me.getIntValue("id"));
            row.put("target_id", m.getIntValue("id"));
            State.get().insert("member_subscribes", row);
            return Response.ok("subscribe", null);
        });

        // {contact_id, verify_msg}: a friend request; the member hears of it from the system account s_1.
        BackendServer.memberRoute("Contact/add", (req, me) -> {
            JSONObject m = State.get().memberById(req.param("contact_id"));
            if (m == null || m.getIntValue("id") == me.getIntValue("id")) {
                return Response.fail("不能添加该会员");
            }
            if (contact(me, m.getString("id")) != null) {
                return Response.fail("对方已经是你的好友");
            }
            JSONObject r = request(me.getIntValue("id"), m.getIntValue("id"));
            if (r == null) {
                r = new JSONObject(true);
                r.put("from_id", me.getIntValue("id"));
                r.put("to_id", m.getIntValue("id"));
                r.put("status", 0);
                State.get().insert("friend_requests", r);
            }
            r.put("verify_msg", req.param("verify_msg"));
            ChatServer.post("s_1", m.getIntValue("id"), "txt",
                    me.getString("nickname") + " 请求添加你为好友：" + req.param("verify_msg"), "");
            return Response.ok("好友申请已发送", null);
        });

        // → data[] the pending requests to the signed-in member, as contacts (member_id = who asked).
        BackendServer.memberRoute("Contact/newfriend", (req, me) -> {
            JSONArray data = new JSONArray();
            for (JSONObject r : State.get().rows("friend_requests")) {
                if (r.getIntValue("to_id") == me.getIntValue("id") && r.getIntValue("status") == 0) {
                    JSONObject c = contactJson(me, State.get().memberById(r.get("from_id")));
                    c.put("description", r.getString("verify_msg"));
                    c.put("status", "0");
                    data.add(c);
                }
            }
            return Response.ok("ok", data);
        });

        // {member_id}: accepts that member's pending request; both become contacts in their first group.
        BackendServer.memberRoute("Contact/accept", (req, me) -> {
            JSONObject r = request(req.intParam("member_id", 0), me.getIntValue("id"));
            if (r == null || r.getIntValue("status") != 0) {
                return Response.fail("没有该好友申请");
            }
            r.put("status", 1);
            JSONObject other = State.get().memberById(r.get("from_id"));
            addContact(me, other);
            addContact(other, me);
            return Response.ok("已添加", null);
        });

        // {data: "[{name, phone}]"} → data[] the registered members among them (status "1" when already a contact).
        BackendServer.memberRoute("Contact/phonecontact", (req, me) -> {
            JSONArray data = new JSONArray();
            JSONArray book = req.param("data").isEmpty() ? new JSONArray() : JSON.parseArray(req.param("data"));
            for (int i = 0; i < book.size(); i++) {
                String phone = book.getJSONObject(i).getString("phone");
                JSONObject m = phone == null ? null : State.get().memberByPhone(phone.replaceAll("[^0-9]", ""));
                if (m != null && m.getIntValue("id") != me.getIntValue("id")) {
                    JSONObject c = contactJson(me, m);
                    c.put("description", "手机联系人：" + book.getJSONObject(i).getString("name"));
                    c.put("status", contact(me, m.getString("id")) != null ? "1"
                            : request(me.getIntValue("id"), m.getIntValue("id")) != null ? "-1" : "0");
                    data.add(c);
                }
            }
            return Response.ok("ok", data);
        });

        // → data[]{id, name, count} the signed-in member's contact groups.
        BackendServer.memberRoute("ContactGroup/index", (req, me) -> {
            JSONArray data = new JSONArray();
            for (JSONObject g : State.get().rows("contact_groups")) {
                if (g.getIntValue("member_id") == me.getIntValue("id")) {
                    int count = 0;
                    for (JSONObject c : State.get().rows("contacts")) {
                        if (c.getIntValue("member_id") == me.getIntValue("id") && c.getString("group_id").equals(g.getString("id"))) {
                            count++;
                        }
                    }
                    JSONObject d = new JSONObject(true);
                    d.put("id", g.getString("id"));
                    d.put("name", g.getString("name"));
                    d.put("count", count);
                    data.add(d);
                }
            }
            return Response.ok("ok", data);
        });

        // {id ("0" = new), name}: adds or renames a contact group.
        BackendServer.memberRoute("ContactGroup/save", (req, me) -> {
            String name = req.param("name").trim();
            if (name.isEmpty()) {
                return Response.fail("名称不能为空");
            }
            if (req.intParam("id", 0) == 0) {
                JSONObject g = new JSONObject(true);
                g.put("member_id", me.getIntValue("id"));
                g.put("name", name);
                State.get().insert("contact_groups", g);
                return Response.ok("添加成功", null);
            }
            JSONObject g = State.get().row("contact_groups", req.param("id"));
            if (g == null || g.getIntValue("member_id") != me.getIntValue("id")) {
                return Response.fail("分组不存在");
            }
            g.put("name", name);
            return Response.ok("保存成功", null);
        });

        // → data{cates[]{id, name, count}, groups{<cate id>: [{contact_id: g_N, avatar, nickname}]}}, the member's groups.
        BackendServer.memberRoute("Group/index", (req, me) -> {
            JSONArray cates = new JSONArray();
            JSONObject groups = new JSONObject(true);
            for (JSONObject cate : State.get().rows("group_cates")) {
                JSONArray list = new JSONArray();
                for (JSONObject g : State.get().rows("chat_groups")) {
                    if (g.getString("cate_id").equals(cate.getString("id")) && g.getJSONArray("members").contains(me.getIntValue("id"))) {
                        JSONObject c = new JSONObject(true);
                        c.put("contact_id", "g_" + g.getString("id"));
                        c.put("avatar", g.getString("cover"));
                        c.put("nickname", g.getString("name"));
                        list.add(c);
                    }
                }
                JSONObject cj = new JSONObject(true);
                cj.put("id", cate.getString("id"));
                cj.put("name", cate.getString("name"));
                cj.put("count", list.size());
                cates.add(cj);
                groups.put(cate.getString("id"), list);
            }
            JSONObject data = new JSONObject(true);
            data.put("cates", cates);
            data.put("groups", groups);
            return Response.ok("ok", data);
        });

        // {name, contacts: "[{id, nickname}]"}: a new chat group of the signed-in member and those contacts.
        BackendServer.memberRoute("Group/add", (req, me) -> {
            String name = req.param("name").trim();
            JSONArray picked = req.param("contacts").isEmpty() ? new JSONArray() : JSON.parseArray(req.param("contacts"));
            if (name.isEmpty() || picked.isEmpty()) {
                return Response.fail("请填写群名称并选择成员");
            }
            JSONArray members = new JSONArray();
            members.add(me.getIntValue("id"));
            for (int i = 0; i < picked.size(); i++) {
                JSONObject c = contact(me, picked.getJSONObject(i).getString("id"));
                if (c == null) {
                    return Response.fail("只能邀请好友入群");
                }
                members.add(c.getIntValue("contact_id"));
            }
            JSONObject g = new JSONObject(true);
            g.put("cate_id", 1);
            g.put("owner_id", me.getIntValue("id"));
            g.put("name", name);
            g.put("members", members);
            g.put("affiche", "");
            g.put("cover", "");
            g.put("link", "");
            State.get().insert("chat_groups", g);
            return Response.ok("创建成功", null);
        });

        // {id} → {cover, link, affiche} of the group's banner (no envelope).
        BackendServer.route("Group/ad", req -> {
            JSONObject g = State.get().row("chat_groups", req.param("id"));
            if (g == null) {
                return Response.fail("群不存在");
            }
            JSONObject o = new JSONObject(true);
            o.put("cover", g.getString("cover"));
            o.put("link", g.getString("link"));
            o.put("affiche", g.getString("affiche"));
            return Response.json(o);
        });
    }

    /** The signed-in member's contact row for the member id, or null. */
    static JSONObject contact(JSONObject me, String memberId) {
        if (me == null) {
            return null;
        }
        for (JSONObject c : State.get().rows("contacts")) {
            if (c.getIntValue("member_id") == me.getIntValue("id") && c.getString("contact_id").equals(memberId)) {
                return c;
            }
        }
        return null;
    }

    /** The name the member sees for another: the contact's remark when set, else the nickname. */
    static String shownName(JSONObject me, JSONObject m) {
        JSONObject c = contact(me, m.getString("id"));
        String remark = c == null ? null : c.getString("remark");
        return remark == null || remark.isEmpty() ? m.getString("nickname") : remark;
    }

    static JSONObject contactJson(JSONObject me, JSONObject m) {
        JSONObject c = new JSONObject(true);
        c.put("contact_id", m.getString("id"));
        c.put("member_id", m.getString("id"));
        c.put("avatar", m.getString("avatar"));
        c.put("nickname", me == null ? m.getString("nickname") : shownName(me, m));
        c.put("phone", m.getString("phone"));
        return c;
    }

    private static JSONObject request(int fromId, int toId) {
        for (JSONObject r : State.get().rows("friend_requests")) {
            if (r.getIntValue("from_id") == fromId && r.getIntValue("to_id") == toId) {
                return r;
            }
        }
        return null;
    }

    private static JSONObject subscription(JSONObject me, JSONObject m) {
        for (JSONObject s : State.get().rows("member_subscribes")) {
            if (s.getIntValue("member_id") == me.getIntValue("id") && s.getIntValue("target_id") == m.getIntValue("id")) {
                return s;
            }
        }
        return null;
    }

    /** Adds m to the owner's contacts, in the owner's first contact group (made when there is none). */
    private static void addContact(JSONObject owner, JSONObject m) {
        if (contact(owner, m.getString("id")) != null) {
            return;
        }
        JSONObject group = State.get().find("contact_groups", "member_id", owner.getString("id"));
        if (group == null) {
            group = new JSONObject(true);
            group.put("member_id", owner.getIntValue("id"));
            group.put("name", "我的好友");
            State.get().insert("contact_groups", group);
        }
        JSONObject c = new JSONObject(true);
        c.put("member_id", owner.getIntValue("id"));
        c.put("contact_id", m.getIntValue("id"));
        c.put("group_id", group.getIntValue("id"));
        c.put("remark", "");
        State.get().insert("contacts", c);
    }
}
