/*
 * Plays a video and renders server-supplied HTML for the item named by the "id" extra, and
 * proceeds only when checkLogin returns true. onCreate exits early on a failed check or an empty
 * id. Otherwise it builds the helpers, sets up the web view with a JavaScript bridge, starts a
 * progress indicator and requests "Video/teach". On success the HTML fills the web view and the
 * data object supplies the video and cover addresses to the player. While the activity is resumed
 * an accelerometer listener drives the player's auto-fullscreen; pausing removes it and releases
 * all videos.
 */
package com.weldedor.app.ui.store;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.lidroid.xutils.BitmapUtils;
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
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTeachActivity extends BaseActivity {
    private String id;
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.player)
    private JZVideoPlayerStandard player;
    private BitmapUtils bitmapUtils;
    private SensorManager sensorManager;
    /**
     * Registered in onResume and unregistered in onPause, so sensor events arrive only while the
     * activity is in front.
     */
    private JZVideoPlayer.JZAutoFullscreenListener sensorEventListener;
    /**
     * Written by fillData and read by initVideo, which needs "video_teach" and "cover_rec".
     */
    private JSONObject data;
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_teach);
        // Returning right after finish leaves sensorManager unset. This is fine because a finish
        // called inside onCreate makes the system skip onResume and onPause, which would use it.
        if (!checkLogin()) {
            finish();
            return;
        }
        this.id = getIntent().getStringExtra("id");
        if (id == null || id.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bitmapUtils = new BitmapUtils(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorEventListener = new JZVideoPlayer.JZAutoFullscreenListener();
        initView();
        // Closed in the request's onFinish, which runs after success and after failure alike.
        UIHelper.startProcess(this);
        initData();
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
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        // Pages loaded into the web view can call AppWebInterface methods under the name "App".
        webView.addJavascriptInterface(awi, "App");   //将此对象作为App引用添加到框架中

    }

    private void initVideo() throws JSONException {
        String video = data.getString("video_teach");
        String thumb = data.getString("cover_rec");
        // 相对路径补全为完整地址
        if (!video.startsWith("http://") && !video.startsWith("https://")) {
            // A relative path such as "/v/a.mp4" is prefixed with the fixed media host. Addresses
            // that already start with http or https are left unchanged.
            video = "http://media.example:8000" + video;
        }
        if (!thumb.startsWith("http://") && !thumb.startsWith("https://")) {
            thumb = "http://media.example:8000" + thumb;
        }

        player.setUp(
                video,
                1,
                "");
        bitmapUtils.display(player.thumbImageView,
                thumb);
    }

    @Override
    public void initData() {
        String url = "Video/teach";
        RequestParams params = new RequestParams();
        params.put("id", id);
        ApiHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                WebData webData = WebData.parse(json);
                // The HTML is loaded before the data is parsed, so the page still shows when the
                // video fields are missing and the JSONException toast appears.
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(VideoTeachActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // The asset base lets relative references in the HTML resolve against the
                    // app's assets folder.
                    webView.loadDataWithBaseURL("file:///android_asset/",
                            webData.getHtml(), "text/html", "UTF-8", "");
                    try {
                        fillData(webData.data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(VideoTeachActivity.this, "参数错误!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(VideoTeachActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private void fillData(JSONObject data) throws JSONException {
        this.data = data;
        // Logs the whole data object at warn level.
        Log.w("json", data.toString());
        initVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Accelerometer readings let the player switch to fullscreen when the device is turned.
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onBackPressed() {
        // backPress returns true when the player handled the press itself. Only otherwise does the
        // activity close.
        if (!JZVideoPlayerStandard.backPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorEventListener);
        // Stops playback whenever the activity leaves the foreground.
        JZVideoPlayerStandard.releaseAllVideos();
    }
}
