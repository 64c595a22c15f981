/*
 * Hosts StoreGoodsListFragment inside a toolbar screen and hands it the extras this activity was
 * started with. For example, StoreActivity starts it with the "store" key set to the store id. The
 * filter label forwards taps to the fragment. When the fragment reports a chosen item through the
 * Callback, the activity returns that Goods as its result and closes.
 */
package com.weldedor.app.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.StoreGoodsListFragment;
import com.weldedor.app.model.Goods;

/**
 * 商家商品列表
 *
 */
public class StoreGoodsListActivity extends BaseActivity implements StoreGoodsListFragment.Callback {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.tv_filter)
    private TextView tvFilter;

    private StoreGoodsListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_goods_list);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("商品列表");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment = new StoreGoodsListFragment();
        Bundle bundle = getIntent().getExtras();
        // Started without extras, the fragment gets no arguments at all rather than an empty
        // Bundle.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        // replace rather than add keeps only one list fragment in the container.
        ft.replace(R.id.fragment_box, fragment);
        ft.commit();

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.toggleFilter();
            }
        });

    }

    @Override
    public void initData() {
    }

    @Override
    public void select(Goods goods) {
        Intent intent = new Intent();
        intent.putExtra("goods", goods);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
