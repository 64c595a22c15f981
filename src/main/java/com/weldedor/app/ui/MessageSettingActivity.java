/*
 * Lets the user switch three message-alert options on or off and stores each choice in AppConfig
 * as the string "on" or "off". onCreate loads the config before initView and initData, because
 * initData reads the stored values to set each switch's starting state. Each tap flips the tapped
 * switch, writes its new value under the matching key and redraws the list.
 */
package com.weldedor.app.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppConfig;
import com.weldedor.app.R;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.SettingMenuItem;

import java.util.ArrayList;

public class MessageSettingActivity extends BaseActivity {
    @ViewInject(R.id.toolbar) private Toolbar mToolbar;
    @ViewInject(R.id.listview) private ListView listView;

    ArrayList<SettingMenuItem> items;
    SettingMenuAdapter adapter;
    /**
     * Assigned in onCreate before initData; both initData and the click listener go through it.
     */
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
        mToolbar.setTitle("消息提醒设置");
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
        items.add(new SettingMenuItem("voice", "声音", SettingMenuItem.SettingTypes.SWITCH));
        items.add(new SettingMenuItem("vibrate", "震动", SettingMenuItem.SettingTypes.SWITCH));
        items.add(new SettingMenuItem("background", "退出后不提醒", SettingMenuItem.SettingTypes.SWITCH, true));
        // A switch starts on only when its stored value is exactly "on"; any other stored value
        // leaves it off. Indexes 0 to 2 follow the add order above.
        items.get(0).on = config.get("new_msg_voice").equals("on");
        items.get(1).on = config.get("new_msg_vibrate").equals("on");
        items.get(2).on = config.get("get_msg_exit").equals("on");

        adapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(settingClick);
    }

    private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            SettingMenuItem item = (SettingMenuItem) parent.getAdapter().getItem(position);
            // Stays empty for an item that is not a switch; every item built in initData is a
            // switch, so each of their taps writes "on" or "off".
            String value = "";
            if (item.type == SettingMenuItem.SettingTypes.SWITCH) {
                item.on = !item.on;  //如果是开关，则在点击事件中进行开关的切换
                if (item.on == true) {
                    value = "on";
                } else {
                    value = "off";
                }
            }
            // The tag selects the config key. Tapping an off vibrate row, for example, sets on to
            // true and stores "on" under new_msg_vibrate; the voice row writes new_msg_voice and
            // the background row writes get_msg_exit.
            switch (item.tag) {
                case "voice":
                    config.set("new_msg_voice", value);
                    break;
                case "vibrate":
                    config.set("new_msg_vibrate", value);
                    break;
                case "background":
                    config.set("get_msg_exit", value);
                    break;
                default:
                    break;
            }
            // The item was changed in place, so the adapter has to be told to redraw the switch.
            adapter.notifyDataSetChanged();
        }
    };
}
