// Stand-in for the shareutil library (me.shaohui.shareutil): LoginResult, what a successful sign-in gives.
package me.shaohui.shareutil.login;

import me.shaohui.shareutil.login.result.BaseToken;

public class LoginResult {

    private final BaseToken token;

    public LoginResult(BaseToken token) {
        this.token = token;
    }

    public BaseToken getToken() {
        return token;
    }
}
