/*
 * Maps a chosen share target to a platform number from 1 to 5 and reports it through Callback. The
 * dialog listener compares the value it receives against the view ids of the QQ, Qzone, WeChat,
 * Moments and Weibo options and ignores any other value.
 */
package com.weldedor.app.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.weldedor.app.R;

public class ShareHelper {
    private Activity activity;
    private Callback callback;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void showShare() {
    }

    public interface Callback {
        void shareToPlatform(int platform);
    }

    /**
     * Example: the share_wx id gives platform 3. An unmatched value returns without a call, and
     * the callback is optional.
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            int platform;
            switch (i) {

                case R.id.share_qq:
                    platform = 1;
                    break;
                case R.id.share_qzone:
                    platform = 2;
                    break;
                case R.id.share_wx:
                    platform = 3;
                    break;
                case R.id.share_moment:
                    platform = 4;
                    break;
                case R.id.share_wb:
                    platform = 5;
                    break;
                default:
                    return;

            }
            if (callback != null)
                callback.shareToPlatform(platform);

        }
    };
}
