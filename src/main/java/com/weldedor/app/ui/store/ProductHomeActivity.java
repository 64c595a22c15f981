/*
 * Hosts a ProductFragment for the category in "cid", under a keyword field. Tapping the field
 * opens SearchActivity for a result, and a returned keyword opens ProductListActivity for that
 * search. The cid extra is required; if it is missing or empty, the screen closes with a toast.
 */
package com.weldedor.app.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.ProductFragment;

public class ProductHomeActivity extends BaseActivity {
    /**
     * Matched in onActivityResult to recognize the search screen's answer.
     */
    final private int REQUEST_CODE_SEARCH = 1;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_keyword)
    private TextView tvKeyword;

    private String keyword = "";
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_product_home);
        // The cid reaches the fragment only through its arguments bundle.
        this.cid = getIntent().getStringExtra("cid");
        if (cid == null || cid.equals("")) {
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
        ProductFragment productFg = new ProductFragment();

        Bundle bundle = new Bundle();
        bundle.putString("cid", cid);
        productFg.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_box, productFg);
        ft.commit();

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.inflateMenu(R.menu.menu_fragment_product);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opens search with an empty keyword, type "product" and is_return true, and waits for a
        // keyword to come back.
        tvKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ProductHomeActivity.this, SearchActivity.class);
                intent.putExtra("keyword", "");
                intent.putExtra("type", "product");
                intent.putExtra("is_return", true);
                startActivityForResult(intent, REQUEST_CODE_SEARCH);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than OK, such as backing out of search, does nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                // The new list screen receives only the keyword, not this screen's cid, so its
                // results are not limited to this category.
                keyword = intent.getStringExtra("keyword");
                Intent intent2 = new Intent();
                intent2.putExtra("keyword", keyword);
                intent2.setClass(this, ProductListActivity.class);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void initData() {
    }

}
