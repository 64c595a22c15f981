/*
 * Parses a server reply holding a status, a message, a data object and a page of HTML, and stores
 * the outcome in a Result reachable through getValidate.
 */
package com.weldedor.app.model;

import com.weldedor.app.AppContext;
import com.weldedor.app.util.StringUtils;

import org.json.JSONObject;

public class WebData extends Base {

    public JSONObject data;
    private Result validate;
    private String html;

    public static WebData parse(String in){
        WebData resultBean = new WebData();
        Result res = new Result();
        try {
            JSONObject jResult = new JSONObject(in);
            int status = jResult.getInt("status");
            // Only status 1 fills data and html; any other status leaves both null. The html value
            // is base64 text that setHtml decodes.
            if(1 == status){
                resultBean.data = jResult.getJSONObject("data");
                resultBean.setHtml(jResult.getString("html"), true);
            }
            res.setStatus(status);
            res.setMessage(jResult.getString("info"));
        } catch (Exception e) {
            res.setStatus(0);//数据异常
            res.setMessage("数据获取失败!");
            resultBean.setHtml("", false);
            e.printStackTrace();
        }
        resultBean.setValidate(res);
        return resultBean;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html, boolean decode) {
        if (decode) {
            html = StringUtils.base64Decode(html);
        }
        // Each "#css#" placeholder is replaced with the cached stylesheet; if no stylesheet is
        // cached, the placeholder stays.
        String css = AppContext.getInstance().fCache.getAsString("cache_css");
        if (css != null){
            html = html.replace("#css#", css);
        }
        this.html = html;
    }

    public Result getValidate() {
        return validate;
    }

    public void setValidate(Result validate) {
        this.validate = validate;
    }
}
