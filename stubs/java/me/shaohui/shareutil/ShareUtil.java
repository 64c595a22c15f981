// Stand-in for the shareutil library (me.shaohui.shareutil): ShareUtil. Share stand-in: sharing always fails.
package me.shaohui.shareutil;

import android.content.Context;

import me.shaohui.shareutil.share.ShareListener;

public class ShareUtil {

    private ShareUtil() {
    }

    /** Always ends in listener.shareFailure: no share platform app is available here. */
    public static void shareMedia(Context context, int platform, String title, String summary, String targetUrl,
                                  String thumbUrl, ShareListener listener) {
        listener.shareFailure(new Exception("sharing to platform " + platform + " is not available"));
    }
}
