/*
 * Holds one lazily created instance whose check sends a single GET and turns the reply into a
 * toast, a message dialog or a confirm dialog. Only a server version code strictly higher than the
 * installed package's leads to the download offer. The offer's OK button passes the installer url
 * and a title to UIHelper.openDownLoadService.
 */
package com.weldedor.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.AppContext;
import com.weldedor.app.api.ApiHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update check: asks the server for the newest version (App/version → data{version_code,
 * version_name, info, url}) and, when its code is above the installed one, offers to download
 * the installer through DownloadService.
 */
public class UpdateManager {

    private static UpdateManager updateManager;

    public static UpdateManager getUpdateManager() {
        // The instance is created on the first call and reused afterwards; it holds no state.
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    /**
     * showMessage also reports "no newer version" and failures; the offer of a newer version is
     * always shown.
     */
    public void checkAppUpdate(final Context context, final boolean showMessage) {
        ApiHttpClient.get("App/version", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    // A status of 0 means the server refused. Its info text is shown only when
                    // showMessage is set, and nothing else happens.
                    if (object.getInt("status") == 0) {
                        if (showMessage) {
                            Toast.makeText(context, object.getString("info"), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    JSONObject data = object.getJSONObject("data");
                    // Server 12 against installed 11 offers the download; 11 against 11 counts as
                    // up to date.
                    if (data.getInt("version_code") > AppContext.getInstance().getPackageInfo().versionCode) {
                        final String url = data.getString("url");
                        // The title given to the download service is a fixed prefix plus the
                        // server's version name.
                        final String title = "新奇魔术 " + data.getString("version_name");
                        DialogHelp.getConfirmDialog(context, "发现新版本 " + data.getString("version_name")
                                + "\n" + data.getString("info") + "\n是否立即下载?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UIHelper.openDownLoadService(context, url, title);
                            }
                        }).setTitle("软件更新").show();
                    } else if (showMessage) {
                        DialogHelp.getMessageDialog(context, "已经是最新版本").show();
                    }
                } catch (JSONException e) {
                    // A missing field in data, or a reply that is not JSON, ends up here before
                    // any dialog is built.
                    e.printStackTrace();
                    if (showMessage) {
                        Toast.makeText(context, "检查更新失败!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (showMessage) {
                    Toast.makeText(context, "检查更新失败!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
