/*
 * Keeps the rows in mDatas and adds one footer position after them whose look follows state.
 * getView sends data positions to getRealView and the last position to a footer that is built on
 * first use and refreshed from state on every bind. setState changes what the footer shows by
 * notifying the list, and setFootViewRes drops the cached footer so the next bind rebuilds it from
 * the new layout.
 */
package com.weldedor.app.base;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldedor.app.util.TDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose last row is a footer: a spinner with "加载中..." while more can be loaded
 * (state 1 or 5; reaching it loads the next page), the finish text once state is 2. An empty
 * list with nothing more to load has no footer, so getCount() is 0. Subclasses draw the data
 * rows in getRealView.
 */
public class ListBaseAdapter<T> extends BaseAdapter {

    protected ArrayList<T> mDatas = new ArrayList<T>();

    /** Whether the footer row is shown at all. */
    public boolean hasLoadMore = true;

    private int state = 1;
    private int footerRes = 0;
    private int loadFinishText = 0;
    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerText;

    @Override
    public int getCount() {
        // Example: 3 items in state 2 give 4 rows, the last showing the finish text; 0 items in
        // state 2 give 0; with hasLoadMore false the count is just the data size.
        boolean footer = hasLoadMore && !(mDatas.isEmpty() && state == 2);
        return getDataSize() + (footer ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The footer position has no data item, so it yields null instead of reading past the
        // list.
        return position < mDatas.size() ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < getDataSize()) {
            // A recycled footer must not come back to getRealView as a row to reuse, so
            // getRealView gets null as if there were nothing to recycle.
            if (convertView != null && convertView == footerView) {
                convertView = null;
            }
            return getRealView(position, convertView, parent);
        }
        // Built once from parent's context and reused for every later footer bind until
        // setFootViewRes clears it.
        if (footerView == null) {
            createFooterView(parent);
        }
        // Rebinding refreshes the spinner and text from the current state.
        showFooter();
        return footerView;
    }

    /**
     * Draws nothing here; subclasses return the row for a data position.
     */
    public View getRealView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public int getDataSize() {
        return mDatas.size();
    }

    /**
     * This is the adapter's own list, so changes to it show up at the next redraw; setData,
     * addData and clear do not notify, so callers must call setState or notifyDataSetChanged.
     */
    public ArrayList<T> getData() {
        return mDatas;
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the argument list
     * do not reach the adapter.
     */
    public void setData(ArrayList<T> data) {
        mDatas.clear();
        mDatas.addAll(data);
    }

    public void addData(List<T> data) {
        mDatas.addAll(data);
    }

    public void clear() {
        mDatas.clear();
    }

    public int getState() {
        return state;
    }

    /**
     * 1 (or 5) = more can be loaded, 2 = no more.
     */
    public void setState(int state) {
        // Notifying makes getCount and the footer re-evaluate; for example, setting 2 on an empty
        // list removes the footer row.
        this.state = state;
        notifyDataSetChanged();
    }

    public void setFootViewRes(int layoutRes) {
        footerRes = layoutRes;
        // With the cached footer gone, the next footer bind builds the new layout.
        footerView = null;
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterViewLoading() {
        // Before the footer exists there is nothing to update; its first bind sets the text from
        // state.
        if (footerView != null) {
            footerProgress.setVisibility(View.VISIBLE);
            footerText.setText("加载中...");
        }
    }

    public void setLoadFinishText(int stringRes) {
        loadFinishText = stringRes;
    }

    private void createFooterView(ViewGroup parent) {
        Context context = parent.getContext();
        // A custom layout is searched for its first ProgressBar and first TextView, and showFooter
        // uses both, so the layout must hold one of each.
        if (footerRes != 0) {
            footerView = LayoutInflater.from(context).inflate(footerRes, parent, false);
            footerProgress = findChild(footerView, ProgressBar.class);
            footerText = findChild(footerView, TextView.class);
        } else {
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER);
            // 12 dp of padding, converted to pixels for the device's density.
            int padding = (int) TDevice.dpToPixel(12);
            layout.setPadding(padding, padding, padding, padding);
            footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            footerText = new TextView(context);
            footerText.setPadding(padding, 0, 0, 0);
            layout.addView(footerProgress);
            layout.addView(footerText);
            footerView = layout;
        }
    }

    private void showFooter() {
        boolean more = state != 2;
        // Any state other than 2 (1 or 5) shows the spinner and the loading text; state 2 hides
        // the spinner and shows loadFinishText if one was set, else the default finish text.
        footerProgress.setVisibility(more ? View.VISIBLE : View.GONE);
        if (more) {
            footerText.setText("加载中...");
        } else if (loadFinishText != 0) {
            footerText.setText(loadFinishText);
        } else {
            footerText.setText("已加载全部");
        }
    }

    /**
     * Depth first: the view itself if it matches, else the first match among its children in
     * order, or null when there is none.
     */
    private static <V extends View> V findChild(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = findChild(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
