/*
 * Shows an order list as server-supplied HTML in the base class's WebView. initView injects views,
 * shows the loading layout, registers JsBridge and makes the first request. initData sends the
 * type from the arguments, the status and the page in the shared params to MOrder/index, then
 * loads the returned HTML. Page script calls the bridge to change the status, change the page or
 * open an order's detail. The first two post to handler, which shows a progress indicator and
 * requests again.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseWebViewFragment;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.ui.store_manage.MOrderDetailActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

public class OrderListFragment extends BaseWebViewFragment {

    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    /**
     * Order status filter sent with each request. It starts at "1" and is replaced by the page
     * through changeStatus.
     */
    private String status="1";
    /**
     * Reused across requests, so a page value stays set until it is changed; type and status are
     * put again on every call.
     */
    private RequestParams params = new RequestParams();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    public void initView(View view) {
        // Injection runs before super.initView and before mErrorLayout is used.
        ViewUtils.inject(this, view);
        super.initView(view);
        mErrorLayout.setErrorType(2);
        mErrorLayout.setVisibility(View.VISIBLE);

        // Page script reaches the bridge methods as Context.changeStatus, Context.page and
        // Context.detail.
        webView.addJavascriptInterface(new JsBridge(), "Context");
        initData();
    }

    /**
     * WebView calls JavascriptInterface methods off the main thread, so the bridge only posts
     * messages here, handled on the looper of the thread that builds the fragment. Message 1
     * resets the page to 1 for a new status; message 2 keeps the page just set.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    params.put("page","1");
                    UIHelper.startProcess(getActivity());
                    initData();
                    break;
                case 2:
                    UIHelper.startProcess(getActivity());
                    initData();
                    break;
            }
            return false;
        }
    });

    /**
     * 为js提供方法
     */
    private class JsBridge{

        @JavascriptInterface
        public void changeStatus(String s){
            status = s;
            handler.sendEmptyMessage(1);
        }
        @JavascriptInterface
        public void page(int page){
            params.put("page",page);
            handler.sendEmptyMessage(2);
        }

        @JavascriptInterface
        public void detail(String id){
            // Opens the order detail screen, passing the id from the page as the "id" extra.
            Log.w("id",id);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id",id);
            intent.putExtras(bundle);
            intent.setClass(getActivity(),MOrderDetailActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void initData() {
        // Needs a "type" argument; getArguments returns null if the fragment was created without
        // arguments.
        String type = getArguments().getString("type");
        params.put("type",type);
        params.put("status",status);

        ApiHttpClient.get("MOrder/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                WebData webData = WebData.parse(json);
                if(webData.getValidate().getStatus()==1) {
                    // Loading with the asset base URL lets relative references in the HTML resolve
                    // against the app's assets folder.
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8","");
                }else{
                    // A validation status other than 1 shows the server's message and leaves the
                    // current page in place.
                    Toast.makeText(context,webData.getValidate().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context,"通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                mErrorLayout.setVisibility(View.GONE);
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy releases the WebView.
        webView.removeAllViews();
        webView.destroy();
    }
}
