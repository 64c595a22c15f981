/*
 * A list screen built on BaseListActivity whose own setup only configures the toolbar: after the
 * base initView runs, it gets a fixed title and a back arrow that closes the activity.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseListActivity;

public class MagicianActivity extends BaseListActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        super.initView();
        // Injection has to run before mToolbar is used, because the @ViewInject field stays null
        // until then.
        ViewUtils.inject(this);
        mToolbar.setTitle("名师荟萃");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    protected AbsListView getListView() {
        return null;
    }
}
