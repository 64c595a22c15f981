// Stand-in for the shareutil library (me.shaohui.shareutil): LoginListener, told how a third-party sign-in ended.
package me.shaohui.shareutil.login;

public abstract class LoginListener {

    public abstract void loginSuccess(LoginResult result);

    public abstract void loginFailure(Exception e);

    public abstract void loginCancel();
}
