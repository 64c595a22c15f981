package com.weldedor.app.widget.slider;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weldedor.app.R;
import com.weldedor.app.util.TDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner: a pager of views with a row of indicator dots at the bottom. Subclasses add the pages
 * with addViewItem; show() then builds the pager and the dots.
 */
public class ImageIndicatorView extends RelativeLayout {

    public interface OnItemClickListener {
        void OnItemClick(View view, int position);
    }

    private ViewPager viewPager;
    private LinearLayout indicateLayout;
    private List<View> viewList = new ArrayList<View>();
    private OnItemClickListener onItemClickListener;
    /** A RelativeLayout rule placing the dots along the bottom edge. */
    private int indicatePosition = RelativeLayout.CENTER_HORIZONTAL;
    private int currentIndex = 0;

    public ImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        indicateLayout = new LinearLayout(context);
        indicateLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(indicateLayout, indicateLayoutParams());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                refreshIndicateView();
            }
        });
    }

    private LayoutParams indicateLayoutParams() {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(indicatePosition);
        lp.setMargins((int) TDevice.dpToPixel(10), 0, (int) TDevice.dpToPixel(10), (int) TDevice.dpToPixel(8));
        return lp;
    }

    /**
     * Adds one page. A tap on it is reported with its index.
     */
    protected void addViewItem(View view) {
        final int position = viewList.size();
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.OnItemClick(v, position);
                }
            }
        });
        viewList.add(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Takes a RelativeLayout verb for the dots, e.g. ALIGN_PARENT_RIGHT (11) or
     * CENTER_HORIZONTAL (14, the default).
     */
    public void setIndicatePosition(int indicatePosition) {
        this.indicatePosition = indicatePosition;
        indicateLayout.setLayoutParams(indicateLayoutParams());
    }

    /**
     * Shows the pages added since the last clear, starting at the first one.
     */
    public void show() {
        indicateLayout.removeAllViews();
        for (int i = 0; i < viewList.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins((int) TDevice.dpToPixel(3), 0, (int) TDevice.dpToPixel(3), 0);
            indicateLayout.addView(dot, lp);
        }
        currentIndex = 0;
        // The pager gets its own copy, so a later clear() does not change it behind its back.
        viewPager.setAdapter(new MyPagerAdapter(new ArrayList<View>(viewList)));
        viewPager.setCurrentItem(0, false);
        refreshIndicateView();
    }

    /**
     * Forgets the added pages; what is on screen stays until the next show().
     */
    public void clear() {
        viewList.clear();
    }

    private void refreshIndicateView() {
        for (int i = 0; i < indicateLayout.getChildCount(); i++) {
            indicateLayout.getChildAt(i).setBackgroundResource(
                    i == currentIndex ? R.drawable.indicator_focus : R.drawable.indicator);
        }
    }
}
