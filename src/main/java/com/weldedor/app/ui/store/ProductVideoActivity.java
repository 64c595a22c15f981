/*
 * Shows one video's detail page: a preview player, an HTML description in a WebView, and routes
 * for buying and watching the teaching video. The id comes in as an intent extra, and every
 * onResume fetches the record with initData. fillData then stores it in data, reads bought and the
 * product list, and sets up the player. Page JavaScript calls the JsBridge methods, and most of
 * them post a message to handler so the work runs on the main thread. A self-reposting handler
 * message checks once a second whether a guest has watched past half the video. onResume starts
 * that loop and onPause stops it.
 */
package com.weldedor.app.ui.store;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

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
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.LoginActivity;
import com.weldedor.app.ui.RegisterActivity;
import com.weldedor.app.ui.common.ShareActivity;
import com.weldedor.app.ui.dialog.BuyVideoDialog;
import com.weldedor.app.ui.wallet.OrderPayActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.ShareHelper;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import me.shaohui.shareutil.ShareUtil;
import me.shaohui.shareutil.share.ShareListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductVideoActivity extends BaseActivity implements ShareHelper.Callback {
    /**
     * Set from the video record in fillData and from the checkbought reply in checkBought; both
     * run on each resume and each writes this field, so the reply that arrives last decides.
     * playTeach reads it to choose between the buy dialog and the teaching screen.
     */
    private boolean bought = false;
    private String id;
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.player)
    private JZVideoPlayerStandard player;
    @ViewInject(R.id.interrupt_box)
    private View interruptBox;
    @ViewInject(R.id.btn_reg)
    private Button btnReg;
    @ViewInject(R.id.tv_replay)
    private TextView tvReplay;
    @ViewInject(R.id.tv_login)
    private TextView tvLogin;

    private BitmapUtils bitmapUtils;
    /**
     * The last record loaded by initData; stays null until the first successful load, and
     * playTeach, initVideo and shareToPlatform all read it.
     */
    private JSONObject data;

    /**
     * One id/name map per entry of the record's products array; refilled on every load and changed
     * in place by the product picker result.
     */
    private ArrayList<HashMap<String, String>> sProducts = new ArrayList<>();
    /**
     * Ids toggled from page JavaScript; toggleSid keeps each id at most once.
     */
    private ArrayList<String> sids = new ArrayList<>();
    private BuyVideoDialog buyVideoDialog;

    private SensorManager sensorManager;
    private JZVideoPlayer.JZAutoFullscreenListener sensorEventListener;
    private Handler handler;

    /**
     * Handler message codes used in the switch inside onCreate; the page posts the codes through
     * JsBridge, and the once-a-second check reposts itself.
     */
    private final int msg_buy_video = 1;
    private final int msg_play_teach = 2;
    private final int msg_select_product = 4;
    private final int msg_toggle_sid = 6;
    private final int msg_check_play_time = 7;
    private final int msg_share = 8;

    /**
     * Request codes matched in onActivityResult; they are separate from the message codes above
     * even where the numbers coincide.
     */
    private final int REQUEST_CODE_SELECT_PRODUCT = 5;
    private final int REQUEST_CODE_SHARE = 6;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_video);

        // A missing or empty id ends the activity before handler and views are set up, so nothing
        // below may rely on them after this return.
        id = getIntent().getStringExtra("id");
        if (id == null || id.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Created on the main thread, so messages posted from JsBridge calls run here on that
        // thread and can touch views and start activities.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                switch (msg.what) {
                    case msg_play_teach:
                        try {
                            playTeach();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ProductVideoActivity.this, "参数错误!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case msg_select_product:
                        String cid = (String) msg.obj;
                        selectProduct(cid);
                        break;
                    case msg_toggle_sid:
                        String sid = (String) msg.obj;
                        toggleSid(sid);
                        break;
                    case msg_check_play_time:
                        checkPlayTime();
                        // Reposts itself, so the check repeats every second until onPause removes
                        // the pending message; without that removal each resume would start a
                        // second loop.
                        handler.sendEmptyMessageDelayed(msg_check_play_time, 1000);
                        break;
                    case msg_share:
                        share();
                        break;
                }
                return false;
            }
        });
        bitmapUtils = new BitmapUtils(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorEventListener = new JZVideoPlayer.JZAutoFullscreenListener();
        initView();
        // UIHelper.endProcess runs in initData's onFinish, whatever the outcome of the request.
        UIHelper.startProcess(this);
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Two objects are exposed to page scripts, under the names "App" and "JsBridge"; the names
        // must match what the loaded HTML calls.
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new JsBridge(), "JsBridge");

        // The dialog is bound to this video id; when it reports an order id, payOrder opens the
        // payment screen for it.
        buyVideoDialog = new BuyVideoDialog(this, id);
        buyVideoDialog.setCallback(new BuyVideoDialog.Callback() {
            @Override
            public void finish(String orderId) {
                payOrder(orderId);
            }

            @Override
            public void cancel() {

            }
        });

        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProductVideoActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        // Replay undoes what checkPlayTime did: it hides the interrupt box, shows the player again
        // and restarts the video.
        tvReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setVisibility(View.VISIBLE);
                interruptBox.setVisibility(View.GONE);
                player.startVideo();
            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProductVideoActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Requires data to hold video_show, cover_rec and price, or a JSONException reaches the
     * caller. Relative paths get a fixed host prefix; for example "/v/a.mp4" becomes that prefix
     * plus "/v/a.mp4", while full http or https URLs pass unchanged. The price is copied into the
     * buy dialog so it shows the current amount.
     */
    private void initVideo() throws JSONException {
        String video = data.getString("video_show");
        String thumb = data.getString("cover_rec");
        if (!video.startsWith("http://") && !video.startsWith("https://")) {
            video = "http://www.magicstore.example:8000" + video;
        }
        if (!thumb.startsWith("http://") && !thumb.startsWith("https://")) {
            thumb = "http://www.magicstore.example:8000" + thumb;
        }
        player.setUp(video, 1, "");
        bitmapUtils.display(player.thumbImageView, thumb);
        double price = data.getDouble("price");
        buyVideoDialog.setPrice(price);
    }

    /**
     * Called from onResume, so each return to the screen refetches the record, reloads the page
     * HTML and sets up the player again after onPause released it.
     */
    @Override
    public void initData() {
        final String url = "Video/show";
        RequestParams params = new RequestParams();
        params.put("id", id);

        ApiHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                WebData webData = WebData.parse(json);
                // A status of 0 means the server rejected the request: the raw reply is shown in a
                // dialog and the page is left as it was.
                if (webData.getValidate().getStatus() == 0) {
                    DialogHelp.getMessageDialog(ProductVideoActivity.this, new String(bytes)).show();
                    Toast.makeText(ProductVideoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // The HTML is loaded with the app's assets as base URL, so relative resources
                    // in the page resolve to files bundled in the app.
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8", "");
                    try {
                        fillData(webData.data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ProductVideoActivity.this, "参数错误!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ProductVideoActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Only guests are limited. Once the position passes half the duration, using integer division,
     * the player's start button is clicked and the player is swapped for the interrupt box. For
     * example, with a duration of 120000 the check fires at 120001 ms or later... rather, at any
     * position above 60000. It skips the swap while currentState is 5. It runs once a second from
     * the handler loop.
     */
    private void checkPlayTime() {
        if (!AppContext.getInstance().isLogin()) {
            long curTime = player.getCurrentPositionWhenPlaying();
            if (curTime > (player.getDuration() / 2) && player.currentState != 5) {
                player.startButton.performClick();
                interruptBox.setVisibility(View.VISIBLE);
                player.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the server separately whether the video is bought; only a body of exactly "yes" sets
     * bought to true, and any other body sets it to false.
     */
    private void checkBought() {
        final String url = "Video/checkbought";
        RequestParams params = new RequestParams();
        params.put("id", id);
        ApiHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (new String(bytes).equals("yes")) {
                    bought = true;
                } else {
                    bought = false;
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ProductVideoActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requires the keys bought, buy_tip and products, each product having id and name; a missing
     * key throws before initVideo runs, so the player stays unset. sProducts is cleared first so
     * repeated loads do not append duplicates.
     */
    private void fillData(JSONObject data) throws JSONException {
        this.data = data;
        bought = data.getBoolean("bought");
        data.getString("buy_tip");
        JSONArray arr = data.getJSONArray("products");
        sProducts.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject pj = arr.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("id", pj.getString("id"));
            map.put("name", pj.getString("name"));
            sProducts.add(map);
        }
        initVideo();
    }

    /**
     * Exposed to page JavaScript. Every method except openProduct only posts a message to handler
     * so the real work happens on the main thread; openProduct starts the product screen directly
     * with the given id.
     */
    class JsBridge {
        @JavascriptInterface
        public void playTeach() {
            handler.sendEmptyMessage(msg_play_teach);
        }

        @JavascriptInterface
        public void sp(String cid) {
            Message msg = new Message();
            msg.obj = cid;
            msg.what = msg_select_product;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void togglesid(String id) {
            Message msg = new Message();
            msg.what = msg_toggle_sid;
            msg.obj = id;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void openProduct(String id) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(ProductVideoActivity.this, ProductActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void shareVideo() {
            handler.sendEmptyMessage(msg_share);
        }
    }

    private void buyVideo() {
        buyVideoDialog.show();
    }

    /**
     * Guests are sent to login first. For logged-in users an empty video_teach shows a notice, an
     * unbought video opens the buy dialog, and a bought one opens VideoTeachActivity with the
     * record's id. This needs data already filled by a successful load.
     */
    private void playTeach() throws JSONException {
        if (!AppContext.getInstance().isLogin()) {
            UIHelper.goLogin(this);
        } else {
            String teachVideoPath = data.getString("video_teach");
            if (teachVideoPath == null || teachVideoPath.equals("")) {
                DialogHelp.getMessageDialog(this, "该魔术暂无教学视频!").show();
                return;
            }
            if (!bought) {
                buyVideo();
            } else {
                Intent intent = new Intent();
                String id = data.getString("id");
                intent.putExtra("id", id);
                intent.setClass(this, VideoTeachActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The picker's answer comes back in onActivityResult under REQUEST_CODE_SELECT_PRODUCT.
     */
    private void selectProduct(String cid) {
        Intent intent = new Intent();
        intent.putExtra("cid", cid);
        intent.setClass(this, ProductSelectActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_PRODUCT);
    }

    /**
     * Launched with request code 1, which onActivityResult does not match.
     */
    private void payOrder(String orderId) {
        Intent intent = new Intent();
        intent.putExtra("ids", orderId);
        intent.setClass(this, OrderPayActivity.class);
        startActivityForResult(intent, 1);
    }

    private void toggleSid(String id) {
        if (sids.contains(id)) {
            sids.remove(id);
        } else {
            sids.add(id);
        }
    }

    /**
     * Only RESULT_OK results are handled. A product pick replaces the sProducts entry at the
     * returned index, which defaults to 0 and must lie within the list's current size or set
     * throws. A share pick forwards the chosen platform, defaulting to 3, to shareToPlatform.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            HashMap<String, String> map;
            int index;
            String id;
            String name;
            int platform;
            switch (requestCode) {
                case REQUEST_CODE_SELECT_PRODUCT:
                    index = intent.getIntExtra("index", 0);
                    id = intent.getStringExtra("id");
                    name = intent.getStringExtra("name");
                    map = new HashMap<>();
                    map.put("id", id);
                    map.put("name", name);
                    sProducts.set(index, map);
                    break;
                case REQUEST_CODE_SHARE:
                    platform = intent.getIntExtra("platform", 3);
                    shareToPlatform(platform);
                    break;
            }
        }
    }

    /**
     * Opens the platform chooser; its result reaches shareToPlatform through onActivityResult.
     */
    private void share() {
        Intent intent = new Intent();
        intent.setClass(this, ShareActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SHARE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
        // The auto-fullscreen listener only receives accelerometer events between here and
        // onPause, where it is unregistered again.
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        checkBought();
        handler.sendEmptyMessageDelayed(msg_check_play_time, 1000);
    }

    @Override
    public void onBackPressed() {
        // If the player library reports that it handled the back press, the activity stays open.
        if (!JZVideoPlayerStandard.backPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorEventListener);
        handler.removeMessages(msg_check_play_time);
        // Releases playback whenever the screen leaves the foreground; the next onResume reloads
        // the record and calls setUp again.
        JZVideoPlayerStandard.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the share link from the record's id and uses its title and subtitle with a fixed logo
     * image. A record lacking title, id or subtitle shows an error toast instead of sharing.
     */
    @Override
    public void shareToPlatform(int platform) {
        try {
            String title = data.getString("title");
            String url = "http://www.magicstore.example/mobile/index/video/id/" + data.getString("id");
            String content = data.getString("subtitle");
            String imgUrl = "http://www.magicstore.example/Public/images/app/logo.png";
            ShareUtil.shareMedia(this, platform, title, content, url, imgUrl, new ShareListener() {
                @Override
                public void shareSuccess() {
                }

                @Override
                public void shareFailure(Exception e) {
                    Toast.makeText(ProductVideoActivity.this, "分享失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                @Override
                public void shareCancel() {

                }
            });
        } catch (JSONException e) {
            Toast.makeText(this, "视频参数错误!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
