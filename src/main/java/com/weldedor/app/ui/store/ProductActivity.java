/*
 * Shows a product in a tabbed pager with a detail fragment, a web page for Store/mybind, and a
 * third tab that stays hidden until member info reports a store account. onCreate requires a
 * non-empty "id". initView builds the first two fragments and all three titles. initData then
 * fetches Member/info, and when is_store is true, fillData appends a wholesaler web fragment and
 * reveals the third tab.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.adapter.PagerAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.ProductDetailFragment;
import com.weldedor.app.fragment.WebviewFragment;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.widget.SlideTabView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tab)
    private SlideTabView tabView;
    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;

    private List<String> titles;
    private List<Fragment> fragments;
    private PagerAdapter adapter;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_product);
        checkLogin();
        this.id = this.getIntent().getStringExtra("id");
        // A missing or empty id closes the screen before any view is injected or any request is
        // sent.
        if (id == null || id.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titles = new ArrayList<>();
        fragments = new ArrayList<>();
        initTab();
    }

    private void initTab() {
        // Room for three tabs, each 150dp wide.
        tabView.setMaxCount(3);
        tabView.setWidth((int) TDevice.dpToPixel(150));
        tabView.setTxtSize(14);
        WebviewFragment buyFragment = new WebviewFragment();
        buyFragment.cache = true;
        Bundle buyBundle = new Bundle();
        buyBundle.putString("url", "Store/mybind");
        buyFragment.setArguments(buyBundle);

        ProductDetailFragment productFragment = new ProductDetailFragment();
        Bundle pArgs = new Bundle();
        pArgs.putString("id", id);
        productFragment.setArguments(pArgs);

        // Fragment order must match the title order: index 0 is the product detail and index 1 is
        // the store page. Index 2 exists only after fillData.
        fragments.add(productFragment);
        fragments.add(buyFragment);

        titles.add("产品");
        titles.add("商家");
        titles.add("其他");

        adapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        tabView.initTab(titles, viewPager);
        // Three titles are registered but only two fragments exist at this point, so the third tab
        // is hidden until a page backs it.
        tabView.getTextViews().get(2).setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        ApiHttpClient.get("Member/info", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    // Only status 1 fills data. Any other status, or a parse error, leaves the
                    // two-tab layout.
                    if (object.getInt("status") == 1) {
                        JSONObject data = object.getJSONObject("data");
                        fillData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ProductActivity.this, "网络故障!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A missing is_store throws JSONException, which the caller catches. Every call that sees
     * is_store true appends one more fragment, and here it is called once per onCreate.
     */
    private void fillData(JSONObject data) throws JSONException {
        if (data.getBoolean("is_store")) {
            WebviewFragment otherFragment = new WebviewFragment();
            otherFragment.cache = true;
            Bundle args = new Bundle();
            String url = "Product/wholesaler/id/" + id;
            args.putString("url", url);
            otherFragment.setArguments(args);
            fragments.add(otherFragment);
            // The adapter is notified first so the pager knows about the third page before its tab
            // becomes visible.
            adapter.notifyDataSetChanged();
            tabView.getTextViews().get(2).setVisibility(View.VISIBLE);
        }
    }
}
