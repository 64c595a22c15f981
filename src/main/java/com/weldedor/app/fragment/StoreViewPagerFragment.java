/*
 * Hosts a three-page pager of list fragments under a toolbar and a tab strip with a sliding cursor
 * view. initView injects the views, wires the toolbar menu and tab clicks, and measures the cursor
 * width. It then builds the child fragments and an adapter that hands them out by position. Page
 * changes move the cursor by page index times the measured width and toggle the first menu item. A
 * shared params map carries the search keyword: a search result stores it and sends the map out as
 * an ordered broadcast, and the map action hands the same map on.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.ui.store.SearchActivity;
import com.weldedor.app.ui.store.StoreMapActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreViewPagerFragment extends BaseFragment {

    /*******业务模块 start********/
    private int cursorW;
    /**
     * Serves the prebuilt instances in fragmentList; it is created only after that list is filled,
     * because getCount reads its size.
     */
    private PagerAdapter pagerAdapter;
    /**
     * List order fixes the page indices: 0 is the store list, 1 is the goods list, 2 is the
     * service list.
     */
    private List<BaseListFragment> fragmentList;
    /*******业务模块 end********/

    /*******参数模块 start********/
    private int curViewPagerPosition = 0;
    /**
     * Shared filter map; in this class only "keyword" is written, and only from a search result.
     */
    private HashMap<String,String> params = new HashMap<>();
    /**
     * Matched in onActivityResult to recognise the search screen's reply.
     */
    private final int REQUEST_CODE_SEARCH = 1;
    /**** 参数模块 end*****/

    /**绑定component**/
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.tab_cursor)
    private View tabCursor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails attachment early, before any view setup, when the host activity is not an
        // AppCompatActivity.
        if (!(activity instanceof AppCompatActivity))
            throw new IllegalStateException("Activity must extends AppCompatActivity.");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_view_pager, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        // Injection must come first, because the annotated fields stay null until it runs.
        ViewUtils.inject(this, view);
        mToolbar.inflateMenu(R.menu.menu_fragment_store);
        mToolbar.setNavigationIcon(R.drawable.ic_home_white_24dp);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        initTab(view);
        fragmentList = new ArrayList<>();
        addFragment();
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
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
        // The page listener is added only after this call, so this initial selection does not run
        // the cursor or menu logic.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * 初始化顶部tab
     * @param view
     */
    private void initTab(View view){
        // The width is only known after layout; the listener removes itself on the first pass so
        // it is measured once, and cursorW stays 0 until then.
        ViewTreeObserver vto = tabCursor.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tabCursor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                cursorW = tabCursor.getWidth();
            }
        });
        TextView t1 = (TextView)view.findViewById(R.id.text1);
        TextView t2 = (TextView)view.findViewById(R.id.text2);
        TextView t3 = (TextView) view.findViewById(R.id.text3);
        // Tab indices match the order in fragmentList, so each label selects its own page.
        t1.setOnClickListener(new TabOnClickListener(0));
        t2.setOnClickListener(new TabOnClickListener(1));
        t3.setOnClickListener(new TabOnClickListener(2));
    }

    /**
     * 为实现页面滑动动画的Tab
     */
    public class TabOnClickListener implements View.OnClickListener {
        private int index=0;
        public TabOnClickListener(int i){
            index=i;
        }
        @Override
        public void onClick(View v) {
            // Changing the page fires pageChangeListener, which moves the cursor and updates the
            // menu.
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * 添加fragment，用于viewPager适配
     */
    private void addFragment(){
        // Both StoreListFragment instances are the same class; only the third gets "type" set to
        // "service", while the other two get empty bundles.
        StoreListFragment storeListFragment = new StoreListFragment();
        StoreGoodsListFragment goodsListFragment = new StoreGoodsListFragment();
        StoreListFragment serviceListFragment = new StoreListFragment();

        Bundle bundle = new Bundle();
        Bundle bundle_goods = new Bundle();
        Bundle bundle_service = new Bundle();
        storeListFragment.setArguments(bundle);
        goodsListFragment.setArguments(bundle_goods);
        bundle_service.putString("type", "service");
        serviceListFragment.setArguments(bundle_service);

        fragmentList.add(storeListFragment);
        fragmentList.add(goodsListFragment);
        fragmentList.add(serviceListFragment);
    }

    private void updateParams(){
        // Ordered broadcast carrying the whole params map under "params", with no receiver
        // permission; it needs an attached activity because it goes through getActivity().
        Intent broadcast = new Intent("com.soulin123.action.STORE_PARAMS_UPDATE");
        Bundle extras = new Bundle();
        extras.putSerializable("params",params);
        broadcast.putExtras(extras);
        getActivity().sendOrderedBroadcast(broadcast,null);
    }

    /**
     * toolbar函数
     **/
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for every item, so each click counts as handled even when no case
            // matches.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            switch (menuItem.getItemId()) {
                case R.id.action_map: {
                    // The map shows the stores of the list's current filters.
                    intent.setClass(getActivity(), StoreMapActivity.class);
                    bundle.putSerializable("params", params);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                }
                case R.id.action_search: {
                    intent.setClass(getActivity(), SearchActivity.class);
                    // The keyword is null until a search has returned one; is_return asks the
                    // search screen to reply instead of navigating on.
                    bundle.putString("keyword",params.get("keyword"));
                    bundle.putString("type", "store");
                    bundle.putBoolean("is_return", true);
                    intent.putExtras(bundle);
                    // The reply comes back to onActivityResult with REQUEST_CODE_SEARCH.
                    startActivityForResult(intent, REQUEST_CODE_SEARCH);
                }

            }
            return true;
        }
    };

    /**** 监听函数 start *****/
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            int one = cursorW;// 页卡1 -> 页卡2 偏移量
            curViewPagerPosition = position;
            // The copy keeps the cursor's width and height; setMargins then zeroes the top, right
            // and bottom margins and sets only the left one.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabCursor.getLayoutParams());
            // The left margin is the page index times the cursor width: with cursorW 120, page 2
            // gets a 240 px margin and page 0 gets 0.
            lp.setMargins(position * one, 0, 0, 0);
            tabCursor.setLayoutParams(lp);

            // Hides the first menu item while the goods page is shown and shows it again on the
            // other pages.
            if(position == 1) {
                mToolbar.getMenu().getItem(0).setVisible(false);
            } else {
                mToolbar.getMenu().getItem(0).setVisible(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the search request is handled; a cancelled search or any other code leaves params
        // unchanged.
        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                if(resultCode == Activity.RESULT_OK) {
                    String keyword = data.getStringExtra("keyword");
                    // Replaces any earlier keyword, then broadcasts the whole map so the change
                    // reaches its listeners.
                    params.put("keyword",keyword);
                    updateParams();
                }
        }
    }
    /**** 监听函数 end *****/

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
