/*
 * Shows a ProductListFragment filtered by the optional "cid" and "keyword" extras, with a keyword
 * field that opens SearchActivity. initView creates the fragment with the initial filters. A
 * keyword returned from search rebuilds the arguments on that same fragment and reloads it from
 * page 1 through initData.
 */
package com.weldedor.app.ui.store;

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
import com.weldedor.app.fragment.ProductListFragment;

public class ProductListActivity extends BaseActivity {
    final private int REQUEST_CODE_SEARCH = 1;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_keyword)
    private TextView tvKeyword;

    /**
     * Both filters are optional; null means the filter is not sent to the fragment.
     */
    private String keyword;
    private String cid;

    ProductListFragment plFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_product_list);
        if (this.getIntent().hasExtra("keyword")) {
            this.keyword = this.getIntent().getStringExtra("keyword");
        }

        if (this.getIntent().hasExtra("cid")) {
            this.cid = this.getIntent().getStringExtra("cid");
        }
        // initData is not called here. It runs only after a search result, and it relies on
        // plFragment having been created in initView.
        initView();

    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.inflateMenu(R.menu.menu_activity_product);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle bundle = new Bundle();
        if (this.cid != null) {
            bundle.putString("cid", this.cid);
        }
        // An empty keyword counts as no keyword, so it is neither passed on nor shown.
        if (this.keyword != null && !this.keyword.equals("")) {
            bundle.putString("keyword", this.keyword);
            tvKeyword.setText(this.keyword);
        }
        plFragment = new ProductListFragment();
        plFragment.setArgs(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_box, plFragment);
        ft.commit();

        tvKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ProductListActivity.this, SearchActivity.class);
                intent.putExtra("keyword", "");
                intent.putExtra("type", "product");
                intent.putExtra("is_return", true);
                startActivityForResult(intent, REQUEST_CODE_SEARCH);
            }
        });
    }

    @Override
    public void initData() {
        // Builds a new bundle that keeps the original cid and the latest keyword. With an empty
        // keyword the bundle holds only cid, so clearing the search drops the text filter but
        // keeps the category.
        Bundle bundle = new Bundle();
        if (this.cid != null) {
            bundle.putString("cid", cid);
        }
        if (this.keyword != null && !this.keyword.equals("")) {
            bundle.putString("keyword", keyword);
        }
        this.plFragment.setArgs(bundle);
        // The page is reset to 1 before reloading, so a new search starts from its first page.
        plFragment.mCurrentPage = 1;
        plFragment.initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                keyword = intent.getStringExtra("keyword");
                // A non-empty keyword is shown in the field, while "" clears it, and initData then
                // leaves keyword out of the bundle. The extra must be present, since length() is
                // called on it.
                if (keyword.length() > 0) {
                    tvKeyword.setText(keyword);
                } else {
                    tvKeyword.setText("");
                }
                initData();
                break;
        }
    }

}
