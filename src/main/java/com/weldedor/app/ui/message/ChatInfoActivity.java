/*
 * Shows the settings page for a one-to-one chat keyed by the "uid" extra: the contact's nickname
 * and avatar, a four-row option list and a delete button. Local chat data from MessageDatabase
 * fills the view at once, then a request to Im/chatinfo fills it again from the server through the
 * same fillData. Tapping pin writes to the database, and clearing history deletes messages and
 * sends a broadcast. Choosing a group opens ContactGroupListActivity for a result, whose id and
 * name are then posted to Contact/save. Deleting the contact returns RESULT_OK with type "del" to
 * the caller and closes the page.
 */
package com.weldedor.app.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Chat;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.SettingMenuItem;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.AdaptiveListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInfoActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.opt_list)
    private AdaptiveListView optListView;
    @ViewInject(R.id.contact_box)
    private View contactBox;
    @ViewInject(R.id.avatar)
    private ImageView ivAvatar;
    @ViewInject(R.id.nickname)
    private TextView tvNickname;
    @ViewInject(R.id.del_btn)
    private Button btnDel;

    /**
     * Key for every database call and server request here; onCreate finishes the activity before
     * any view setup when the extra is missing.
     */
    private String uid;
    private BitmapUtils bitmapUtils;
    /**
     * Rows are addressed by position elsewhere: fillData and setGroup use index 0 for group, 1 for
     * pin and 2 for mute, so the order built in initOpts must be kept.
     */
    ArrayList<SettingMenuItem> items;
    SettingMenuAdapter adapter;
    private final int REQUEST_CODE_SELECT_GROUP = 1;
    /**
     * Created in initData, which runs after initView has registered the listeners; the listeners
     * only reach it on user taps, by which time it is set.
     */
    private MessageDatabase db;
    /**
     * Holds the resolved avatar URL and the current group id; the group id is sent as "cur_id"
     * when picking a group, so the list can mark it.
     */
    private Contact contact = new Contact();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        uid = getIntent().getExtras().getString("uid");
        // Returning right after finish() stops initView and initData from running with a null key.
        if(uid == null) {
            finish();
            return;
        }
        bitmapUtils = new BitmapUtils(this);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);

        mToolbar.setTitle("聊天信息");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelp.getConfirmDialog(ChatInfoActivity.this, "确定要删除该好友吗?删除该好友同时将删除与该好友的聊天记录!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ContactHelper.del runs from the confirm button; its onDel callback hands
                        // "del" back to the caller and closes this screen.
                        ContactHelper.del(ChatInfoActivity.this, db, uid, new ContactHelper.Callback() {
                            @Override
                            public void onDel() {
                                returnResult("del");
                            }
                        });
                    }
                }).show();

            }
        });

        initOpts();
    }

    private void initOpts() {
        items = new ArrayList<SettingMenuItem>();

        // The string tags are what settingClick switches on; "2" (mute) has no case there, so
        // tapping that row changes nothing in this listener.
        items.add(new SettingMenuItem("9", "所在分组", SettingMenuItem.SettingTypes.INTENT));
        items.add(new SettingMenuItem("1", "消息置顶", SettingMenuItem.SettingTypes.SWITCH, true));
        items.add(new SettingMenuItem("2", "消息免打扰", SettingMenuItem.SettingTypes.SWITCH));
        items.add(new SettingMenuItem("7", "清空聊天记录", SettingMenuItem.SettingTypes.INTENT,true));

        adapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
        adapter.setItems(items);
        optListView.setAdapter(adapter);
        optListView.setOnItemClickListener(settingClick);
    }

    private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingMenuItem item = (SettingMenuItem) parent.getAdapter().getItem(position);

            switch (item.tag) {
                case "1":
                    HashMap<String, String> data ;
                    // item.on is the state before the tap: a pinned chat is unpinned by writing
                    // weight "1" (fillData treats only weight > 1 as pinned), an unpinned one is
                    // moved up with toTop.
                    if(item.on) {
                        data = new HashMap<String, String>();
                        data.put("weight", "1");
                        db.updateChat(data, uid);
                    } else {
                        db.toTop(uid);
                    }
                    // Flipped only after the database write, so the switch shows the state just
                    // stored.
                    item.on = (item.on) ? false : true;
                    adapter.notifyDataSetChanged();
                    break;
                case "7":
                    DialogHelp.getConfirmDialog(ChatInfoActivity.this, "确定要删除与该好友的聊天记录吗?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts a progress indicator, deletes this uid's messages, then
                            // broadcasts CLEAR_MSG for any listening screen.
                            UIHelper.startProcess(ChatInfoActivity.this);
                            ContactHelper.delMsg(ChatInfoActivity.this, db, uid);
                            sendBroadcast(new Intent("com.soulin123.action.CLEAR_MSG"), null);
                        }
                    }).show();
                    break;
                case "9":
                    selectGroup();
            }
        }
    };

    @Override
    public void initData() {
        db = new MessageDatabase(this);
        // The JSON built from the local chat uses the same keys fillData reads but has no
        // group_id, so the group row stays blank until the server replies.
        Chat chat = db.getOneChat(uid);
        if(chat != null) {
            JSONObject chatJson = new JSONObject();
            try {
                chatJson.put("nickname", chat.name == null ? "" : chat.name);
                chatJson.put("avatar", chat.avatar == null ? "" : chat.avatar);
                chatJson.put("attention", chat.attention);
                chatJson.put("weight", chat.weight);
                fillData(chatJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("type", "member");
        // A status of 0 or unparseable JSON shows a failure toast and leaves the local values
        // shown; otherwise "data" goes through fillData and replaces them.
        ApiHttpClient.get("Im/chatinfo", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = new String(responseBody);
                try {
                    JSONObject json = new JSONObject(responseStr);
                    if(json.getInt("status") == 0) {
                        Toast.makeText(ChatInfoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    fillData(data);

                } catch (JSONException e) {
                    Toast.makeText(ChatInfoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ChatInfoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requires "nickname", "avatar" and "attention" (a missing one throws JSONException to the
     * caller); "weight" and "group_id" are optional.
     */
    private void fillData(JSONObject data) throws JSONException {
        tvNickname.setText(data.getString("nickname"));
        String avatar = data.getString("avatar");
        if(!avatar.startsWith("http://") && !avatar.startsWith("https://")) {
            avatar = "http://img.example:8000" +  avatar;
        }
        bitmapUtils.display(ivAvatar, avatar);
        contact.avatar = avatar;
        //消息置顶
        if(data.has("weight")) {
            // Example: weight 1 leaves pin off, weight 2 turns it on; without the key the row
            // keeps its current state.
            items.get(1).on = data.getInt("weight") > 1;
        }
        //消息免打扰
        items.get(2).on = data.getInt("attention") == 0 ? true : false;
        // The group row ends up showing group_name, while contact.groupId keeps the id for the
        // next selectGroup.
        if(data.has("group_id")) {
            items.get(0).info = data.getString("group_id");
            contact.groupId = data.getString("group_id");
            items.get(0).info = data.getString("group_name");
        }
        adapter.notifyDataSetChanged();
    }

    private void selectGroup() {
        Intent i = new Intent();
        i.putExtra("cur_id", contact.groupId);
        i.putExtra("mode", ContactGroupListActivity.MODE_SELECT);
        i.setClass(this, ContactGroupListActivity.class);
        startActivityForResult(i, REQUEST_CODE_SELECT_GROUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored, so the group row and contact.groupId stay unchanged.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_CODE_SELECT_GROUP:
                // These keys match the extras set by ContactGroupListActivity.returnResult.
                String groupId = data.getStringExtra("id");
                String groupName = data.getStringExtra("name");
                setGroup(groupId, groupName);
                break;
        }
    }

    /**
     * Posts the chosen group_id to Contact/save/id/<uid>; a progress dialog stays up until
     * onFinish.
     */
    private void setGroup(String group_id, String name) {
        RequestParams params = new RequestParams();
        params.put("group_id", group_id);
        // Copied into finals so the async callback can use them after this method returns.
        final String content = name;
        final String id = group_id;
        UIHelper.startProcess(this, "保存中...");
        ApiHttpClient.post("Contact/save/id" + "/" + uid , params , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    String info = json.getString("info");
                    // On status 0 the server's info is shown and the group row is cleared;
                    // otherwise the row shows the new name and contact.groupId is updated.
                    if(json.getInt("status") == 0) {
                        Toast.makeText(ChatInfoActivity.this, info, Toast.LENGTH_SHORT).show();
                        items.get(0).info = "";
                    } else {
                        items.get(0).info = content;
                        contact.groupId = id;
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ChatInfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFinish() {
                // Runs after both success and failure, so the progress dialog always closes.
                UIHelper.endProcess();
            }
        });
    }

    /**
     * The caller reads the "type" extra; "del" is the only value passed here.
     */
    private void returnResult(String type) {
        Intent data = new Intent();
        Bundle bun = new Bundle();
        bun.putString("type", type);
        data.putExtras(bun);
        setResult(RESULT_OK, data);
        finish();
    }

}
