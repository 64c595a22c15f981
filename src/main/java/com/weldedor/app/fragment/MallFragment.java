/*
 * Shows the mall page in a WebView under a toolbar with a cart action. onAttach builds the App
 * interface object and a handler. initView wires the page clients and two JavaScript bridges and
 * copies the HTTP client's cookies into the web view. initData then loads the Mall/index page.
 * Load callbacks from the web client drive a progress dialog and the error layout, and page script
 * can open a goods screen or ask for a reload.
 */
package com.weldedor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiClientHelper;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.ui.browser.MyWebChromClient;
import com.weldedor.app.ui.browser.MyWebViewClient;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.ui.member.ShoppingCartActivity;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.Iterator;
import java.util.List;

/**
 * 商城
 */
public class MallFragment extends BaseFragment implements MyWebViewClient.Callback {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.progressBar)
    private ProgressBar mProgressBar;
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;
    /**
     * Created in onAttach on the main thread; JsBridge.reload posts message 1 here so initData
     * runs on the UI thread instead of the JavaScript bridge thread.
     */
    private Handler handler;
    private Context context;
    private AppWebInterface awi;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        awi = new AppWebInterface(getActivity());
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        initData();
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well; any message
                // other than 1 is ignored.
                return false;
            }
        });
    }

    /**
     * Holds the first inflated view; later onCreateView calls return it, so initView and initData
     * run once per instance and the page is not reloaded when the view is recreated.
     */
    private View cacheView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (cacheView == null) {
            View view = inflater.inflate(R.layout.fragment_mall, container, false);
            initView(view);
            initData();
            cacheView = view;
        }
        return cacheView;
    }

    @Override
    protected int getLayoutId() {
        // Returns 0 because onCreateView inflates fragment_mall directly.
        return 0;
    }

    @Override
    public void initView(final View view) {
        ViewUtils.inject(this, view);
        mToolbar.setTitle(" 商城");
        mToolbar.inflateMenu(R.menu.menu_mall);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_cart:
                        UIHelper.intent(getActivity(), ShoppingCartActivity.class);
                        break;
                }
                return false;
            }
        });

        MyWebViewClient webViewClient = new MyWebViewClient(context);
        webViewClient.setCallback(this);
        MyWebChromClient webChromClient = new MyWebChromClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress below 100 shows the bar and 100 hides it, e.g. 40 keeps it visible
                // until the final 100 call.
                if (newProgress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        };

        UIHelper.initX5Webview(webView, context);
        // Page script sees two objects: awi as App and JsBridge as Bridge.
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new JsBridge(), "Bridge");
        webView.setWebChromeClient(webChromClient);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setUserAgentString(ApiClientHelper.getBrowserUserAgent(AppContext.getInstance()));

        // Cookies are copied here, before onCreateView calls initData and loadUrl, so the first
        // page request carries the HTTP client's cookies.
        syncCookie();

        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initData();
            }
        });


    }

    /**
     * Copies each cookie from the app's HTTP cookie store into the web view's cookie manager under
     * one fixed shop URL, rebuilt as name=value; domain=..., so path and expiry are not carried
     * over. Does nothing when the store is empty.
     */
    public void syncCookie() {
        String url = "http://www.shop.example:8000";
        List<Cookie> cookies = AppContext.getInstance().getCookieStore().getCookies();
        if (cookies.size() < 1) return;

        // createInstance has to run before CookieSyncManager.getInstance, which the loop calls
        // after each cookie to flush it.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        for (Iterator<Cookie> iter = cookies.iterator(); iter.hasNext(); ) {
            Cookie cookie = iter.next();
            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            cookieManager.setCookie(url, cookieString);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void initData() {
        // API_URL is a format string, and "Mall/index" fills its placeholder to form the page
        // address.
        String url = String.format(ApiHttpClient.API_URL, "Mall/index");
        webView.loadUrl(url);
    }

    @Override
    public void loadStart() {
        UIHelper.startProcess(getActivity());
    }

    @Override
    public void loadFailed() {
        Log.w("webview", "load failed");
        // Switches the error layout to type 1; tapping it calls initData to retry the load.
        mErrorLayout.setErrorType(1);
    }

    @Override
    public void loadFinished() {
        UIHelper.endProcess();
        mErrorLayout.setErrorType(4);
    }


    /**
     * Its methods run on the WebView's JavaScript thread, not the UI thread, which is why reload
     * goes through the handler.
     */
    class JsBridge {

        @JavascriptInterface
        public void goods(String id) {
            // An empty id is ignored; otherwise the goods screen opens with the id as an extra.
            if (id.length() >= 1) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                intent.setClass(getActivity(), GoodsActivity.class);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void reload() {
            handler.sendEmptyMessage(1);
        }
    }
}
