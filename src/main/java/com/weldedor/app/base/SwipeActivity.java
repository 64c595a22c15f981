/*
 * initView hooks up the optional refresh layout, and onRefresh resets the inherited mCurrentPage
 * to 1, sets mState to 1 and calls initData. The subclass must call executeOnLoadFinish once
 * loading ends, to stop the spinner and return mState to 0.
 */
package com.weldedor.app.base;

import android.support.v4.widget.SwipeRefreshLayout;

import com.weldedor.app.R;

/**
 * An activity whose layout may hold a SwipeRefreshLayout (id swiperefreshlayout); pulling it
 * reloads from page 1.
 */
public abstract class SwipeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    @Override
    public void onRefresh() {
        // State 1 means a reload is running, so a second pull is ignored.
        if (mState == 1) {
            return;
        }
        mCurrentPage = 1;
        mState = 1;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        initData();
    }

    protected void executeOnLoadFinish() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Until this runs, mState stays 1 and later pulls do nothing.
        mState = 0;
    }
}
