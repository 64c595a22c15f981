// Stand-in for the shareutil library (me.shaohui.shareutil): BaseToken, the OAuth token of a sign-in.
package me.shaohui.shareutil.login.result;

public class BaseToken {

    private final String accessToken;
    private final String openid;

    public BaseToken(String accessToken, String openid) {
        this.accessToken = accessToken;
        this.openid = openid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenid() {
        return openid;
    }
}
