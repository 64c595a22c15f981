/*
 * Fetches a response from the URL given in the "url" argument, parses it as WebData and renders
 * its HTML in the inherited web view, with an optional JavaScript interface attached first.
 */
package com.weldedor.app.fragment;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseWebViewFragment;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

public class WebviewFragment extends BaseWebViewFragment{
    private Context context;
    private String url;
    private Object jsInterf;
    private String jsInterfName;
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    public WebviewFragment(){
    }
    /**
     * Takes effect only if called before initView, the one place the interface is attached to the
     * web view.
     */
    public void addJavascriptInterface(Object object,String name){
        this.jsInterf = object;
        this.jsInterfName = name;
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
        // The URL is read once at attach time, so it must be in the arguments before the fragment
        // is attached.
        this.url = getArguments().getString("url");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_webview;
    }
    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        if (jsInterf != null)
            webView.addJavascriptInterface(jsInterf, jsInterfName);
        // Loading starts as soon as the views are injected and any JavaScript interface is
        // attached.
        initData();
    }

    @Override
    public void initData() {
        // With no URL no request is sent, and the progress and error layout are left as they are.
        if (url != null) {
            ApiHttpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] result) {
                    String response = new String(result);
                    WebData webData = WebData.parse(response);
                    // Status 0 shows a toast and leaves the web view empty.
                    if (webData.getValidate().getStatus() == 0) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The asset base URL lets relative references in the HTML resolve to files
                        // packed in the app's assets.
                        webView.loadDataWithBaseURL("file:///android_asset/",webData.getHtml(), "text/html", "UTF-8","");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                    Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Runs after success and failure, so the progress indicator always ends and
                    // the error layout gets type 4.
                    UIHelper.endProcess();
                    mErrorLayout.setErrorType(4);
                }
            });
        }
    }
}
