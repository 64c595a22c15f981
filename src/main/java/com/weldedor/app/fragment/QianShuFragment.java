/*
 * Shows a tabbed video section whose tabs come from a cached category JSON array. Each entry that
 * has both a name and an id yields one VideoListFragment, which receives the id as "qs_cid", plus
 * one tab title at the same index. The tab strip is bound to the same ViewPager that holds those
 * pages. Tapping the keyword bar opens SearchActivity for a result, and a returned non-empty
 * keyword is passed to the hosting MainActivity, which switches to its store tab. Scan results
 * arriving through the same result callback are handed to QrcodeHandler.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.PagerAdapter;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.store.SearchActivity;
import com.weldedor.app.util.QrcodeHandler;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.OverflowPopMenu;
import com.weldedor.app.widget.SlideTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QianShuFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {

	@ViewInject(R.id.logo_box)
	private ImageView logoBox;

	@ViewInject(R.id.tv_title)
	private TextView tvTitle;

	@ViewInject(R.id.tv_keyword)
	private TextView tvKeyword;

	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;

	@ViewInject(R.id.tab)
	private SlideTabView tabView;

	@ViewInject(R.id.view_pager)
	private ViewPager viewPager;

	private List<String> titles;
	private List<Fragment> fragments;
	private PagerAdapter adapter;

	// 搜索请求码
	private final int REQUEST_CODE_SEARCH = 1;

	private OverflowPopMenu overflowPopMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qianshu_video, container,
				false);
		initView(view);
		return view;
	}

	@Override
	public void initView(View view) {
		// Injection must run first, because the annotated view fields stay null until this call
		// binds them to the inflated view.
		ViewUtils.inject(this, view);
		titles = new ArrayList<String>();
		fragments = new ArrayList<Fragment>();

		logoBox.setVisibility(View.VISIBLE);

		mToolbar.inflateMenu(R.menu.menu_fragment_home);// 设置右上角的填充菜单

		tvKeyword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SearchActivity.class);
				// SearchActivity opens with an empty keyword and is_return set to true, and the
				// chosen keyword is read back in onActivityResult under REQUEST_CODE_SEARCH.
				intent.putExtra("keyword", "");
				intent.putExtra("is_return", true);
				startActivityForResult(intent, REQUEST_CODE_SEARCH);
			}
		});

		//启动从分类目录里获得数据,Tab显示
		JSONArray jaVCates = AppContext.getInstance().fCache.getAsJSONArray("cache_qianshu_cate");
		fragments.clear();
		// Both getString calls run before anything is added, so an entry that throws is skipped
		// whole, and fragments and titles keep equal length and matching indexes. Example: with
		// three entries where the second lacks "id", two pages and two tabs are built.
		for (int i = 0; i < jaVCates.length(); i++) {
			try {
				JSONObject joVCate = jaVCates.getJSONObject(i);
				String name = joVCate.getString("name");
				String id = joVCate.getString("id");
				VideoListFragment fragment = new VideoListFragment();
				Bundle bundle = new Bundle();
				bundle.putString("qs_cid", id);
				fragment.setArguments(bundle);
				fragments.add(fragment);
				titles.add(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		adapter = new PagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// The titles are bound to the same ViewPager that holds the adapter, so tab i shows the
		// page built from category i.
		tabView.initTab(titles, viewPager);
		initOverflowMenu();
	}

	private void initOverflowMenu() { // 初始化右上角弹出菜单
		ArrayList<MyMenuItem> items = new ArrayList<MyMenuItem>();
		overflowPopMenu = new OverflowPopMenu(getActivity(), items);
		overflowPopMenu.setListener(onOverflowMenuItemClick);
	}

	private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {

		@Override
		public void onOverflowMenuItemClick(MyMenuItem item) {
			if (item.clz != null) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), item.clz);
				startActivity(intent);
			} else {
				switch (item.id) {
				case 1:

					break;

				case 2:

					break;
				}
			}
			overflowPopMenu.dismiss();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results are ignored unless the called screen returned RESULT_OK along with data.
		if (intent != null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SEARCH:
				String keyword = intent.getStringExtra("keyword");
				// Only a keyword of at least one character leads to the store tab.
				if (keyword.length() >= 1) {

					search(keyword);
				}
				break;

			case UIHelper.REQUEST_CODE_QRCODE_SCAN: // 扫码结果
				String result = intent
						.getStringExtra("SCAN_RESULT");

				QrcodeHandler handler = new QrcodeHandler(getActivity());
				handler.parse(result);
				break;
			}
		}
	}

	/**
	 * The host must be a MainActivity, since it is cast directly. The keyword is stored on the
	 * activity first, then tab index 1 is selected and onTabChanged is called with the store
	 * string.
	 */
	public void search(String keyword) {
		MainActivity activity = (MainActivity) getActivity();
		activity.storeKeyword = keyword;
		activity.getmTabHost().setCurrentTab(1);
		activity.getmTabHost().onTabChanged(getString(R.string.store));
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

}
