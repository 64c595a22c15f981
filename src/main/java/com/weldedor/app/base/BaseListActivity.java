/*
 * Adds load-more paging to a swipe activity: when scrolling settles with the adapter's footer in
 * the last visible slot, it asks for the next page.
 */
package com.weldedor.app.base;

import android.widget.AbsListView;

public abstract class BaseListActivity extends SwipeActivity implements AbsListView.OnScrollListener{
	@Override
	public void initView() {
		super.initView();
	}
	
	/**
	 * Returning null makes onScrollStateChanged exit at once, so paging only runs in subclasses
	 * that return their adapter.
	 */
	protected ListBaseAdapter getAdapter() {
		return null;
	}
	
	protected abstract AbsListView getListView();
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		//滚动到0的位置
		getListView().setSelection(0);
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (getAdapter() == null || getAdapter().getCount() == 0)
			return;
		if(mState == 2 || mState == 1)
			return;
		boolean scrollEnd = false;
		try {
			if (view.getPositionForView(getAdapter().getFooterView())== view.getLastVisiblePosition())
				scrollEnd = true;
		} catch (Exception e) {
		}
		if (mState == 0 && scrollEnd) {
			if (getAdapter().getState() == 1|| getAdapter().getState() == 5) {
				mCurrentPage++;
				// Setting mState to 2 before initData makes later scroll events return early until
				// the state changes again.
				mState = 2;
				initData();
				getAdapter().setFooterViewLoading();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

}
