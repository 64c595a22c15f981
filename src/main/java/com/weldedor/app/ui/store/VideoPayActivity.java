/*
 * Shows the activity_video_pay layout and runs view injection. initData does nothing, so no data
 * is loaded.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;

import com.lidroid.xutils.ViewUtils;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

public class VideoPayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_pay);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

    }

    @Override
    public void initData() {

    }
}
