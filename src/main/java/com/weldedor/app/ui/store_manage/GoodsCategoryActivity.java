/*
 * Hosts a goods-category list fragment and hands the picked category back to whichever screen
 * started it for a result. initView places MGoodsCategoryListFragment in the fragment_box
 * container. When that fragment reports a pick through its Callback, select returns the category's
 * "name" and "id" and closes this screen.
 */
package com.weldedor.app.ui.store_manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.MGoodsCategoryListFragment;
import com.weldedor.app.model.GoodsCategory;

public class GoodsCategoryActivity extends BaseActivity implements MGoodsCategoryListFragment.Callback {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        this.initView();
        this.initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("商品分类");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //设置fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fragment.instantiate builds the fragment by class name and gives it no arguments bundle.
        Fragment fragment = Fragment.instantiate(this, MGoodsCategoryListFragment.class.getCanonicalName());
        ft.replace(R.id.fragment_box,fragment);
        ft.commit();

    }

    @Override
    public void initData() {

    }

    /**
     * Callers that started this screen for a result read the choice from the "name" and "id"
     * string extras, both taken straight from the category. The result code is RESULT_OK. Pressing
     * back instead leaves the result unset.
     */
    @Override
    public void select(GoodsCategory category) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("name", category.name);
        bundle.putString("id", category.id);
        intent.putExtras(bundle);
        this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
