/*
 * Shows the user's bought videos as server-built HTML inside a web view, with pull-to-refresh and
 * paging driven by the page's script. initData requests "VideoBought/index" with the shared
 * params, whose "page" starts at 1, loads the returned HTML into the web view and then clears the
 * refresh, progress and scroll state. Script on the page calls the "Context" bridge: detail and
 * openVideo open other screens with the given id, while page stores a new page number and posts
 * message 1 to the handler, which shows progress and requests again.
 */
package com.weldedor.app.ui.member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.MyWebView;
import com.weldedor.app.widget.phoenix.PullToRefreshView;

import cz.msebera.android.httpclient.Header;

/**
 * 购买视频activity
 */
public class VideoBoughtActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.scrollview)
    private ScrollView mScrollView;
    @ViewInject(R.id.webview)
    private MyWebView webView;
    @ViewInject(R.id.pull_to_refresh)
    private PullToRefreshView mPullToRefreshView;
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    /**
     * Shared by initData and the page bridge, so a pull-to-refresh re-sends the last page chosen:
     * after page(3), refreshing asks for page 3 again, not page 1.
     */
    private RequestParams params = new RequestParams();
    /**
     * Built in onCreate without a looper, so it is bound to the main thread; the bridge posts here
     * so loadData runs on the main thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_bought);
        // 刷新列表
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 is the only one sent, by the page bridge.
                    case 1:
                        loadData();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // 刚进来的时候，读取第1页的数据
        params.put("page", 1);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("购买的视频");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 注册js接口
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        // The page script reaches these objects by the names "App" and "Context".
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new TradeListWebInterface(), "Context");

        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            /**
             * 当下拉回弹上去后执行的程序
             */
            @Override
            public void onRefresh() {
                // Calls initData directly because the refresh header already shows its own
                // indicator.
                initData();
            }
        });

        mErrorLayout.setErrorType(2);
    }

    @Override
    public void initData() {
        ApiHttpClient.get("VideoBought/index", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                WebData webData = WebData.parse(jsonStr);
                // A status of 0 means failure; any other status loads the HTML.
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(VideoBoughtActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // The asset base URL lets relative links in the HTML resolve to files bundled
                    // in the app.
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(),
                            "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The body can be null when no response came back; when present its raw text is
                // shown in a dialog before the toast.
                if (responseBody != null) {
                    DialogHelp.getMessageDialog(VideoBoughtActivity.this, new String(responseBody)).show();
                }
                Toast.makeText(VideoBoughtActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the error layout is hidden and refresh ended
                // either way.
                mErrorLayout.setVisibility(View.GONE);
                UIHelper.endProcess();
                mPullToRefreshView.setRefreshing(false);
                // Returns to the top so a newly loaded page is seen from its start.
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Same request as initData, preceded by a progress indicator; used for page changes from the
     * web view.
     */
    private void loadData() {
        UIHelper.startProcess(this);
        initData();
    }

    private class TradeListWebInterface {
        @JavascriptInterface
        public void detail(String id) {
            Log.w("id", id);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            intent.setClass(VideoBoughtActivity.this, TradeDetailActivity.class);
            VideoBoughtActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void openVideo(String id) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            intent.setClass(VideoBoughtActivity.this, ProductVideoActivity.class);
            VideoBoughtActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void page(int page) {
            // Replaces the earlier page value, so the next request, including a later refresh,
            // uses this page.
            params.put("page", page);
            handler.sendEmptyMessage(1); // 告诉主线程执行任务
        }
    }
}
