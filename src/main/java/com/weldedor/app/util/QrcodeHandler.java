/*
 * Routes the text of a scanned QR code to a screen. Web links that start with the referral prefix
 * open registration, with the rest of the link as the referrer. Other web links open in the in-app
 * browser. Store codes carry JSON whose id opens the store page, and any other text is ignored.
 */
package com.weldedor.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.weldedor.app.ui.RegisterActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.store.StoreActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理二维码
 */
public class QrcodeHandler {
    private Context context;

    public QrcodeHandler(Context context) {
        this.context = context;
    }

    /**
     * 解析
     */
    public void parse(String result) {
        // A web link that is not a referral still falls through to the store check below, which
        // cannot match because the text starts with http.
        if (result.startsWith("http://") || result.startsWith("https://")) {
            String prefix = "http://www.qrapp.example/home/app/rec/";
            if (result.startsWith(prefix)) {
                // Everything after the prefix is passed on as the "rec" extra, without checking
                // its format.
                String phone = result.substring(prefix.length());
                openReg(phone);
                return;
            } else {
                openurl(result);
            }
        }

        if (result.startsWith("soulin_store:")) {
            // 13 is the length of the store prefix, so only the JSON payload remains, for example
            // {"id":"5"}.
            openStore(result.substring(13));
        }

    }

    private void openReg(String phone) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("rec", phone);
        intent.putExtras(bundle);
        intent.setClass(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    private void openurl(String url) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        intent.setClass(context, WebBrowserActivity.class);
        context.startActivity(intent);
    }

    /**
     * JSON that fails to parse or lacks an id shows an "unrecognised code" toast instead of
     * opening the store.
     */
    private void openStore(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id", jsonObject.getString("id"));
            intent.putExtras(bundle);
            intent.setClass(context, StoreActivity.class);
            context.startActivity(intent);
        } catch (JSONException e) {
            Toast.makeText(context, "无法识别的二维码", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
