package com.weldedor.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldedor.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of title tabs linked to a ViewPager: tapping tab i shows page i, and turning the pager
 * selects the matching tab.
 */
public class SlideTabView extends LinearLayout {

    private int maxCount = 0;
    private int width = 0;
    private int txtSize = 14;
    private List<TextView> textViews = new ArrayList<TextView>();
    private ViewPager boundPager;
    private ViewPager.OnPageChangeListener pageListener;

    public SlideTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Number of tabs that share the width given to setWidth.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Width in pixels shared by maxCount tabs. Without both values each tab wraps its title.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Title size in sp.
     */
    public void setTxtSize(int txtSize) {
        this.txtSize = txtSize;
    }

    public List<TextView> getTextViews() {
        return textViews;
    }

    /**
     * Builds one tab per title; tab i is tied to page i of the pager.
     */
    public void initTab(List<String> titles, final ViewPager viewPager) {
        removeAllViews();
        textViews.clear();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < titles.size(); i++) {
            TextView tv = new TextView(getContext());
            tv.setText(titles.get(i));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            LayoutParams lp;
            if (width > 0 && maxCount > 0) {
                lp = new LayoutParams(width / maxCount, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                tv.setPadding(padding, 0, padding, 0);
            }
            final int index = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            addView(tv, lp);
            textViews.add(tv);
        }
        if (boundPager != null) {
            boundPager.removeOnPageChangeListener(pageListener);
        }
        pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
        boundPager = viewPager;
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < textViews.size(); i++) {
            TextView tv = textViews.get(i);
            tv.setSelected(i == position);
            tv.setTextColor(getResources().getColor(
                    i == position ? R.color.main_purple : R.color.lightblack));
        }
    }
}
