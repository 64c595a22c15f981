/*
 * Switches the me tab between a login fragment and a member fragment according to AppContext's
 * login state. showFragment runs when the view is created and again on every onResume. It only
 * replaces the child when the needed class differs from currentFragment, so returning to the tab
 * does not rebuild an unchanged page. loginSuccess, called back from the login fragment, swaps in
 * the member fragment at once.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseFragment;

public class MeFragment extends BaseFragment implements LoginFragment.Callback{
    /**
     * Last child placed in fragment_box, compared by class to avoid replacing a page with one of
     * the same type.
     */
    public Fragment currentFragment;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        initView(view);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void initView(View v) {
        showFragment();
    }

    public void showFragment() {
        Fragment fragment;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (!AppContext.getInstance().isLogin()) {
            //显示登录页
            fragment = Fragment.instantiate(getActivity(), LoginFragment.class.getCanonicalName());
        } else {
            //显示会员页
            fragment = Fragment.instantiate(getActivity(), MemberFragment.class.getCanonicalName());
        }
        // A new instance is always built, but it is only committed when nothing is shown yet or
        // the class differs, e.g. LoginFragment replaces MemberFragment once the user is no longer
        // logged in.
        if (currentFragment == null || fragment.getClass() != currentFragment.getClass()) {
            currentFragment = fragment;
            ft.replace(R.id.fragment_box, fragment);
            ft.commit();
        }
    }

    @Override
    public void loginSuccess() {
        // Replaces without checking login state and records the member fragment, so the next
        // onResume finds the same class and leaves it in place.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment fragment = Fragment.instantiate(getActivity(), MemberFragment.class.getCanonicalName());
        currentFragment = fragment;
        ft.replace(R.id.fragment_box, fragment);
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks login on each resume so a login or logout made on another screen shows up here.
        showFragment();
    }

}
