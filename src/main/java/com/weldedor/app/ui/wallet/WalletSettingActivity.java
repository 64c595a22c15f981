/*
 * Payment-settings screen that lists three entries built in initData and routes each tap by the
 * tapped item's string tag, not by its position. The "update" entry opens PayPasswordActivity with
 * no extras; the adapter is told to redraw after every tap. Views are injected in initView, which
 * onCreate calls before initData so that listView is set when the adapter is attached.
 */
package com.weldedor.app.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.SettingMenuItem;

import java.util.ArrayList;

public class WalletSettingActivity extends BaseActivity {

	ArrayList<SettingMenuItem> items;
	SettingMenuAdapter adapter;

	@ViewInject(R.id.listview)
	private ListView listView;

	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	/**
	 * The item is read from the adapter at the tapped position; a switch on a String uses equals
	 * and would throw NullPointerException on a null tag, but every tag set in initData is
	 * non-null.
	 */
	private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			SettingMenuItem item = (SettingMenuItem) parent.getAdapter().getItem(pos);
			Intent intent = new Intent();
			switch (item.tag) {
			case "update":
				intent.setClass(WalletSettingActivity.this, PayPasswordActivity.class);
				startActivity(intent);
				break;
			case "pattern":
				break;
			case "reset":
				break;
			}

			// Called after every tap, whatever its tag, so the list redraws from the current
			// items.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet_setting);
		initView();
		initData();
	}
	
	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("支付管理");
		mToolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void initData() {
		// The list is rebuilt each time this runs, and onCreate calls it once. Because the switch
		// reads tags, reordering these entries does not change what a tap does.
		items = new ArrayList<>();
		items.add(new SettingMenuItem("update", "修改支付密码", SettingMenuItem.SettingTypes.INTENT));
		items.add(new SettingMenuItem("reset", "忘记支付密码", SettingMenuItem.SettingTypes.INTENT));
		items.add(new SettingMenuItem("pattern", "手势密码", SettingMenuItem.SettingTypes.INTENT, true));

		adapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(settingClick);
	}
}
