/*
 * Shows a product's details for the "id" extra: it fetches the detail from the server, keeps the
 * JSON object in data, fills the toolbar title, the contract flag and the picture slider, and
 * loads the returned HTML into the WebView. Scripts in that page call back through the "App" and
 * "Context" interfaces; toggleFav is routed through a Handler so the favorite request starts on
 * the main thread, and its reply calls back into the page. Buying and adding to the cart are
 * allowed only when the detail marked the store as contracted, and both open GoodsBuyActivity with
 * the full detail JSON, a mode and the product id.
 */
package com.weldedor.app.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.dialog.CsDialog;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.slider.network.NetworkImageIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.btn_buy)
    private Button btnBuy;
    @ViewInject(R.id.btn_add_to_cart)
    private Button btnAddToCart;
    @ViewInject(R.id.opt_chat)
    private TextView tvOptChat;
    @ViewInject(R.id.opt_store)
    private TextView tvOptStore;
    @ViewInject(R.id.goods_pics_view)
    private NetworkImageIndicatorView picsView;
    /**
     * Product id from the launching intent; sent as id, data_id and product_id in later requests.
     */
    private String id;
    /**
     * Null until the detail request succeeds; selectCs checks for that, while pick and the web
     * interface read it directly.
     */
    private JSONObject data;
    /**
     * Stays false until fillData reads "contract", so buy and add-to-cart are refused before the
     * detail has loaded.
     */
    private boolean isContract = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        id = getIntent().getExtras().getString("id");
        // Created on the main thread; the JavaScript interface methods post messages here so
        // addToFav runs on this thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case msg_toggle_fav:
                        addToFav();
                        break;
                }
                return false;
            }
        });
        initView();
        // The progress is shown before the request; onFinish ends it after both success and
        // failure.
        UIHelper.startProcess(this);
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsActivity.this.finish();
            }
        });
        picsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        // The page sees two objects, "App" with the shared interface and "Context" with this
        // screen's actions.
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new GoodsWebInterface(), "Context");

        tvOptChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCs();
            }
        });

        tvOptStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GoodsActivity.this, "暂未开放,敬请期待!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        ApiHttpClient.get("Goods/detail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                WebData webData = WebData.parse(json);
                // On status 0 data keeps its previous value, which is null on the first load.
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(GoodsActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // Assigned before fillData, which reads every field from data.
                    data = webData.data;
                    fillData();

                    // The asset folder as base URL makes relative references in the returned HTML
                    // resolve to files bundled with the app.
                    webView.loadDataWithBaseURL("file:///android_asset/",  webData.getHtml(), "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(GoodsActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private void fillData () {
        try {
            String name = data.getString("name");
            mToolbar.setTitle(name);
            // A missing or mistyped "name", "contract" or "pics" key throws JSONException and
            // skips every later step, leaving the slider as it was.
            isContract = data.getBoolean("contract");
            JSONArray picsArr = data.getJSONArray("pics");
            List<String> urlList = new ArrayList<>();
            picsView.clear();
            for (int i=0; i<picsArr.length(); i++) {
                String src = picsArr.getString(i);
                // Relative picture paths get a fixed server base put in front; absolute http and
                // https URLs are used as they are.
                if (!src.startsWith("http://") && !src.startsWith("https://")) {
                    src = "http://shop.example:8000" + src;
                }
                urlList.add(src);
            }
            // An empty "pics" array hides the slider instead of showing an empty one.
            if (urlList.size() == 0) {
                picsView.setVisibility(View.GONE);
            } else {
                picsView.setupLayoutByImageUrl(urlList);
                picsView.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void selectCs () {
        if (data == null) {
            return;
        }
        try {
            // A detail without a "kf" key throws here and shows the no-customer-service message
            // instead of the dialog.
            String kf = data.getString("kf");
            CsDialog dialog = new CsDialog(this);
            dialog.setDatas(kf);
            dialog.show();
        } catch (JSONException e) {
            Toast.makeText(this, "该商户暂无客服", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Shows the not-available message when the store is not contracted and returns the flag for
     * the caller to act on.
     */
    private boolean checkContact () {
        if (!isContract) {
            Toast.makeText(this, "该商户还未开通在线交易服务, 暂时无法购买!", Toast.LENGTH_LONG).show();
        }
        return isContract;
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not used.
     */
    public void addToCart(View view) {
        if (checkContact()) {
            pick(GoodsBuyActivity.MODE_ADD_TO_CART);
        }
    }

    private void addToFav() {
        UIHelper.startProcess(this, "处理中...");

        RequestParams params = new RequestParams();
        params.put("data_id", id);
        params.put("type", "goods");
        ApiHttpClient.post("Favorite/toggle", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject result = new JSONObject(new String(bytes));
                    if (result.getInt("status") == 1) {
                        // Only status 1 asks the page to flip its favorite display through its
                        // toogle_fav function; other statuses change nothing visible.
                        webView.loadUrl("javascript:toogle_fav()");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(GoodsActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private void pick (int mode) {
        Intent intent = new Intent();
        // Sends the whole detail JSON; data is non-null here because isContract can only be true
        // after fillData ran.
        intent.putExtra("data", data.toString());
        intent.putExtra("mode", mode);
        intent.putExtra("product_id", id);
        intent.setClass(this, GoodsBuyActivity.class);
        startActivity(intent);
    }

    public void buy(View view) {
        if (checkContact()) {
            pick(GoodsBuyActivity.MODE_BUY);
        }
    }

    private Handler handler;
    /**
     * Message code for the favorite toggle, matched in the handler's switch.
     */
    private final int msg_toggle_fav = 1;

    private class GoodsWebInterface {
        @JavascriptInterface
        public void allGoods() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            try {
                // StoreGoodsListActivity receives the store id under "store", while goStore below
                // uses "id"; both close this screen after starting the next.
                bundle.putString("store", data.getString("store_id"));
                intent.putExtras(bundle);
                intent.setClass(GoodsActivity.this, StoreGoodsListActivity.class);
                startActivity(intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void toggleFav() {
            // Only posts a message; the request itself starts when the handler runs on the main
            // thread.
            handler.sendEmptyMessage(msg_toggle_fav);
        }

        @JavascriptInterface
        public void goStore() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            try {
                bundle.putString("id", data.getString("store_id"));
                intent.putExtras(bundle);
                intent.setClass(GoodsActivity.this, StoreActivity.class);
                startActivity(intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
