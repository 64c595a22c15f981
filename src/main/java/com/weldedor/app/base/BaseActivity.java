package com.weldedor.app.base;

import android.support.v7.app.AppCompatActivity;

import com.weldedor.app.AppContext;
import com.weldedor.app.interf.BaseViewInterface;
import com.weldedor.app.util.UIHelper;

/**
 * Base of the app's activities. Subclasses set their content view and inject their views
 * themselves.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseViewInterface {

    /** 0 idle, 1 refreshing, 2 loading more, 3 no more. Kept per activity. */
    protected int mState = 0;

    protected int mCurrentPage = 1;

    /**
     * Opens the login screen when nobody is signed in. Callers finish themselves on false.
     */
    protected boolean checkLogin() {
        if (AppContext.getInstance().isLogin()) {
            return true;
        }
        UIHelper.goLogin(this);
        return false;
    }
}
