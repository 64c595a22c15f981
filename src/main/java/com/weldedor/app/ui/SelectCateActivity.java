/*
 * Shows product categories fetched from the server in a grid and opens the product home for the
 * category the user taps. onCreate runs initView before initData, so the adapter exists before the
 * async response fills the list and notifies it. Tapping a cell passes the category id on and
 * closes this picker.
 */
package com.weldedor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.store.ProductHomeActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类选择
 */
public class SelectCateActivity extends Activity {
	private ArrayList<MyMenuItem> menus = new ArrayList<>();
	private HashMap<Integer, MyMenuItem> hashMenus = new HashMap<>();
	private CommonMenuAdapter adapter;
	@ViewInject(R.id.cate_grid)
	private GridView gridView;
	@ViewInject(R.id.iv_close)
	private ImageView ivClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_cate);
		initView();
		initData();
	}

	public void initView() {
		ViewUtils.inject(this);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectCateActivity.this.finish();
			}
		});
		// The adapter is built with the menus list that fillData later clears and refills, and
		// isGrid is set before the adapter is attached.
		adapter = new CommonMenuAdapter(this, menus, R.layout.list_cell_vcate_menu);
		adapter.isGrid = true;
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(clickMenu);
	}

	public void initData() {
		ApiHttpClient.get("Product/scate", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				JSONObject object;
				try {
					// Any JSONException, from a bad body or from fillData, is only logged, with no
					// message to the user.
					object = new JSONObject(new String(bytes));
					JSONObject data = object.getJSONObject("data");
					fillData(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				Toast.makeText(SelectCateActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private AdapterView.OnItemClickListener clickMenu = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MyMenuItem item = (MyMenuItem) parent.getAdapter().getItem(position);
			Intent intent = new Intent();
			// The id goes across as a string extra named cid, and finish then takes the picker off
			// the back stack.
			intent.putExtra("cid", String.valueOf(item.id));
			intent.setClass(SelectCateActivity.this, ProductHomeActivity.class);
			startActivity(intent);
			finish();
		}
	};

	private void fillData(JSONObject data) throws JSONException {
		// Expects data.cates to be an array of objects, each with name, logo and id. A missing
		// field throws out of the method before the adapter is notified.
		JSONArray vcates = data.getJSONArray("cates");
		// Clearing first means a repeated load replaces the list instead of appending to it.
		menus.clear();
		for(int i = 0; i < vcates.length(); i++) {
			JSONObject cate = vcates.getJSONObject(i);
			String name = cate.getString("name");
			String logo = cate.getString("logo");
			int id = cate.getInt("id");
			MyMenuItem mitem = new MyMenuItem(id, name, null, 0, false);
			// The logo string is set on httpIcon after construction, since the constructor is
			// given no icon.
			mitem.httpIcon = logo;
			menus.add(mitem);
		}
		for(MyMenuItem menu: menus) {
			hashMenus.put(menu.id, menu);
		}
		adapter.notifyDataSetChanged();
	}
}
