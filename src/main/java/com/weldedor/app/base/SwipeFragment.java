/*
 * Shares the inherited mState and mCurrentPage with subclasses. A pull shows the spinner, resets
 * to page 1, sets mState to 1 and calls initData. The subclass then calls executeOnLoadFinish to
 * hide the spinner and set mState back to 0, which is the only shown path that lets another
 * refresh start.
 */
package com.weldedor.app.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.weldedor.app.R;

/**
 * A fragment whose layout may hold a SwipeRefreshLayout (id swiperefreshlayout); pulling it
 * reloads from page 1.
 */
public class SwipeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void initView(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    @Override
    public void onRefresh() {
        // A reload is already running (state 1), so the pull is ignored.
        if (mState == 1) {
            return;
        }
        // Safe without a refresh layout: the spinner call is skipped when the layout was not
        // found.
        setSwipeRefreshLoadingState();
        mCurrentPage = 1;
        mState = 1;
        initData();
    }

    protected void setSwipeRefreshLoadingState() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Subclasses call this when a load ends; without it mState stays 1 and every later pull is
     * ignored.
     */
    protected void executeOnLoadFinish() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mState = 0;
    }
}
