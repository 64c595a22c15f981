/*
 * Shows the detail page for one store, identified by the "id" extra. It builds the native header,
 * with a photo slider, logo and favourite state, from the JSON that store/detail returns. The rest
 * of the page is server HTML rendered in an X5 WebView. Script in that page calls back through
 * StoreWebinterface, and most of those calls are queued on a main-thread Handler. The handler then
 * runs navigation, unsubscribe, customer-service and correction actions. Location broadcasts give
 * a distance that is pushed back into the page through JavaScript. Toolbar menus send favourite,
 * subscribe and refresh requests to the same API client.
 */
package com.weldedor.app.ui.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.model.Store;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.LoginActivity;
import com.weldedor.app.ui.dialog.CsDialog;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.CircleImageView;
import com.weldedor.app.widget.ObservableScrollView;
import com.weldedor.app.widget.OverflowPopMenu;
import com.weldedor.app.widget.slider.ImageIndicatorView;
import com.weldedor.app.widget.slider.network.NetworkImageIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商店详情
 *
 */
public class StoreActivity extends BaseActivity implements ObservableScrollView.ScrollViewListener {
    @ViewInject(R.id.layout)
    private View layout;

    /**
     * 商家id
     */
    private String storeId;
    /**
     * 商家请求参数,key:id,value:商家id
     */
    private RequestParams params = new RequestParams();
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.scrollview)
    private ObservableScrollView scrollView;
    @ViewInject(R.id.store_indicate_view)
    private NetworkImageIndicatorView storeIndicateView;
    @ViewInject(R.id.iv_store_logo)
    private CircleImageView ivStoreLogo;

    private Handler handler;
    // 加载失败后的重试次数
    private int tryTimes = 1;
    /**
     * Message codes for the handler below. StoreWebinterface sends the first four, and failed
     * loads in initData send msg_retry.
     */
    private final int msg_type_unsubscribe = 1;
    private final int msg_type_corret = 2;
    private final int msg_type_zx = 3;
    private final int msg_type_navi = 4;
    private final int msg_retry = 5;
    /**
     * Webvew
     */
    @ViewInject(R.id.webview)
    private WebView webView;

    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    /**
     * Holds the "data" object from the last successful store/detail response. zx reads the
     * customer-service entry from it, so zx depends on initData having succeeded first.
     */
    private JSONObject data;
    /**
     * Together with toolbarHeight, this sets the scroll distance over which onScrollChanged fades
     * in toolbarBg.
     */
    private float topHeight;// 封面图片的高
    private float toolbarHeight;// toolbar的高度
    private Drawable toolbarBg;

    private BitmapUtils bitmapUtils;

    /**
     * 当前位置信息
     */
    private BDLocation location;
    /**
     * Stays null when onCreate finishes early for a missing id, which is why onDestroy checks it
     * before unregistering.
     */
    private LocationReceiver locationReceiver;

    /**
     * Built by fillData from the detail JSON. Until then updateDistance ignores location updates.
     */
    private Store store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        bitmapUtils = new BitmapUtils(this);

        // The handler is created in onCreate on the main thread, so every message, including those
        // posted from the JavaScript bridge, is handled on the main looper where dialogs and
        // activities can be started.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Shows the progress indicator before sending the unsubscribe request;
                    // subscribe's onFinish hides it again.
                    case msg_type_unsubscribe:
                        UIHelper.startProcess(StoreActivity.this);
                        subscribe(true);
                        break;
                    case msg_type_zx:
                        zx();
                        break;
                    case msg_type_corret:
                        // Index 0 of the choice list starts the claim flow; any other index
                        // reports the store as closed.
                        DialogHelp.getSelectDialog(StoreActivity.this, new String[]{"认领该店铺", "该店铺已关闭"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) claim(); else storeIsClose();
                            }
                        }).show();
                        break;
                    case msg_type_navi:
                        // Opens a geo: URI with the store coordinates and its URL-encoded address
                        // as the query, so any installed map app can handle it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + store.latitude + "," + store.longitude + "?q=" + Uri.encode(store.address))));
                        break;
                    case msg_retry:
                        // Counts the attempt before reloading; onFailure compares this counter
                        // against its limit.
                        tryTimes++;
                        initData();
                        break;
                }
                // Returning false lets the Handler go on to its own handleMessage after this
                // callback.
                return false;
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without a store id there is nothing to request, so the activity closes without
        // registering the receiver or building the views.
        if (bundle == null || !bundle.containsKey("id")) {
            finish();
        } else {
            storeId = bundle.getString("id");
            params.put("id", storeId);
            // 注册广播
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            filter.addAction("com.soulin123.action.LOCATION_UPDATE");
            locationReceiver = new LocationReceiver();
            // Location updates arrive only after this registration and are dropped again in
            // onDestroy.
            registerReceiver(locationReceiver, filter);

            initView();
            // Puts the error layout in its initial state before the request; both the success and
            // failure callbacks of initData replace it.
            mErrorLayout.setErrorType(2);
            initData();
        }

    }

    @Override
    public void initView() {
        // Must run before any @ViewInject field is used; every line below depends on these views.
        ViewUtils.inject(this);


        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        // The page script reaches AppWebInterface as "App" and the store-specific bridge below as
        // "Context".
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new StoreWebinterface(), "Context");

        mToolbar.inflateMenu(R.menu.menu_store);
        mToolbar.setNavigationIcon(R.drawable.ic_store_back);
        // The toolbar starts transparent over the cover image; onScrollChanged makes it opaque as
        // the page scrolls.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 初始化封面
        topHeight = getResources().getDimension(R.dimen.store_top_height);
        // Both heights are read once here and used as the fade bounds on each scroll callback.
        toolbarHeight = getResources().getDimension(R.dimen.toolbar_height);
        toolbarBg = getResources().getDrawable(R.drawable.toolbar_bg);
        // 初始化滑动布局
        scrollView.setScrollViewListener(this);

        storeIndicateView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        storeIndicateView.setIndicatePosition(11);

        initOverflowMenu();

        // A tap on any slide opens the album for the whole store; the position is not passed on.
        storeIndicateView.setOnItemClickListener(new ImageIndicatorView.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("store", storeId);
                intent.putExtras(bundle);
                intent.setClass(StoreActivity.this, AlbumActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true for every item, so the click is always treated as handled.
     */
    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_fav:
                    toggleFav();
                    break;
                case R.id.action_overflow:
                    overflowPopMenu.showAsDropDown(mToolbar);
                    break;
            }
            return true;
        }
    };

    private OverflowPopMenu overflowPopMenu;

    private void initOverflowMenu() {
        ArrayList<MyMenuItem> items = new ArrayList<>();
        items.add(new MyMenuItem(1, "刷新", null, R.drawable.ic_refresh_white_24dp, false));
        items.add(new MyMenuItem(2, "关注该商家", null, R.drawable.ic_done_white_24dp, false));
        overflowPopMenu = new OverflowPopMenu(this, items);
        overflowPopMenu.setListener(onOverflowMenuItemClick);
    }

    private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {

        @Override
        public void onOverflowMenuItemClick(MyMenuItem item) {
            // Items that carry a target class just open it. Otherwise the numeric id matches the
            // items made in initOverflowMenu: 1 reloads the detail, 2 subscribes.
            if (item.clz != null) {
                Intent intent = new Intent();
                intent.setClass(StoreActivity.this, item.clz);
                startActivity(intent);
            } else {
                switch (item.id) {
                    case 1:
                        initData();
                        break;
                    case 2:
                        subscribe(false);
                        break;
                }
            }

            // Dismissed after every choice, including ids that match no case.
            overflowPopMenu.dismiss();
        }
    };

    @Override
    public void initData() {
        // Reuses the shared params built in onCreate, so a refresh or retry sends the same id.
        ApiHttpClient.get("store/detail", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = new String(responseBody);
                WebData webData = WebData.parse(jsonStr);

                // Status 0 only shows a toast. Status 1 fills the native header and renders the
                // server HTML. Other statuses change nothing but the error layout.
                switch (webData.getValidate().getStatus()) {
                    case 0:
                        Toast.makeText(StoreActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        data = webData.data;
                        fillData(data);
                        // The asset base URL lets relative references in the returned HTML resolve
                        // to files bundled in the app's assets.
                        webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8", "");
                        break;
                }
                // Runs for every successful HTTP response, whatever the status, so the loading
                // state is always replaced.
                mErrorLayout.setErrorType(4);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // tryTimes starts at 1: the first failure retries and raises it to 2, the second
                // retries and raises it to 3, and the third shows the error layout. That gives
                // three automatic requests in all.
                if (tryTimes < 3) {
                    handler.sendEmptyMessage(msg_retry);
                } else {
                    mErrorLayout.setErrorType(1);
                    // After the automatic retries are used up, tapping the error layout calls
                    // initData again.
                    mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initData();
                        }
                    });
                    Toast.makeText(StoreActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Every getter here throws JSONException for a missing key, which abandons the remaining
     * steps. For example, without "photos" neither the infav icon nor the logo is set.
     */
    private void fillData(JSONObject data) {
        if (data != null)
            try {
                store = new Store();
                store.setDatas(data.toString());
                // The slider is cleared first so a refresh does not add the new photos to the old
                // ones.
                JSONArray photos = data.getJSONArray("photos");
                List<String> urlList = new ArrayList<>();
                storeIndicateView.clear();
                for (int i = 0; i < photos.length(); i++) {
                    String src = photos.getString(i);
                    // Paths without an http or https scheme are treated as relative to a fixed
                    // host and prefixed with it; full URLs pass through unchanged.
                    if (!src.startsWith("http://") && !src.startsWith("https://")) {
                        src = "http://www.store.example:8000" + src;
                    }
                    urlList.add(src);
                }
                // With an empty photo array the slider is hidden rather than shown empty.
                if (urlList.size() == 0) {
                    storeIndicateView.setVisibility(View.GONE);
                } else {
                    storeIndicateView.setupLayoutByImageUrl(urlList);
                    storeIndicateView.show();
                }

                // Only marks the store as a favourite here; a false value leaves the icon the menu
                // was inflated with.
                if (data.getBoolean("infav")) {
                    mToolbar.getMenu().getItem(0).setIcon(R.drawable.ic_star_store_primary);
                }
                String logo = store.logo;
                if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
                    logo = "http://www.store.example:8000" + logo;
                }
                bitmapUtils.display(ivStoreLogo, logo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * A missing "kf" entry in the loaded data throws JSONException, which becomes the
     * no-customer-service toast instead of an empty dialog.
     */
    private void zx() {
        try {
            String kf = data.getString("kf");
            CsDialog dialog = new CsDialog(this);
            dialog.setDatas(kf);
            dialog.show();
        } catch (JSONException e) {
            Toast.makeText(this, "该商户暂无客服", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The fade runs over the cover height minus the toolbar height. For example, with 200 and
        // 56 the header is 144, so y = 72 gives a ratio of 0.5 and an alpha of 127. Negative y
        // clamps to 0, and anything past 144 clamps to full opacity.
        float headerHeight = topHeight - toolbarHeight;
        float ratio = (float) Math.min(Math.max(y, 0), headerHeight) / headerHeight;
        int newAlpha = (int) (ratio * 255);
        toolbarBg.setAlpha(newAlpha);
        mToolbar.setBackgroundDrawable(toolbarBg);
        // The store name appears only once the toolbar is more than half opaque, and is cleared
        // again below that.
        if (ratio > 0.5) {
            mToolbar.setTitle(store.name);
        } else {
            mToolbar.setTitle("");
        }
    }

    /**
     * 收藏按钮事件
     */
    @SuppressWarnings("deprecation")
    private void toggleFav() {
        // The server flips the favourite state. Its reply decides which icon menu item 0 gets, and
        // onFinish always hides the progress indicator.
        UIHelper.startProcess(this);
        RequestParams params = new RequestParams();
        params.put("type", "store");
        params.put("data_id", storeId);
        ApiHttpClient.post("Favorite/toggle", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String info = jsonData.getString("info");
                    // Status 0 means the server refused, and its message is shown as is. Any other
                    // status is read as success.
                    if (jsonData.getInt("status") == 0) {
                        Toast.makeText(StoreActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        MenuItem favItem = mToolbar.getMenu().getItem(0);
                        // "ADD_OK" means the store is now a favourite; any other success text is
                        // treated as removed.
                        if (info.equals("ADD_OK")) {
                            favItem.setIcon(R.drawable.ic_star_primary);
                        } else {
                            favItem.setIcon(R.drawable.ic_star_outline_white_24dp);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(StoreActivity.this, "操作失败,请检查网络!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * 店铺关闭事件
     */
    private void storeIsClose() {
        // Reports the store as closed. A non-zero status shows a fixed thank-you message, while
        // status 0 and unparsable replies show a message to the user.
        RequestParams params = new RequestParams();
        params.put("store_id", storeId);
        UIHelper.startProcess(this, "提交中...");
        ApiHttpClient.post("Correct/close", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject data = new JSONObject(new String(bytes));
                    String info = data.getString("info");
                    if (data.getInt("status") == 0) {
                        Toast.makeText(StoreActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(StoreActivity.this, "感谢你的反馈!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(StoreActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(StoreActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private void claim() {
        Intent intent = new Intent();
        // Users who are not logged in go to the login screen instead. The claim is not resumed
        // after they log in.
        if (!AppContext.getInstance().isLogin()) {
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            intent.putExtra("store_id", storeId);
            intent.setClass(this, ClaimActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 关注取消关注事件
     */
    private void subscribe(final boolean unsubscribe) {
        // The same parameters go to both endpoints; the flag only picks "Subscribe/del" or
        // "Subscribe/add". The server's info text is shown whatever the status.
        RequestParams params = new RequestParams();
        params.put("type", "store");
        params.put("data_id", storeId);
        String url = "Subscribe/add";
        if (unsubscribe) {
            url = "Subscribe/del";
        }
        ApiHttpClient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject jsonData = new JSONObject(json);
                    String info = jsonData.getString("info");
                    if (jsonData.getInt("status") == 0) {
                        Toast.makeText(StoreActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(StoreActivity.this, info, Toast.LENGTH_SHORT).show();
                        String js;
                        // On success the page is told to hide or show its subscribe section so it
                        // matches the new state without a reload.
                        if (unsubscribe) {
                            js = "javascript:hideSubscribeInfo()";
                        } else {
                            js = "javascript:showSubscribeInfo()";
                        }
                        webView.loadUrl(js);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(StoreActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }


    /**
     * 地理位置更新广播接受者
     */
    public class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again because the receiver is registered for this single
            // action but could be invoked with another intent.
            if (intent.getAction().equals("com.soulin123.action.LOCATION_UPDATE")) {
                Bundle bundle = intent.getExtras();
                // The last location is kept in the field as well as passed straight to
                // updateDistance.
                location = bundle.getParcelable("location");
                updateDistance(location);
            }
        }
    }

    /**
     * 更新商家与自己的距离
     *
     * @param location
     */
    private void updateDistance(BDLocation location) {
        // Location updates that arrive before fillData has built the store are logged and dropped;
        // they are not replayed later.
        if (store == null) {
            Log.w("store", "is null");
            return;
        }
        LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng storeLatLng = new LatLng(store.latitude, store.longitude);
        double distance = DistanceUtil.getDistance(myLatLng, storeLatLng);
        // The distance between the two coordinates is formatted by StringUtils and handed to the
        // page's setDistance function as a quoted string.
        webView.loadUrl("javascript:setDistance('" + StringUtils.convertDistance(distance) + "')");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where onCreate finished early and never registered the receiver.
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
        }
    }

    /**
     * 运行与web端的一些关于交互的操作
     *
     */
    public class StoreWebinterface {
        /**
         * Navigation, unsubscribe, customer service and correction go through the handler so they
         * run on the main thread. openGoods, storeGoods and openArticle start activities directly.
         */
        @JavascriptInterface
        public void navi() {
            handler.sendEmptyMessage(msg_type_navi);
        }

        @JavascriptInterface
        public void unsubscribe() {
            handler.sendEmptyMessage(msg_type_unsubscribe);
        }

        /**
         * Each bridge call that opens a screen passes its key in a Bundle: "id" for goods and
         * articles, "store" for the goods list.
         */
        @JavascriptInterface
        public void openGoods(String id) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            intent.setClass(StoreActivity.this, GoodsActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void storeGoods() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("store", storeId);
            intent.putExtras(bundle);
            intent.setClass(StoreActivity.this, StoreGoodsListActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openArticle(String id) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            intent.setClass(StoreActivity.this, ArticleDetailActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void showPhoneList(String phoneStr) {
            // The page sends all numbers in one string separated by semicolons, and each part
            // becomes one choice in the dialog.
            final String[] phones = phoneStr.split(";");
            // The dialog is built and shown on the UI thread, since this bridge method does not go
            // through the handler.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelp.getSelectDialog(StoreActivity.this, phones, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The tapped index selects the number, which opens the dialer
                                // prefilled rather than placing the call.
                                Intent intent = new Intent("android.intent.action.DIAL",
                                        Uri.parse("tel:" + phones[which]));
                                intent.setFlags(268435456);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }).show();
                }
            });
        }

        @JavascriptInterface
        public void zx() {
            handler.sendEmptyMessage(msg_type_zx);
        }

        @JavascriptInterface
        public void correct() {
            handler.sendEmptyMessage(msg_type_corret);
        }
    }

}
