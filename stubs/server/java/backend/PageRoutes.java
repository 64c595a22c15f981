// Stand-in for the app's backend (test side): the web-view pages of the account area (agreements, about, help).
package backend;

import com.alibaba.fastjson.JSONObject;

/**
 * Plain HTML pages built from the state: "agreements" {type: {title, content}}, "help" rows
 * {id, title, content}, the "app" settings and the videos waiting for review. Served under both /index.php/Api/ and /index.php/Mobile/.
 */
public class PageRoutes {

    public static void register() {
        // agreement/index (user agreement, type "yhxy"), agreement/index/type/ysxy (privacy policy), ...
        BackendServer.route("Agreement/index", req -> {
            JSONObject a = State.get().object("agreements").getJSONObject(req.param("type", "yhxy"));
            if (a == null) {
                return Response.page("协议不存在", "<p>没有找到该协议。</p>");
            }
            return Response.page(a.getString("title"), paragraphs(a.getString("content")));
        });

        // {type} → the signed-in member has accepted that agreement (kept in member.agreed{type: 1}).
        BackendServer.memberRoute("Agreement/agree", (req, m) -> {
            String type = req.param("type");
            if (State.get().object("agreements").getJSONObject(type) == null) {
                return Response.fail("协议不存在");
            }
            JSONObject agreed = m.getJSONObject("agreed");
            if (agreed == null) {
                agreed = new JSONObject(true);
                m.put("agreed", agreed);
            }
            agreed.put(type, 1);
            return Response.ok("已同意协议", null);
        });

        BackendServer.route("About/app", req -> {
            JSONObject app = State.get().config();
            return Response.page("关于" + app.getString("name"),
                    "<p>" + Response.esc(app.getString("name")) + " 版本 " + Response.esc(app.getString("version")) + "</p>"
                            + paragraphs(app.getString("about")));
        });

        BackendServer.route("About/ewm", req -> {
            JSONObject app = State.get().config();
            return Response.page("扫码下载" + app.getString("name"),
                    "<p><img src=\"" + Response.esc(app.getString("qrcode")) + "\" alt=\"二维码\" width=\"200\" height=\"200\"></p>"
                            + "<p>扫描二维码下载 " + Response.esc(app.getString("name")) + "</p>");
        });

        BackendServer.route("Help/index", req -> {
            StringBuilder sb = new StringBuilder();
            for (JSONObject h : State.get().rows("help")) {
                sb.append("<div class=\"help\" id=\"help-").append(Response.esc(h.getString("id"))).append("\"><h3>")
                        .append(Response.esc(h.getString("title"))).append("</h3>")
                        .append(paragraphs(h.getString("content"))).append("</div>");
            }
            return Response.page("帮助与反馈", sb.toString());
        });

        // The member centre's "视频审核" page (managers only): the uploaded videos waiting for review (status 0).
        BackendServer.route("VideoManage/index", req -> {
            JSONObject m = req.member();
            if (m == null || m.getIntValue("manager") != 1) {
                return Response.page("视频审核", "<p>没有审核权限。</p>");
            }
            StringBuilder sb = new StringBuilder();
            for (JSONObject v : State.get().rows("videos")) {
                if (v.getIntValue("status") == 0) {
                    sb.append("<div class=\"video\" id=\"video-").append(Response.esc(v.getString("id"))).append("\"><h3>")
                            .append(Response.esc(v.getString("title"))).append("</h3><p>")
                            .append(Response.esc(v.getString("subtitle"))).append("</p></div>");
                }
            }
            return Response.page("视频审核", sb.length() == 0 ? "<p>暂无待审核的视频。</p>" : sb.toString());
        });
    }

    /** Text with one paragraph per line. */
    static String paragraphs(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : (text == null ? "" : text).split("\n")) {
            if (!line.trim().isEmpty()) {
                sb.append("<p>").append(Response.esc(line)).append("</p>");
            }
        }
        return sb.toString();
    }
}
