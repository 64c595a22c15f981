/*
 * Hosts the product section: a toolbar with a search box, and a tab strip over a ViewPager.
 * initView builds one ProductFragment per entry of the JSON array cached under
 * "cache_video_category", passing the entry's id as the "cid" argument and using its name as the
 * tab title. The search box starts SearchActivity for a result, and a returned keyword opens
 * ProductListActivity. No view is cached here, so every onCreateView rebuilds the lists and page
 * fragments.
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
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.PagerAdapter;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.ui.store.ProductListActivity;
import com.weldedor.app.ui.store.SearchActivity;
import com.weldedor.app.widget.SlideTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductMainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tab)
    private SlideTabView tabView;
    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;
    @ViewInject(R.id.tv_keyword)
    private TextView tvKeyword;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    private List<String> titles;
    private List<Fragment> fragments;
    private PagerAdapter adapter;

    /**
     * Request code matched in onActivityResult to route the search result.
     */
    private final int REQUEST_CODE_SEARCH = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_main, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        ViewUtils.inject(this, view);
        titles = new ArrayList<String>();
        fragments = new ArrayList<Fragment>();
        mToolbar.inflateMenu(R.menu.menu_fragment_home);
        tvKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, SearchActivity.class);
                intent.putExtra("keyword", "");
                intent.putExtra("type", "product");
                intent.putExtra("is_return", true);
                startActivityForResult(intent, REQUEST_CODE_SEARCH);
            }
        });
        // The category list comes from the app-wide cache, and its length sets how many tabs and
        // pages are built.
        JSONArray jaVCates = AppContext.getInstance().fCache.getAsJSONArray("cache_video_category");
        fragments.clear();
        // Name and id are both read before either list grows, so an entry missing either key is
        // skipped and titles stays index-aligned with fragments.
        for (int i = 0; i < jaVCates.length(); i++) {
            try {
                JSONObject joVCate = jaVCates.getJSONObject(i);
                String name = joVCate.getString("name");
                String id = joVCate.getString("id");
                ProductFragment fragment = new ProductFragment();
                Bundle args = new Bundle();
                args.putString("cid", id);
                fragment.setArguments(args);
                fragments.add(fragment);
                titles.add(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The child fragment manager nests the page fragments under this fragment.
        adapter = new PagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Runs after the adapter is set; titles supplies one label per page in the same order.
        tabView.initTab(titles, viewPager);

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so backing out of search opens nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                // The keyword read from the returned intent is passed on unchanged as
                // ProductListActivity's "keyword" extra.
                String keyword = data.getStringExtra("keyword");
                Intent intent = new Intent();
                intent.setClass(context, ProductListActivity.class);
                intent.putExtra("keyword", keyword);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
