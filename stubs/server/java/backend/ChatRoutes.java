// Stand-in for the app's backend (test side): the chat-list area (names and avatars of the chats on the device).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Routes of util/ChatListHelper. Chat uids: a plain number is a member. */
public class ChatRoutes {

    public static void register() {
        // {uids: "u1,u2"} → data[]{id, nickname, avatar, group_id} for the uids the server knows.
        BackendServer.route("Im/chatlist", req -> {
            if (req.member() == null) {
                return Response.needLogin();
            }
            JSONArray data = new JSONArray();
            for (String uid : req.param("uids").split(",")) {
                JSONObject m = State.get().memberById(uid.trim());
                if (m != null) {
                    JSONObject d = new JSONObject(true);
                    d.put("id", m.getString("id"));
                    d.put("nickname", m.getString("nickname"));
                    d.put("avatar", m.getString("avatar"));
                    d.put("group_id", "0");
                    data.add(d);
                }
            }
            return Response.ok("ok", data);
        });
    }
}
