/*
 * A picker that loads the HTML from Product/select for the category in cid into a web view. Page
 * script calls JsBridge.select(id, name), which posts the pair to a Handler. The Handler returns
 * them as an OK result and closes the screen. The error layout is set to type 2 before the
 * request, and onFinish switches it to 4 whether the request succeeded or failed.
 */
package com.weldedor.app.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class ProductSelectActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    private Handler handler;

    /**
     * "0" is sent when no cid extra is supplied.
     */
    private String cid = "0";
    final private int msg_select = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_product_select);
        Bundle bundle = this.getIntent().getExtras();
        // Presence is checked on the extras first, so an intent without extras keeps the default.
        if (bundle != null && bundle.containsKey("cid"))
            this.cid = this.getIntent().getStringExtra("cid");
        // The Handler is created in onCreate and so runs on the main thread, which is where
        // setResult and finish are called instead of in the bridge call.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == msg_select) {
                    // JsBridge.select is the only sender of msg_select here, and it always
                    // attaches a HashMap with id and name.
                    HashMap<String, String> map = (HashMap<String, String>) message.obj;
                    Intent intent = new Intent();
                    intent.putExtra("id", map.get("id"));
                    intent.putExtra("name", map.get("name"));
                    setResult(RESULT_OK, intent);
                    finish();
                }
                // Returning false passes the message on to the Handler's own handleMessage, which
                // a plain Handler leaves empty.
                return false;
            }
        });
        initView();
        mErrorLayout.setErrorType(2);
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setTitle("选择产品");
        UIHelper.initX5Webview(webView, this);
        webView.addJavascriptInterface(new JsBridge(), "JsBridge");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("cid", this.cid);
        ApiHttpClient.get("Product/select", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                WebData webData = WebData.parse(json);
                // On status 0 a toast is shown and the web view keeps whatever it showed before.
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(ProductSelectActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ProductSelectActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {

                // Runs after both success and failure.
                mErrorLayout.setErrorType(4);
            }
        });


    }

    /**
     * Exposed to the page as JsBridge. select packs id and name into a map and posts it with
     * msg_select.
     */
    class JsBridge {
        @JavascriptInterface
        public void select(String id, String name) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", id);
            map.put("name", name);
            Message message = new Message();
            message.obj = map;
            message.what = msg_select;
            handler.sendMessage(message);
        }
    }

}
