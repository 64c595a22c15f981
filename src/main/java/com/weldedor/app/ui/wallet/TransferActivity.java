/*
 * Hosts the transfer form as a fragment under a toolbar with a back arrow. It ends with RESULT_OK
 * once the fragment reports a finished transfer; leaving by the back arrow finishes without
 * setting a result, so the caller gets RESULT_CANCELED.
 */
package com.weldedor.app.ui.wallet;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

/**
 * Transfers coins to a user. The extras "id", "avatar" and "nickname" of the recipient are handed
 * to InputAmountFragment, which calls onSuccess once the transfer is done.
 */
public class TransferActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("转账");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        InputAmountFragment fragment = new InputAmountFragment();
        // The launching intent's extras become the fragment's arguments as they are. When there
        // are none, an empty Bundle is given so the fragment always receives non-null arguments.
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args == null ? new Bundle() : args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_box, fragment);
        ft.commit();
    }

    @Override
    public void initData() {
    }

    /**
     * No data is put in the result; the caller only learns that the transfer succeeded.
     */
    public void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
