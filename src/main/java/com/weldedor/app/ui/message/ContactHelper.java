package com.weldedor.app.ui.message;

import android.app.Activity;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact actions shared by the chat screens: delete a friend, clear the history of a chat and
 * create a group chat.
 */
public class ContactHelper {

    public interface Callback {
        void onDel();
    }

    /**
     * Deletes the friend on the server (post Contact/del {id}). Only when the server agrees are
     * the local messages and the chat row removed and the callback called.
     */
    public static void del(final Activity activity, final MessageDatabase db, final String uid,
                           final Callback callback) {
        RequestParams params = new RequestParams();
        params.put("id", uid);
        UIHelper.startProcess(activity, "删除中...");
        ApiHttpClient.post("Contact/del", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    Toast.makeText(activity, json.getString("info"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("status") != 0) {
                        db.clear(uid);
                        db.delChat(uid);
                        callback.onDel();
                    }
                } catch (JSONException | SQLException e) {
                    Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Deletes the stored messages of the chat with uid. The history is kept only on the device,
     * so nothing is sent. Ends the progress dialog the caller started.
     */
    public static void delMsg(Activity activity, MessageDatabase db, String uid) {
        try {
            db.clear(uid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        UIHelper.endProcess();
        Toast.makeText(activity, "聊天记录已清空", Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates a group chat named name with the picked contacts (post Group/add {name, contacts}).
     * contactsJson is the picker's result, a JSON array of {id, nickname}.
     */
    public static void addGroup(final Activity activity, String contactsJson, String name) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("contacts", contactsJson);
        UIHelper.startProcess(activity, "创建中...");
        ApiHttpClient.post("Group/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    Toast.makeText(activity, json.getString("info"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(activity, "创建失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(activity, "创建失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }
}
