package com.weldedor.app.base;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.weldedor.app.R;
import com.weldedor.app.ui.empty.EmptyLayout;

/**
 * A paged list. initView finds the list (id listview, or gridview when isGridView), the
 * error_layout and, as a SwipeFragment, an optional swiperefreshlayout, and sets the adapter from
 * getListAdapter().
 * Subclasses load a page in initData; scrolling to the footer while the adapter can load more
 * asks for the next page.
 */
public abstract class BaseListFragment<T> extends SwipeFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    protected ListBaseAdapter<T> mAdapter;
    protected AbsListView mListView;
    protected EmptyLayout mErrorLayout;
    protected boolean isGridView = false;

    protected abstract ListBaseAdapter<T> getListAdapter();

    @Override
    public void initView(View view) {
        super.initView(view);
        mListView = (AbsListView) view.findViewById(isGridView ? R.id.gridview : R.id.listview);
        mErrorLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
        mAdapter = getListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
    }

    @Override
    public void onRefresh() {
        if (mState != 1) {
            mAdapter.setState(1);
        }
        super.onRefresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mAdapter == null || mAdapter.getCount() == 0 || mState != 0) {
            return;
        }
        boolean atFooter = view.getLastVisiblePosition() >= mAdapter.getCount() - 1;
        int state = mAdapter.getState();
        if (atFooter && (state == 1 || state == 5)) {
            mCurrentPage++;
            mState = 2;
            mAdapter.setFooterViewLoading();
            initData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
