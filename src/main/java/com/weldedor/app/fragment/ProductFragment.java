/*
 * Shows one category's product home page. The constructor turns on the inherited cache flag. After
 * the base setup, initView registers JsBridge, reads the "cid" argument and calls initData, which
 * fetches "Product/home" with that cid. The returned HTML is loaded into the inherited webView,
 * and the "banners" JSON array drives the image slider, whose clicks hand each banner's param to
 * UIHelper.openAd. Page scripts can open a filtered product list through JsBridge.productList.
 */
package com.weldedor.app.fragment;

import android.content.Intent;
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
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseWebViewFragment;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.ui.store.ProductListActivity;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.slider.ImageIndicatorView;
import com.weldedor.app.widget.slider.network.NetworkImageIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductFragment extends BaseWebViewFragment {
    private String cid;
    @ViewInject(R.id.scrollview)
    private ScrollView scrollView;
    @ViewInject(R.id.network_indicate_view)
    private NetworkImageIndicatorView imgIndicatorView;
    /**
     * Banner entries with "pic" and "param", kept in the same order as the slider's URL list so
     * that a click position picks the matching param.
     */
    private ArrayList<HashMap<String, String>> banners = new ArrayList<>();

    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    public ProductFragment() {
        cache = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_product;
    }

    @Override
    public void initView(View view) {
        // Base setup runs before the script interface is added to the inherited webView.
        super.initView(view);
        ViewUtils.inject(this, view);
        webView.addJavascriptInterface(new JsBridge(), "JsBridge");
        // cid is read before initData sends it as the request's cid parameter.
        cid = getArguments().getString("cid");
        initData();
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("cid", cid);
        ApiHttpClient.get("Product/home", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String content = new String(bytes);
                WebData webData = WebData.parse(content);
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    webView.loadDataWithBaseURL(
                            "file:///android_asset/", webData.getHtml(),
                            "text/html", "UTF-8", "");
                    try {
                        // getString throws when banners is missing, so the slider is left unset
                        // while the HTML still shows.
                        String bannersJson = webData.data.getString("banners");
                        showBanner(bannersJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
                // onFinish sets error type 4 on the layout after both success and failure.
                mErrorLayout.setErrorType(4);
            }
        });
    }

    private void showBanner(String bannersJson) {
        try {
            JSONArray jaBanners = new JSONArray(bannersJson);
            List<String> urlList = new ArrayList<String>();
            // Cleared before refilling so that indexes line up with urlList on each load.
            banners.clear();
            for (int i = 0; i < jaBanners.length(); i++) {
                HashMap<String, String> barItem = new HashMap<String, String>();
                String pic = jaBanners.getJSONObject(i).getString("pic");
                // Relative pic paths get the server host prefixed; absolute http or https URLs are
                // kept as they are.
                if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
                    pic = "http://www.shop.example:8000" + pic;
                }
                barItem.put("pic", pic);
                barItem.put("param", jaBanners.getJSONObject(i).getString("param"));
                banners.add(barItem);
                urlList.add(pic);
            }
            imgIndicatorView.setupLayoutByImageUrl(urlList);
            imgIndicatorView
                    .setOnItemClickListener(new ImageIndicatorView.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            String param = banners.get(position).get("param");
                            UIHelper.openAd(getActivity(), param);
                        }
                    });
            imgIndicatorView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toTop() {
        // The scroll is posted to run 2000 ms later through the ScrollView's message queue, not at
        // once.
        scrollView.postDelayed(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("resume", "Resume");
    }

    class JsBridge {
        @JavascriptInterface
        public void productList(String param) {
            // Every key and value that StringUtils.getUrlParams returns for param is copied as a
            // string extra of the same name; ProductListActivity is then started with them.
            HashMap<String, String> params = StringUtils.getUrlParams(param);
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            Intent intent = new Intent();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();
                intent.putExtra(key, val);
            }
            intent.setClass(context, ProductListActivity.class);
            startActivity(intent);
        }
    }
}
