/*
 * Runs the merchant's product management screen: a ViewPager of product-list fragments, a two-tab
 * cursor, and a filter panel with a category list and a keyword box. initData loads categories
 * from the server into the list shown in the filter panel. Choosing a category, entering a keyword
 * or pressing reset passes the filter to every fragment in fragmentList. The toolbar's filter
 * action shows and hides the panel, and tapping the blank area closes it.
 */
package com.weldedor.app.ui.store_manage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.fragment.MGoodsCategoryListFragment;
import com.weldedor.app.fragment.MProductListFragment;
import com.weldedor.app.util.TDevice;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MProductActivity extends BaseActivity{
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@ViewInject(R.id.tab_cursor)
	private View tabCursor;
	
	@ViewInject(R.id.viewpager)
	private ViewPager viewPager;
	
	@ViewInject(R.id.cate_list)
	private ListView cateList;
	
	@ViewInject(R.id.blank_view)
	private View blankView;
	
	@ViewInject(R.id.filter_box)
	private View filterBox;
	
	@ViewInject(R.id.btn_ok)
	private Button btnOk;

	@ViewInject(R.id.btn_all)
	private Button btnAll;

	@ViewInject(R.id.et_keyword)
	private EditText etKeyword;
	
	/**
	 * Pages of the pager, in order. Filter changes loop over this list so that every page gets the
	 * same filter.
	 */
	private List<MProductListFragment> fragmentList;
	/**
	 * Width of the tab cursor, equal to half the screen width. It is also the step used to move
	 * the cursor between tabs.
	 */
	private float cursorW;
	private int curViewPagerPosition = 0;
	
	/**
	 * Category rows shown by the adapter. fillData empties and refills this list in place, so the
	 * adapter keeps the same list object.
	 */
	private ArrayList<MyMenuItem> menus = new ArrayList<MyMenuItem>();
	/**
	 * Categories keyed by their numeric id. A later entry with the same id replaces an earlier
	 * one.
	 */
	private HashMap<Integer,MyMenuItem> hashMenus = new HashMap<Integer, MyMenuItem>();
	private CommonMenuAdapter adapter;
	
	private MGoodsCategoryListFragment categoryListFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mproduct);
		this.initView();
		this.initData();
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("产品管理");
		mToolbar.inflateMenu(R.menu.menu_mgoods);
		mToolbar.setOnMenuItemClickListener(onMenuItemClick);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initTab();
		fragmentList = new ArrayList<MProductListFragment>();
		// The empty status is stored in the fragment's arguments. It is the only page added here.
		addFragment("");
		// getItem returns the same instances kept in fragmentList, so the filter loops below act
		// on the fragments the pager shows.
		PagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragmentList.size();
			}
			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}
		};
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(pageChangeListener);
		
		adapter = new CommonMenuAdapter(this, menus, R.layout.list_cell_mscate);
		cateList.setAdapter(adapter);
		cateList.setOnItemClickListener(selectCate);
		
		blankView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterBox.setVisibility(View.GONE);
			}
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = etKeyword.getText().toString();
				// An empty keyword does nothing, and the filter panel stays open.
				if(keyword.length() > 0){
					for (MProductListFragment fragment : fragmentList) {
						fragment.setKeyword(keyword,true);
					}
					filterBox.setVisibility(View.GONE);
				}
			}
		});

		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keyword and category are reset to "" and "0", with false passed in both calls.
				// reload() then runs once per fragment after both resets.
				for (MProductListFragment fragment : fragmentList) {
					fragment.setKeyword("",false);
					fragment.setCid("0",false);
					fragment.reload();
				}
				etKeyword.setText("");
				filterBox.setVisibility(View.GONE);
			}
		});
		
	}
	
	@Override
	public void initData() {
		ApiHttpClient.get("Product/scate", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					JSONObject result = new JSONObject(new String(responseBody));
					JSONObject data = result.getJSONObject("data");
					fillData(data);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MProductActivity.this, "分类数据加载失败!", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				Toast.makeText(MProductActivity.this, "网络故障,请检查网络!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * A missing "cates", "name", "logo" or "id" key throws. initData catches that and shows a
	 * toast. If it fails partway, menus keeps only the rows read so far, and the adapter is not
	 * notified.
	 */
	private void fillData(JSONObject data) throws JSONException{
		JSONArray vcates = data.getJSONArray("cates");
		menus.clear();
		for(int i = 0; i < vcates.length(); i++){
			JSONObject cate = vcates.getJSONObject(i);
			String name = cate.getString("name");
			String logo = cate.getString("logo");
			int id = cate.getInt("id");
			// Each category becomes a menu item with no local icon. The logo URL goes into
			// httpIcon instead.
			MyMenuItem mitem = new MyMenuItem(id, name, null, 0, false);
			mitem.httpIcon = logo;
			menus.add(mitem);
		}
		for(MyMenuItem menu : menus){
			hashMenus.put(menu.id, menu);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void initTab(){
		// The cursor is half the screen wide and 4 pixels tall, one slot for each of the two tabs.
		// For example, a 1080-pixel screen gives a 540-pixel cursor.
		cursorW = TDevice.getScreenWidth() / 2.0f;
		LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams((int) cursorW, 4);
		tabCursor.setLayoutParams(sp_params);
		
		TextView t1 = (TextView) findViewById(R.id.text1);
		TextView t2 = (TextView) findViewById(R.id.text2);
		
		t1.setOnClickListener(new TabOnClickListener(0));
		t2.setOnClickListener(new TabOnClickListener(1));
	}
	
	private void addFragment(String status){
		MProductListFragment fragment = new MProductListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		fragment.setArguments(bundle);
		fragmentList.add(fragment);
	}
	
	android.support.v7.widget.Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
            case R.id.action_filter:
            	if(filterBox.getVisibility() == View.GONE){
            		filterBox.setVisibility(View.VISIBLE);
            	}else{
            		filterBox.setVisibility(View.GONE);
            	}
                break;
            }
            return false;
        }
    };
	
	/**
	 * Only onPageSelected acts. The cursor jumps to its slot when a page settles and does not
	 * follow the swipe.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		}

		@Override
        public void onPageSelected(int position) {
			int one = (int)cursorW;
			curViewPagerPosition = position;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabCursor.getLayoutParams());
			// The left margin is the page index times the cursor width, cut to an int. With a
			// 540-pixel cursor, page 0 gives 0 and page 1 gives 540.
			lp.setMargins(position*one, 0, 0, 0);
			tabCursor.setLayoutParams(lp);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};

	public class TabOnClickListener implements View.OnClickListener {
		private int index = 0;

		public TabOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	};
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	/**
	 * The category id is turned into text for the fragments, for example id 7 becomes "7". true is
	 * passed, unlike the reset path, and the panel then closes.
	 */
	private AdapterView.OnItemClickListener selectCate = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			MyMenuItem item = (MyMenuItem) parent.getAdapter().getItem(position);
			String cid = String.valueOf(item.id);
			for (MProductListFragment fragment : fragmentList) {
				fragment.setCid(cid,true);
			}
			filterBox.setVisibility(View.GONE);
		}
	};
	
}
