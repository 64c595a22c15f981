/*
 * Shows pages of category grids in a ViewPager with a row of dot indicators that marks the
 * selected page. Callers add pages with addCategorys, then call show, which sizes the dot row to
 * the page list, attaches the pager adapter and restores the selected page. When the user swipes,
 * the page listener stores the new index and posts a message, and the handler repaints the dots
 * from currentIndex.
 */
package com.weldedor.app.widget.slider;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weldedor.app.R;
import com.weldedor.app.model.CommonCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CategoryIndicatorView extends RelativeLayout {

	private Context context;
	public static final int INDICATE_ARROW_ROUND_STYLE = 0;
	public static final int INDICATE_USERGUIDE_STYLE = 1;

	private ViewPager viewPager;
	private LinearLayout indicateLayout;
	private Handler refreshHandler;
	private ArrayList<View> viewList = new ArrayList<View>();
	private AdapterView.OnItemClickListener listener;
	/**
	 * Page count captured by the last show() call; refreshIndicateView loops over this count, so
	 * pages added later get no dot until show() runs again.
	 */
	private int totelCount = 0;
	/**
	 * Selected page index, kept between show() calls so a rebuild returns to the same page.
	 */
	private int currentIndex = 0;
	private int indicatorStyle = INDICATE_ARROW_ROUND_STYLE;

	public CategoryIndicatorView(Context context) {
		super(context);
		init(context);
	}

	public CategoryIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.category_indicator_layout, this);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		indicateLayout = (LinearLayout) findViewById(R.id.indicater_layout);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		refreshHandler = new ScrollIndicateHandler(this);
	}

	/**
	 * For example, three addCategorys calls followed by show() create three dots, attach three
	 * pages and leave page 0 selected with the focused dot.
	 */
	public void show() {
		totelCount = viewList.size();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicateLayout.getLayoutParams();

		indicateLayout.setLayoutParams(params);
		indicateLayout.removeAllViews();
		// Each dot starts as a blank ImageView; refreshIndicateView gives it its drawable
		// afterwards.
		for (int index = 0; index < totelCount; index++) {
			View indicator = new ImageView(getContext());
			indicateLayout.addView(indicator, index);
		}
		// Only the queued repaint matters here, because handleMessage ignores the message code.
		refreshHandler.sendEmptyMessage(currentIndex);
		viewPager.setAdapter(new MyPagerAdapter(viewList));
		// Passing false jumps straight to the page without a scroll animation.
		viewPager.setCurrentItem(currentIndex, false);
	}

	/**
	 * Expects the first totelCount children of indicateLayout to be ImageViews, as show() builds
	 * them.
	 */
	protected void refreshIndicateView() {
		for (int index = 0; index < totelCount; index++) {
			ImageView imageView = (ImageView) indicateLayout.getChildAt(index);
			if (currentIndex == index) {				
				imageView.setBackgroundResource(R.drawable.indicator_focus);				
			} else {				
				imageView.setBackgroundResource(R.drawable.indicator);				
			}
		}
	}

	/**
	 * Holds the view through a weak reference so queued messages don't keep it alive; if it has
	 * been collected, the message is dropped.
	 */
	private static class ScrollIndicateHandler extends Handler {

		private final WeakReference<CategoryIndicatorView> scrollIndicateViewRef;

		public ScrollIndicateHandler(CategoryIndicatorView scrollIndicateView) {
			scrollIndicateViewRef = new WeakReference<CategoryIndicatorView>(
					scrollIndicateView);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CategoryIndicatorView scrollIndicateView = scrollIndicateViewRef
					.get();
			if (scrollIndicateView != null) {
				scrollIndicateView.refreshIndicateView();
			}
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int index) {
			// Set before posting so the repaint reads the new index.
			currentIndex = index;
			refreshHandler.sendEmptyMessage(index);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Each call adds one page, a five-column grid of the given categories using this listener for
	 * clicks; it appears only after show().
	 */
	public void addCategorys(ArrayList<CommonCategory> cates,AdapterView.OnItemClickListener listener) {
		GridView cateGrid = new GridView(context);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT);
		cateGrid.setLayoutParams(lp);
		cateGrid.setColumnWidth(64);
		cateGrid.setNumColumns(5);
		cateGrid.setVerticalSpacing(10);
		cateGrid.setHorizontalSpacing(10);
		IndexStoreCateAdapter adapter = new IndexStoreCateAdapter(context, cates, R.layout.grid_cell_product_category);
		cateGrid.setAdapter(adapter);
		cateGrid.setOnItemClickListener(listener);
		viewList.add(cateGrid);		
	}

	/**
	 * Only empties the page list; the pager and dots keep showing the old pages until show() runs
	 * again.
	 */
	public void clear() {
		viewList.clear();
	}
	
	public void setListener(AdapterView.OnItemClickListener listener){
		this.listener = listener;
	}
}
