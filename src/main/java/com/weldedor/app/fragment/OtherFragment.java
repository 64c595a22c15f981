/*
 * Builds a centered placeholder text in code instead of inflating a layout; it loads no data and
 * holds no state.
 */
package com.weldedor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The video home's "other" panel (tv_other); it has no content yet.
 */
public class OtherFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the host activity as context; it is attached while the view is being created.
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setText("暂无内容");
        return view;
    }
}
