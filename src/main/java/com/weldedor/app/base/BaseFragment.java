package com.weldedor.app.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldedor.app.interf.BaseFragmentInterface;

/**
 * Base of the app's fragments. By default the view is inflated from getLayoutId() and handed to
 * initView.
 */
public class BaseFragment extends Fragment implements BaseFragmentInterface {

    /** 0 idle, 1 refreshing, 2 loading more. Kept per fragment. */
    protected int mState = 0;

    public int mCurrentPage = 1;

    protected Context context;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
    }

    @Override
    public void initData() {
    }

    public boolean onBackPressed() {
        return false;
    }
}
