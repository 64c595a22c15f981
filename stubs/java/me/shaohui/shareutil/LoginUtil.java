// Stand-in for the shareutil library (me.shaohui.shareutil): LoginUtil. Sign-in stand-in: third-party sign-in never succeeds.
package me.shaohui.shareutil;

import android.content.Context;

import me.shaohui.shareutil.login.LoginListener;

public class LoginUtil {

    private LoginUtil() {
    }

    /** Always ends in listener.loginFailure: no sign-in platform app is available here. */
    public static void login(Context context, int platform, LoginListener listener, boolean fetchUserInfo) {
        listener.loginFailure(new Exception("sign-in with platform " + platform + " is not available"));
    }
}
