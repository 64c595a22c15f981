/*
 * Shows a tappable box that starts the OAuth login of the enclosing LoginFragment. The parent is
 * cast in onCreateView, so this fragment must be added as a child of a LoginFragment.
 */
package com.weldedor.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseFragment;

public class LoginWithWxFragment extends BaseFragment {

    @ViewInject(R.id.wx_login_box)
    private View wxLoginBox;

    private LoginFragment loginFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_with_wx, container, false);
        loginFragment = (LoginFragment)getParentFragment();
        initView(view);
        return view;
    }

    @Override
    protected int getLayoutId() {
        // The layout is inflated directly in onCreateView, so no layout id is returned here.
        return 0;
    }

    @Override
    public void initView(View view) {
        ViewUtils.inject(this, view);
        wxLoginBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginFragment.loginWithWeixin();
            }
        });
    }


}
