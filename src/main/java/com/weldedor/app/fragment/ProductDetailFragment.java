/*
 * Shows one product's detail page. onCreateView reads the "id" argument, injects and wires the
 * views, then initData fetches "Product/detail". On success the returned HTML goes into the
 * WebView, the picture list and favourite state go into the native widgets, and the raw JSON goes
 * into the data field. The cart, buy, customer-service and phone actions later read that field, so
 * they only act after a successful load; the favourite toggle needs only id. Page scripts call
 * back through the "App" and "JsBridge" interfaces, and JsBridge.playShow reaches playShow through
 * the handler built in onCreateView.
 */
package com.weldedor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.model.Product;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.dialog.CsDialog;
import com.weldedor.app.ui.dialog.PhoneListDialog;
import com.weldedor.app.ui.store.GoodsBuyActivity;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.slider.ImageIndicatorView;
import com.weldedor.app.widget.slider.network.NetworkImageIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailFragment extends BaseFragment {
    @ViewInject(R.id.btn_add_to_cart)
    private Button btnAddToCart;
    @ViewInject(R.id.btn_buy)
    private Button btnBuy;
    @ViewInject(R.id.opt_fav)
    private TextView tvOptFav;
    @ViewInject(R.id.opt_chat)
    private TextView tvOptChat;
    @ViewInject(R.id.opt_phone)
    private TextView tvoptPhone;
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.network_indicate_view)
    private NetworkImageIndicatorView imgIndicatorView;
    /**
     * Detail JSON kept from the last successful load. It stays null until then, and pick, selectCs
     * and selectPhone each check for null and show an error toast instead of acting.
     */
    private JSONObject data;
    private Product product;
    /**
     * Product id from the fragment arguments. It is sent as "id" to the detail request, as
     * "data_id" to the favourite toggle and as "product_id" to GoodsBuyActivity.
     */
    private String id;
    /**
     * Root view from the first full initialisation, reused by later onCreateView calls while cache
     * is true.
     */
    private View cacheView;
    /**
     * Public and true by default. When false, every onCreateView inflates, wires and loads again,
     * and nothing is kept in cacheView.
     */
    public boolean cache = true;
    private final int msg_buy_video = 1;
    private final int msg_play_teach = 2;
    /**
     * The only what value the handler's switch acts on; JsBridge.playShow sends it with the video
     * id as obj.
     */
    private final int msg_play_show = 3;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        // A cached view is returned as is, so injection, listeners and the detail request are not
        // repeated, and the earlier data and handler stay in use.
        if (cache && cacheView != null) {
            view = cacheView;
        } else {
            view = inflater.inflate(R.layout.fragment_product_detail, container,
                    false);
            id = getArguments().getString("id");
            // Without an id the view is returned uninitialised and is not cached, so the next
            // onCreateView inflates and checks again.
            if (id == null) {
                Toast.makeText(context, "参数错误!", Toast.LENGTH_SHORT).show();
            } else {
                // Created without an explicit Looper, so messages are handled on the thread
                // running onCreateView, which is the main thread for fragment callbacks.
                handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case msg_play_show:
                                String id = (String) msg.obj;
                                playShow(id);
                                break;
                        }
                        // Returning false lets the Handler's own handleMessage run after this
                        // callback as well.
                        return false;
                    }
                });
                initView(view);
                initData();
                if (cache) {
                    cacheView = view;
                }
            }
        }
        return view;
    }

    @Override
    public void initView(View view) {

        // Injection must come first: the annotated view fields stay null until it runs, and the
        // listener setup below dereferences them.
        ViewUtils.inject(this, view);
        AppWebInterface appWebInterface = new AppWebInterface(context);
        UIHelper.initX5Webview(webView, context);
        // Page scripts see the AppWebInterface object as "App" and the inner JsBridge as
        // "JsBridge". UIHelper configures the WebView before either is added.
        webView.addJavascriptInterface(appWebInterface, "App");
        webView.addJavascriptInterface(new JsBridge(), "JsBridge");
        btnAddToCart.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                addToCart();
                                            }
                                        }
        );
        btnBuy.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {

                                          buy();
                                      }
                                  }
        );
        tvOptFav.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            addToFav();
                                        }
                                    }
        );
        tvOptChat.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             selectCs();
                                         }
                                     }
        );
        tvoptPhone.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              selectPhone();
                                          }
                                      }
        );

    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        // onFinish runs after either onSuccess or onFailure, so the progress indicator is ended on
        // both paths.
        ApiHttpClient.get("Product/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                WebData webData = WebData.parse(content);
                // Status 0 in the parsed validation block is treated as a failed lookup: nothing
                // is loaded and data keeps its earlier value.
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The asset base URL lets relative links and resources in the returned HTML
                    // resolve against the app's assets folder.
                    webView.loadDataWithBaseURL(
                            "file:///android_asset/", webData.getHtml(),
                            "text/html", "UTF-8", "");
                    // data is assigned before fillData, so a JSON error while filling the slider
                    // or favourite state still leaves the cart, buy and contact actions usable.
                    data = webData.data;
                    product = Product.parseOne(data.toString());
                    try {
                        fillData(webData.data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });

    }

    private void fillData(JSONObject data) throws JSONException {
        List<String> urlList = new ArrayList<String>();
        String[] picArray = data.getString("pics").split(";");
        for (String pic : picArray) {
            if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
                pic = "http://www.shop.example:8000" + pic;
            }
            urlList.add(pic);
        }
        imgIndicatorView.setupLayoutByImageUrl(urlList);
        imgIndicatorView
                .setOnItemClickListener(new ImageIndicatorView.OnItemClickListener() {
                    @Override
                    public void OnItemClick(View view, int position) {

                    }
                });
        imgIndicatorView.show();

        // getInt throws if in_fav is missing, and initData catches that. A value of 1 selects the
        // favourite button; any other value leaves its state untouched rather than clearing it.
        int in_fav = data.getInt("in_fav");
        if (in_fav == 1) {
            tvOptFav.setSelected(true);
        }
    }

    public void addToCart() {
        pick(1);
    }

    public void buy() {
        pick(2);
    }

    /**
     * mode 1 comes from addToCart and 2 from buy; GoodsBuyActivity receives it with the full
     * detail JSON and the product id. Login is checked before data, so a logged-out user goes to
     * login even if loading failed.
     */
    private void pick(int mode) {
        if (!AppContext.getInstance().isLogin()) {
            UIHelper.goLogin(context);
        } else if (data == null) {
            Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("data", data.toString());
            intent.putExtra("mode", mode);
            intent.putExtra("product_id", id);
            intent.setClass(context, GoodsBuyActivity.class);
            startActivity(intent);
        }
    }

    private void selectCs() {
        if (data == null) {
            Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // getString throws JSONException when "kf" is absent, which becomes the
            // no-customer-service toast. The string is passed unparsed to CsDialog.
            String kf = data.getString("kf");
            CsDialog csDialog = new CsDialog(context);
            csDialog.setDatas(kf);
            csDialog.show();
        } catch (JSONException e) {
            Toast.makeText(context, "该商户暂无客服", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void selectPhone() {
        if (data == null) {
            Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Same flow as selectCs but reading "phone" for PhoneListDialog; a missing key shows
            // the same toast.
            String phone = data.getString("phone");
            PhoneListDialog phoneListDialog = new PhoneListDialog(context);
            phoneListDialog.setDatas(phone);
            phoneListDialog.show();
        } catch (JSONException e) {
            Toast.makeText(context, "该商户暂无客服", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void addToFav() {
        // The progress indicator shown here is closed in onFinish, which runs after both success
        // and failure.
        UIHelper.startProcess(context, "处理中...");
        RequestParams params = new RequestParams();
        params.put("data_id", id);
        params.put("type", "product");
        ApiHttpClient.post("Favorite/toggle", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject data;
                try {
                    // This local data hides the field, so the toggle response never replaces the
                    // product JSON. A status of 0, or a missing status or info key, shows the
                    // failure toast.
                    data = new JSONObject(new String(bytes));
                    int status = data.getInt("status");
                    if (status == 0) {
                        Toast.makeText(context, "操作失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String info = data.getString("info");
                        // Any non-zero status whose info is not "DEL_OK" marks the item as
                        // favourited, so the button follows the server's answer rather than
                        // flipping locally.
                        if (info.equals("DEL_OK")) {
                            tvOptFav.setSelected(false);
                        } else {
                            tvOptFav.setSelected(true);
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(context, "操作失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }


    /**
     * Methods run when page scripts call JsBridge.openVideo or JsBridge.playShow. Both end by
     * opening ProductVideoActivity with the given id: openVideo does so directly from the calling
     * thread, and playShow goes by way of the handler.
     */
    class JsBridge {
        @JavascriptInterface
        public void openVideo(String id) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(context, ProductVideoActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void playShow(String id) {
            // The id travels as obj with what set to msg_play_show; the handler's callback casts
            // it back to String before calling the outer playShow.
            Message msg = new Message();
            msg.what = msg_play_show;
            msg.obj = id;
            handler.sendMessage(msg);
        }
    }

    private void playShow(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.setClass(context, ProductVideoActivity.class);
        startActivity(intent);
    }
}
