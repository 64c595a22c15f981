/*
 * Declares two setup hooks for a fragment: one that receives its root view and one that loads its
 * data.
 */
package com.weldedor.app.interf;

import android.view.View;

/**
 * Fragment基础接口
 */
public interface BaseFragmentInterface {
    void initView(View view);

    void initData();
}
