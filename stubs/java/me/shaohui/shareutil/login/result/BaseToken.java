// Stand-in for the shareutil library (me.shaohui.shareutil): BaseToken, the OAuth token of a sign-in.
package me.shaohui.shareutil.login.result;

public class BaseToken {

    private final String accessToken;

    public BaseToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
