/*
 * Hosts a swipeable list under a toolbar on the BaseListActivity base, loading the
 * activity_sub_chat_list layout before views are set up.
 */
package com.weldedor.app.ui.message;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.AbsListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseListActivity;
import com.weldedor.app.widget.SwipeListView;

public class SubChatListActivity extends BaseListActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.listview)
    private SwipeListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_chat_list);

        Bundle bundle = getIntent().getExtras();
        bundle.getString("title");
        bundle.getString("type");

        initView();
        initData();
    }

    @Override
    public void initView() {
        super.initView();
        ViewUtils.inject(this);
    }

    @Override
    protected AbsListView getListView() {
        // Returns the injected SwipeListView, which is null until initView has run
        // ViewUtils.inject.
        return listView;
    }

    @Override
    public void initData() {

    }
}
