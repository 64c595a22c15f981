/*
 * Shows three privacy switches whose state lives on the server and in a local cache. initData
 * builds the list and fills it at once from the cached member_setting object if there is one. It
 * then requests MemberSetting/index and, on a non-zero status, refills the switches and replaces
 * the cache. A tap flips the switch locally and posts the field and its new 0 or 1 value to
 * MemberSetting/save. That reply either refills the list and cache or, on status 0, shows the
 * server's info text, while a failed request puts the switch back.
 */
package com.weldedor.app.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppConfig;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.SettingMenuItem;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettingActivity extends BaseActivity {
    @ViewInject(R.id.toolbar) private Toolbar mToolbar;
    @ViewInject(R.id.listview) private ListView listView;

    ArrayList<SettingMenuItem> items;
    SettingMenuAdapter adapter;
    AppConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        config = AppConfig.getAppConfig(this);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("联系人、隐私设置");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        items = new ArrayList<>();
        items.add(new SettingMenuItem("verify", "加我为好友时需要验证", SettingMenuItem.SettingTypes.SWITCH));
        items.add(new SettingMenuItem("stranger", "接收非好友发送的消息", SettingMenuItem.SettingTypes.SWITCH));
        // This order fixes the indexes that fillData and the save failure handler rely on: 0
        // verify, 1 stranger, 2 nearby.
        items.add(new SettingMenuItem("nearby", "对附近的人可见", SettingMenuItem.SettingTypes.SWITCH, true));

        adapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(settingClick);

        // The cached copy gives the switches a state before the network reply arrives. A missing
        // entry leaves them as built, and a malformed one is only logged.
        JSONObject data = AppContext.getInstance().fCache.getAsJSONObject("member_setting");
        if (data != null) {
            try {
                fillData(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiHttpClient.get("MemberSetting/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    // A non-zero status counts as success here, the same rule save uses; the
                    // returned data then drives the switches and also becomes the new cache entry.
                    if (object.getInt("status") != 0) {
                        JSONObject data = object.getJSONObject("data");
                        fillData(data);
                        AppContext.getInstance().fCache.put("member_setting", data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    private void fillData(JSONObject data) throws JSONException {
        // Each setting arrives as an integer and only 1 turns a switch on. A missing field throws
        // JSONException before the notify below, and the callers only log it.
        items.get(0).on = data.getInt("verify_add") == 1;
        items.get(1).on = data.getInt("stranger_msg") == 1;
        items.get(2).on = data.getInt("show_in_nearby") == 1;
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            SettingMenuItem item = (SettingMenuItem) parent.getAdapter().getItem(position);
            // The switch is flipped before the request so the list shows the new state at once; 1
            // means on and 0 off, so turning nearby on posts show_in_nearby with 1.
            int value = 0;
            if (item.type == SettingMenuItem.SettingTypes.SWITCH) {
                item.on = !item.on;  //如果是开关，则在点击事件中进行开关的切换
                if (item.on == true) {
                    value = 1;
                } else {
                    value = 0;
                }
            }
            switch (item.tag) {
                case "verify":
                    save("verify_add", String.valueOf(value));
                    break;
                case "stranger":
                    save("stranger_msg", String.valueOf(value));
                    break;
                case "nearby":
                    save("show_in_nearby", String.valueOf(value));
                    break;
                default:
                    break;
            }
            adapter.notifyDataSetChanged();
        }
    };

    private void save(final String field, final String value) {
        RequestParams params = new RequestParams();
        params.put("field", field);
        params.put("value", value);
        ApiHttpClient.post("MemberSetting/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    String info = object.getString("info");
                    // With status 0 the server's info text is shown and the switch stays as the
                    // tap set it; otherwise the returned data overwrites all three switches and
                    // the cache.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(PrivacySettingActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = object.getJSONObject("data");
                        fillData(data);
                        AppContext.getInstance().fCache.put("member_setting", data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The request did not reach the server, so the switch goes back to its former state.
                int index = "verify_add".equals(field) ? 0 : "stranger_msg".equals(field) ? 1 : 2;
                // Any field other than the first two maps to index 2. A failed attempt to turn
                // verify on (value 1) sets index 0 back to off, and a failed attempt to turn it
                // off (value 0) sets it back on.
                items.get(index).on = !"1".equals(value);
                adapter.notifyDataSetChanged();

            }
        });
    }
}
