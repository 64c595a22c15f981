/*
 * Shows an about screen with the installed version name and a list of four entries, each of which
 * opens a page in the in-app browser. onCreate sets the layout, then initView injects the
 * annotated views and fills the toolbar and version label. initData then builds the menu items and
 * attaches them to the list. A tap reads the tapped item's tag and builds a URL by formatting one
 * of two ApiHttpClient templates with a path.
 */
package com.weldedor.app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.SettingMenuItem;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.widget.AdaptiveListView;

import java.util.ArrayList;

public class AboutActivity extends BaseActivity {
    @ViewInject(R.id.toolbar) private Toolbar mToolbar;
    @ViewInject(R.id.opt_list) private AdaptiveListView listView;
    @ViewInject(R.id.version) private TextView tvVersion;

    ArrayList<SettingMenuItem> items;
    SettingMenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initView must run after setContentView so that ViewUtils.inject can find the annotated
        // views in the inflated layout, and before initData, which uses the injected list.
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("关于新奇魔术");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The label comes from the app's own PackageInfo, so a versionName of 2.1 shows as "V
        // 2.1". If the lookup throws, the label keeps its layout text.
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
            String versionName = "V " + info.versionName;
            tvVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {
        // Each item's first argument is the tag that settingClick switches on, so row order and
        // tag need not match: the third row carries tag 6 and the fourth carries tag 5.
        items = new ArrayList<>();
        items.add(new SettingMenuItem("1", "功能介绍", SettingMenuItem.SettingTypes.INTENT));
        items.add(new SettingMenuItem("4", "用户协议", SettingMenuItem.SettingTypes.INTENT, true));
        items.add(new SettingMenuItem("6", "隐私政策", SettingMenuItem.SettingTypes.INTENT));
        items.add(new SettingMenuItem("5", "APP二维码", SettingMenuItem.SettingTypes.INTENT));

        adapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(settingClick);
    }

    private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            // The item is taken from the adapter, so the tag, not the row position, picks the
            // page.
            SettingMenuItem item = (SettingMenuItem) parent.getAdapter().getItem(position);
            String url;
            // Tags 1, 2, 3 and 5 format MOBILE_URL, and tags 4 and 6 format API_URL; for example,
            // tag 6 gives API_URL filled with Agreement/index/type/ysxy. Any other tag returns
            // without opening the browser.
            switch (item.tag) {
                case "1":
                    url = String.format(ApiHttpClient.MOBILE_URL, "About/app");
                    break;
                case "2":
                    url = String.format(ApiHttpClient.MOBILE_URL, "Help/index");
                    break;
                case "3":
                    url = String.format(ApiHttpClient.MOBILE_URL, "Suggest/index");
                    break;
                case "4":
                    url = String.format(ApiHttpClient.API_URL, "Agreement/index");
                    break;
                case "5":
                    url = String.format(ApiHttpClient.MOBILE_URL, "About/ewm");
                    break;
                case "6":
                    url = String.format(ApiHttpClient.API_URL, "Agreement/index/type/ysxy");
                    break;
                default:
                    return;
            }
            WebBrowserActivity.openUrl(AboutActivity.this, url);
        }
    };
}
