package com.weldedor.app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.util.UIHelper;

/**
 * A fragment showing a web view (id webview). With cache set, the view made the first time is
 * kept and shown again instead of being rebuilt.
 */
public class BaseWebViewFragment extends BaseFragment {

    protected WebView webView;
    public boolean cache = false;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (cache && rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void initView(View view) {
        webView = (WebView) view.findViewById(R.id.webview);
        UIHelper.initX5Webview(webView, context);
    }
}
