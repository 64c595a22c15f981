/*
 * Builds a fixed list of settings rows, shows them in a list and dispatches taps by each row's tag
 * string. The rows are also indexed by tag in hashItems, so the background cache tasks can find
 * the cache row, rewrite its info text and refresh the adapter. Cache size is computed on an
 * AsyncTask when the screen opens and again after a confirmed clear. Logout and cache clearing
 * each ask for confirmation first, while the other rows open their screens or start the update
 * check.
 */
package com.weldedor.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.SettingMenuItem;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.member.ChangePwdActivity;
import com.weldedor.app.util.DataCleanManager;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.util.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设置
 *
 */
public class SettingActivity extends BaseActivity{
	@ViewInject(R.id.listview)
	private ListView listView;
	ArrayList<SettingMenuItem> items;
	SettingMenuAdapter adapter;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	/**
	 * Maps each row tag to its item. The tags added in initData are distinct, so no entry is
	 * overwritten.
	 */
	private HashMap<String, SettingMenuItem> hashItems = new HashMap<>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		initData();
	}
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("设置");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initData() {
		items = new ArrayList<SettingMenuItem>();
		items.add(new SettingMenuItem("password", "修改登录密码", SettingMenuItem.SettingTypes.INTENT));
		items.add(new SettingMenuItem("message", "消息提醒", SettingMenuItem.SettingTypes.INTENT));
		items.add(new SettingMenuItem("privacy", "隐私设置", SettingMenuItem.SettingTypes.INTENT));
		// The cache row starts with a placeholder info text, which calcCacheSize replaces once the
		// size is known.
		items.add(new SettingMenuItem("cache", "清理缓存", SettingMenuItem.SettingTypes.INTENT, true, "计算中..."));
		items.add(new SettingMenuItem("update", "检查更新", SettingMenuItem.SettingTypes.INTENT));
		items.add(new SettingMenuItem("about", "关于示例应用", SettingMenuItem.SettingTypes.INTENT));
		items.add(new SettingMenuItem("logout", "退出登陆", SettingMenuItem.SettingTypes.INTENT, true));
		for(SettingMenuItem item: items) {
			hashItems.put(item.tag, item);
		}
		adapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
		adapter.setItems(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(settingClick);
		// Started last, after the map is filled and the adapter attached, because onPostExecute
		// looks up the cache row and refreshes that adapter.
		calcCacheSize();
	}

	/**
	 * Sizing runs in doInBackground, off the UI thread. Any exception becomes an unknown-size
	 * label instead of a failure, and onPostExecute applies the result on the UI thread.
	 */
	private void calcCacheSize() {
		AsyncTask<String, Integer, String> at = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				String size;
				try {
					size = DataCleanManager.getTotalCacheSize(SettingActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					size = "未知";
				}
				return size;
			}

			@Override
			protected void onPostExecute(String result) {
				// get("cache") relies on the row that initData put into hashItems under that tag.
				hashItems.get("cache").info = result;
				adapter.notifyDataSetChanged();
			}
		};
		at.execute();
	}

	private void cleanCache() {
		AsyncTask<String, Integer, String> at = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				String size;
				try {
					// Clears first and then measures again, so the row shows what is left after
					// clearing. An exception in either step yields the unknown label.
					DataCleanManager.clearAllCache(SettingActivity.this);
					size = DataCleanManager.getTotalCacheSize(SettingActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					size = "未知";
				}
				return size;
			}

			@Override
			protected void onPostExecute(String result) {
				// Closes the progress indicator that the cache confirm dialog opened before
				// calling cleanCache.
				UIHelper.endProcess();
				hashItems.get("cache").info = result;
				adapter.notifyDataSetChanged();
			}
		};
		at.execute();
	}

	private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SettingMenuItem item = (SettingMenuItem)parent.getAdapter().getItem(position);
			// Dispatches on the row tag rather than the position, so reordering items in initData
			// does not change which action a row runs.
			switch (item.tag) {
				case "logout":
					DialogHelp.getConfirmDialog(SettingActivity.this, "确定要退出登录吗?",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Logout runs only after the user confirms, and the activity
									// then finishes.
									AppContext.getInstance().logout();
									finish();
								}
							}).show();
					break;
				case "about":
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, AboutActivity.class);
					startActivity(intent);
					break;
				case "password":
					Intent intent1 = new Intent();
					intent1.setClass(SettingActivity.this, ChangePwdActivity.class);
					startActivity(intent1);
					break;
				case "privacy":
					Intent intent2 = new Intent();
					intent2.setClass(SettingActivity.this, PrivacySettingActivity.class);
					startActivity(intent2);
					break;
				case "message":
					Intent intent3 = new Intent();
					intent3.setClass(SettingActivity.this, MessageSettingActivity.class);
					startActivity(intent3);
					break;
				case "cache":
					DialogHelp.getConfirmDialog(SettingActivity.this, "确定要清除缓存文件?", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UIHelper.startProcess(SettingActivity.this, "正在清理...");
							cleanCache();
						}
					}).show();
					break;
				case "update":
					UpdateManager.getUpdateManager().checkAppUpdate(SettingActivity.this, true);
					break;
				case "manage":
					Intent intent4 = new Intent();
					String url = "http://www.shop.example:8000/index.php/manage";
					intent4.putExtra("url", url);
					intent4.setClass(SettingActivity.this, WebBrowserActivity.class);
					startActivity(intent4);
					break;
			}
		}
	};

}
