/*
 * Opens a URL taken from the launching intent in an X5 web view. onCreate reads the extra,
 * initView injects the views and wires the App bridge, the page client and a chrome client, and
 * initData copies the HTTP client's cookies into the web view's cookie manager before loading. The
 * chrome client drives the progress bar and the toolbar title, Back walks the page history first,
 * and the web view is destroyed with the activity.
 */
package com.weldedor.app.ui.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.List;

/**
 * In-app browser: loads the "url" extra in a web view that carries the sign-in cookies and the
 * App bridge the server pages call. The toolbar shows the page title.
 */
public class WebBrowserActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.progressBar)
    private ProgressBar mProgressBar;
    @ViewInject(R.id.webview)
    private WebView webView;

    private String url;

    /**
     * The intent always names WebBrowserActivity itself, so subclasses are not reached through
     * this helper.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.setClass(context, WebBrowserActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        // Read before initView and initData, which both depend on it; a missing extra leaves it
        // null.
        url = getIntent().getStringExtra("url");
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Must run first: the annotated view fields stay null until they are injected.
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        UIHelper.initX5Webview(webView, this);
        webView.addJavascriptInterface(new AppWebInterface(this), "App");
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new MyWebChromClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows only while progress is below 100; for example 40 shows it at 40,
                // and 100 hides it.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                mProgressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                mToolbar.setTitle(title);
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    public void initData() {
        // Without a url there is nothing to load, so the screen closes at once.
        if (url == null) {
            finish();
            return;
        }
        // Runs before loadUrl so the first page request already carries the cookies.
        syncCookie();
        webView.loadUrl(url);
    }

    /**
     * The session cookie is the sign-in, so the HTTP client's cookies are copied for the page's
     * URL before it loads.
     */
    private void syncCookie() {
        List<Cookie> cookies = AppContext.getInstance().getCookieStore().getCookies();
        // An empty store leaves the cookie manager untouched.
        if (cookies.size() < 1) return;
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            // Only the name and value are copied, and each is set against the page's url rather
            // than the cookie's own domain or path.
            cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }
        // The sync call relies on the instance created above.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history and leaves the screen only when no earlier page is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the web view's resources when the screen goes away.
        webView.destroy();
        super.onDestroy();
    }
}
