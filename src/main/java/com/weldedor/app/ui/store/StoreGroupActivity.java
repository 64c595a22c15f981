/*
 * Shows an otherwise empty screen whose toolbar title comes from the "name" intent extra, with a
 * back icon that closes it. initData has no work to do, so all setup happens in initView after
 * injection.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

public class StoreGroupActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_group);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        // The title is read from the launching intent; it is not fetched.
        String name = getIntent().getStringExtra("name");
        mToolbar.setTitle(name);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
    }
}
