/*
 * Opens chat sessions and refreshes their display info from the server into MessageDatabase.
 * chatTo chooses between launching an activity named in the chat's extra data and opening
 * ChatActivity with the peer's uid and name. updateInfo sends every uid in a single request,
 * writes nickname, avatar, group id and optional extra for each returned entry, then notifies the
 * callback once.
 */
package com.weldedor.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Chat;
import com.weldedor.app.ui.message.ChatActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话列表
 */
public class ChatListHelper {
    private Context context;
    private MessageDatabase database;
    private Callback callback;

    public ChatListHelper(Context context, MessageDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    /**
     * 打开会话
     */
    public void chatTo(Chat chat) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // system sessions (s_1 .. s_100) only open when they carry a target activity
        if (chat.uid.startsWith("s_") && Integer.valueOf(chat.uid.substring(2)) <= 100
                && (chat.extra == null || !chat.extra.has("activity"))) {
            // Example: uid s_7 with no activity in its extra does nothing; s_101 or any uid
            // without the s_ prefix goes on to ChatActivity.
            return;
        }

        // Only this branch marks the session read, and it does so before the launch is attempted.
        if (chat.extra != null && chat.extra.has("activity")) {
            database.read(chat.uid);
            try {
                String activity = chat.extra.getString("activity");
                // A short name gets the app package prefixed, so "ui.store.StoreActivity" becomes
                // the full class name. A class that cannot be found or started is caught and only
                // logged, while the session stays marked read.
                if (!activity.startsWith("com.weldedor.app.")) {
                    activity = "com.weldedor.app." + activity;
                }
                intent.setClass(context, Class.forName(activity));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // ChatActivity receives the peer as the "uid" and "nickname" extras.
            bundle.putString("uid", chat.uid);
            bundle.putString("nickname", chat.name);
            intent.putExtras(bundle);
            intent.setClass(context, ChatActivity.class);
            context.startActivity(intent);
        }
    }

    public void updateInfo(ArrayList<Chat> chats) {
        // An empty list sends no request and never calls the callback.
        if (chats.size() > 0) {
            StringBuilder builder = new StringBuilder("");
            for (Chat chat : chats) {
                builder.append("," + chat.uid);
            }
            // Drops the leading comma the loop adds: uids a and b build ",a,b", which becomes
            // "a,b".
            String uids = builder.substring(1);
            RequestParams params = new RequestParams();
            params.put("uids", uids);
            ApiHttpClient.post("Im/chatlist", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String json = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int stat = jsonObject.getInt("status");
                        // A nonzero status means success; a zero status is ignored without
                        // touching the database or the callback.
                        if (stat != 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject js = jsonArray.getJSONObject(k);
                                HashMap<String, String> data = new HashMap<>();
                                data.put("name", js.getString("nickname"));
                                data.put("avatar", js.getString("avatar"));
                                data.put("group_id", js.getString("group_id"));
                                // The extra key is put into the map only when the reply has it.
                                if (js.has("extra"))
                                    data.put("extra", js.getString("extra"));
                                // Each row is written under the id the server returns, not under
                                // the uid order of the request.
                                database.updateChat(data, js.getString("id"));
                            }
                            if (callback != null)
                                callback.updateed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Network failures leave the database unchanged and the callback uncalled.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }
    }

    /**
     * Called once per successful refresh, after all returned rows have been written.
     */
    public interface Callback {
        void updateed();
    }
}
