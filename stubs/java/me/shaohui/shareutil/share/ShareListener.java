// Stand-in for the shareutil library (me.shaohui.shareutil): ShareListener, told how a share ended.
package me.shaohui.shareutil.share;

public abstract class ShareListener {

    public abstract void shareSuccess();

    public abstract void shareFailure(Exception e);

    public abstract void shareCancel();
}
