/*
 * Shows a sign-up form, lets the user attach one video and one photo, and sends everything to the
 * server in two stages. When checkLogin() returns true, onCreate injects the views, copies the
 * app's cookies into a separate store for file uploads, and loads any earlier entry from
 * "Apply/edit" into the form through fillData. Pressing save opens a progress dialog and starts a
 * thread that calls uploadFiles() once a second. That thread uploads the local video file, and
 * once video is empty or a server path starting with "/Uploads", message 2 makes the handler run
 * save(), which posts every field to "Apply/save". The strings video, cover and photo carry state
 * between these steps, and the volatile flags wait and tryUpload coordinate the polling thread
 * with the upload callbacks.
 */
package com.weldedor.app.ui.temp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.ui.common.VideoChooserActivity;
import com.weldedor.app.ui.dialog.BackgroudTaskDialog;
import com.weldedor.app.util.BitmapHelper;
import com.weldedor.app.util.BitmapUtil;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.et_title)
    private EditText etTitle;
    @ViewInject(R.id.rb_type_wt)
    private RadioButton rbTypeWt;
    @ViewInject(R.id.rb_type_jj)
    private RadioButton rbTypeJj;
    @ViewInject(R.id.et_intro)
    private EditText etIntro;
    @ViewInject(R.id.et_name)
    private EditText etName;
    @ViewInject(R.id.rb_gender_m)
    private RadioButton rbGenderM;
    @ViewInject(R.id.rb_gender_f)
    private RadioButton rbGenderF;
    @ViewInject(R.id.et_phone)
    private EditText etPhone;
    @ViewInject(R.id.et_age)
    private EditText etAge;
    @ViewInject(R.id.et_country)
    private EditText etCountry;
    @ViewInject(R.id.et_province)
    private EditText etProvince;
    @ViewInject(R.id.btn_save)
    private Button btnSave;
    @ViewInject(R.id.iv_video)
    private ImageView ivVideo;
    @ViewInject(R.id.tip_box)
    private View tipBox;
    @ViewInject(R.id.tv_tip)
    private TextView tvTip;
    @ViewInject(R.id.iv_photo)
    private ImageView ivPhoto;
    @ViewInject(R.id.tv_close_tip)
    private TextView tvCloseTip;

    /**
     * Shows images in ivVideo and ivPhoto from both server URLs and local file paths.
     */
    private BitmapUtils bitmapUtils;
    /**
     * Created anew by each save press in startProcess; the upload callback writes progress into it
     * and stop() closes it.
     */
    private BackgroudTaskDialog dialog;
    /**
     * Built in onCreate on the main thread, so message 2 sent from the polling thread runs save()
     * on the UI thread.
     */
    private Handler handler;

    private final int REQUEST_CODE_VIDEO = 1;
    private final int REQUEST_CODE_PHOTO = 2;

    /**
     * Null until a video is picked, then the local file path, which a successful upload replaces
     * with the server path starting with "/Uploads".
     */
    private String video;
    /**
     * Either the raw path loaded by fillData or "base64:" followed by the encoded image once the
     * user picks a new photo.
     */
    private String photo = "";
    /**
     * Same two forms as photo, for the video thumbnail.
     */
    private String cover;

    /**
     * True while an upload request is in flight, so the polling loop and further save presses do
     * nothing until the callback clears it.
     */
    private volatile boolean wait = false;
    /**
     * File name shown in the dialog's title while the upload runs.
     */
    private String uploadingFile = "";
    /**
     * Cookie store used by the upload client so that uploads carry the same session as the other
     * API calls.
     */
    private PreferencesCookieStore preferencesCookieStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        // When checkLogin() fails, the views are never injected and handler and bitmapUtils stay
        // null.
        if(checkLogin()) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    switch (message.what) {
                        // Sent by uploadFiles() when there is nothing left to upload, and by the
                        // upload success callback once video holds the stored path.
                        case 2:
                            save();
                            break;
                    }
                    return false;
                }
            });
            bitmapUtils = new BitmapUtils(this);
            // initView must run before initData, because fillData writes into the injected views.
            initView();
            initClient();
            initData();
        }
    }

    @Override
    public void initView() {
        // The fields marked @ViewInject are null until this call binds them to the layout.
        ViewUtils.inject(this);
        mToolbar.setTitle("报名");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses are ignored while an upload is in flight, so a second polling thread
                // cannot send the same file again.
                if(wait) {
                    return;
                }
                // startProcess replaces dialog, so any dialog still open is closed first rather
                // than left on screen.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                startProcess();
            }
        });

        tvCloseTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipBox.setVisibility(View.GONE);
            }
        });

        ivVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ApplyActivity.this, VideoChooserActivity.class);
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
            }
        });

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiImageSelector.create(ApplyActivity.this)
                        .showCamera(true) // show camera or not
                        .count(1) // max select image amount
                        .single() // single mode
                        .start(ApplyActivity.this, REQUEST_CODE_PHOTO);
            }
        });
    }

    @Override
    public void initData() {
        UIHelper.startProcess(this, "加载中...");
        // A status of 0 shows the server's "info" as a toast, and any other status passes the
        // "data" object to fillData; malformed JSON is only printed.
        ApiHttpClient.get("Apply/edit", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    if (object.getInt("status") == 0) {
                        Toast.makeText(ApplyActivity.this, object.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        fillData(object.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and failure, so the loading indicator always closes.
                UIHelper.endProcess();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the name, value, domain and path of each app cookie are copied into the upload store;
     * no other cookie attribute is carried over.
     */
    private void initClient() {
        preferencesCookieStore = new PreferencesCookieStore(this);
        List<Cookie> cookies = AppContext.getInstance().getCookieStore().getCookies();
        for(Cookie cookie: cookies) {
            BasicClientCookie bcCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
            bcCookie.setDomain(cookie.getDomain());
            bcCookie.setPath(cookie.getPath());
            preferencesCookieStore.addCookie(bcCookie);
        }
    }

    private void save() {
        // video, cover and photo are sent as they stand: server paths, "base64:" data, or null
        // when nothing was chosen or loaded.
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("title", etTitle.getText().toString());
        params.put("video", video);
        int type;
        String gender;
        // Uses the same mapping fillData reads, type 1 for rbTypeWt and 2 for anything else, so an
        // entry loaded into the form is saved back unchanged.
        if (rbTypeWt.isChecked()) {
            type = 1;
        } else {
            type = 2;
        }
        // The female value is sent only when rbGenderF is checked; any other state sends the male
        // value.
        if (rbGenderF.isChecked()) {
            gender = "女";
        } else {
            gender = "男";
        }
        params.put("type", type);
        params.put("intro", etIntro.getText().toString());
        params.put("name", etName.getText().toString());
        params.put("cover", cover);
        params.put("phone", etPhone.getText().toString());
        params.put("age", etAge.getText().toString());
        params.put("gender", gender);
        params.put("photo", photo);
        params.put("country", etCountry.getText().toString());
        params.put("province", etProvince.getText().toString());

        UIHelper.startProcess(this, "保存中...");
        // The server's "info" is always shown, and on status 1 the form reloads through initData
        // so the tip box shows the new review state.
        ApiHttpClient.post("Apply/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    String info = object.getString("info");
                    DialogHelp.getMessageDialog(ApplyActivity.this, info).show();
                    if (object.getInt("status") == 1) {
                        initData();
                    }
                } catch (JSONException e) {
                    // On a body that is not JSON, the raw text is logged and a generic error is
                    // shown in its place.
                    Log.w("json", new String(bytes));
                    DialogHelp.getMessageDialog(ApplyActivity.this, "保存失败, 未知错误!").show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                DialogHelp.getMessageDialog(ApplyActivity.this, "保存失败, 通信故障!").show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UIHelper.endProcess();
                // Closes the upload dialog that stays open when save() is reached without an
                // upload.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    private void fillData(JSONObject data)
        throws JSONException {
        // Status -1 shows the rejection reason, 0 pending review and 1 approved; any other value
        // leaves the tip text as it was, although the box is still made visible.
        int status = data.getInt("status");
        tipBox.setVisibility(View.VISIBLE);
        switch (status) {
            case -1:
                String reason = data.getString("reason");
                tvTip.setText(reason);
                break;
            case 0:
                tvTip.setText("正在等待审核");
                break;
            case 1:
                tvTip.setText("已通过审核");
                break;
        }

        // A type other than 1 or 2 leaves both type buttons as they were.
        int type=  data.getInt("type");
        String gender = data.getString("gender");
        switch (type) {
            case 1:
                rbTypeWt.setChecked(true);
                break;
            case 2:
                rbTypeJj.setChecked(true);
                break;
        }
        // Any gender other than "男", including an empty string, checks the female button.
        if (gender.equals("男")) {
            rbGenderM.setChecked(true);
        } else {
            rbGenderF.setChecked(true);
        }
        etTitle.setText(data.getString("title"));
        etIntro.setText(data.getString("intro"));

        String cover = data.getString("cover");
        String photo =  data.getString("photo");
        // The raw values are kept so save() sends them back unchanged unless a new image is
        // picked; only the local copies are widened into URLs for display.
        this.cover = cover;
        this.photo = photo;
        // A relative path such as "/Uploads/a.jpg" gets the server's base URL put in front, while
        // an absolute http or https URL is used as it is.
        if (!cover.startsWith("http://") && !cover.startsWith("https://")) {
            cover = "http://www.app-host.example:8000" + cover;
        }
        if (!photo.startsWith("http://") && !photo.startsWith("https://")) {
            photo = "http://www.app-host.example:8000" + photo;
        }
        bitmapUtils.display(ivVideo, cover);
        bitmapUtils.display(ivPhoto, photo);

        etName.setText(data.getString("name"));
        String phone = data.getString("phone");
        // An empty stored phone falls back to the logged-in user's phone number.
        if (phone.equals("")) {
            phone = AppContext.getInstance().getLoginUser().phone;
        }
        etPhone.setText(phone);

        etAge.setText(data.getString("age"));
        etCountry.setText(data.getString("country"));
        etProvince.setText(data.getString("province"));

        // A rejection shows its reason twice: in the tip box and in a dialog.
        if (status == -1) { //未通过审核, 显示原因
            String message = data.getString("reason");
            DialogHelp.getMessageDialog(this, message).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves video, cover and photo untouched.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_VIDEO:
                    onVideoReturn(data);
                    break;
                case REQUEST_CODE_PHOTO:
                    // The selector runs in single mode with a count of 1, so only the first entry
                    // is used.
                    ArrayList<String> pics = data.getStringArrayListExtra("select_result");
                    if (pics.size() >= 1) {
                        String path = pics.get(0);
                        bitmapUtils.display(ivPhoto, path);
                        // The preview loads the original file, while the value sent to the server
                        // is a compressed bitmap encoded inline after a "base64:" prefix.
                        Bitmap bmPhoto = BitmapHelper.compressBitmap(path, 600, 800);
                        photo = "base64:" + BitmapUtil.bitmapToBase64(bmPhoto);
                    }
                    break;
            }
        }
    }

    private void onVideoReturn(Intent data) {
        String file = data.getStringExtra("file");
        // An id of 0 means no media id came back; then nothing changes, not even the file path.
        long id = data.getLongExtra("id", 0);
        if (id != 0) {
            // The MINI_KIND thumbnail from MediaStore serves as both the preview and the cover
            // sent on save.
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(),
                    id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            ivVideo.setImageBitmap(bitmap);
            video = file;
            cover = "base64:" + BitmapUtil.bitmapToBase64(bitmap);
        }
    }

    private volatile boolean tryUpload = false;
    /**
     * Polls uploadFiles() once a second on a background thread until tryUpload is cleared. That
     * happens when there is nothing to upload, when the upload succeeds or fails, or when the user
     * stops it from the dialog.
     */
    private void startProcess() {
        dialog = new BackgroudTaskDialog(this);
        dialog.setCallback(new BackgroudTaskDialog.Callback() {
            @Override
            public void stop() {
                // Ends the polling loop; the answer of an upload already sent is then ignored.
                tryUpload = false;
                wait = false;
                dialog.dismiss();
            }
        });
        dialog.show();

        // Set before the thread starts so its loop runs at least once.
        tryUpload = true;
        Thread thread = new Thread() {
            public void run() {
                while(tryUpload) {
                    // While a request is in flight the tick does nothing but sleep, and the thread
                    // ends on the first tick after tryUpload is cleared.
                    if (!wait) {
                        uploadFiles();
                    }
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Returns true when no upload is needed or the file has vanished, and false when it skips or
     * starts a request.
     */
    private boolean uploadFiles() {
        if(wait) {
            return false;
        }

        HttpUtils http = new HttpUtils();
        http.configCookieStore(preferencesCookieStore);
        // A missing video, or one already stored on the server, needs no upload: the loop ends and
        // message 2 runs save() on the main thread.
        if (video == null || video.equals("") || video.startsWith("/Uploads")) {
            wait = false;
            tryUpload = false;
            handler.sendEmptyMessage(2);
            return true;
        } else {
            // Set before the request is sent, so the next tick of the polling loop skips instead
            // of uploading the file again.
            wait = true;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            File file = new File(video);
            // A vanished file clears video and wait, so on the next tick video is null, the branch
            // above runs, and save() goes ahead without a video.
            if (!file.exists()) {
                video = null;
                wait = false;
                return true;
            }
            params.addBodyParameter("file", file);
            uploadingFile = file.getName();
            // The server's answer arrives in uploadCallback, which reads the body as text.
            http.send(HttpRequest.HttpMethod.POST,
                    String.format(ApiHttpClient.API_URL, "/Public/upload"),
                    params,
                    uploadCallback);
        }
        return false;
    }

    private RequestCallBack uploadCallback = new RequestCallBack<String>() {
        @Override
        public void onStart() {
            dialog.update("上传文件" + uploadingFile, "上传准备中");
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            Message message = new Message();
            message.what = 1;
            if (isUploading) {
                // Float division keeps the fraction; for example, 512 of 2048 bytes gives 0.25
                // times 100, so 25%, where integer division would stay at 0 until the end.
                int p = (int) (current / (float) total * 100);
                dialog.update("上传文件" + uploadingFile, "上传中: " + String.valueOf(p)+"%");
            } else {
                // Outside the upload phase the raw byte counts are shown, for example "reply:
                // 300/1200".
                dialog.update("上传文件" + uploadingFile, "reply: " + current + "/" + total);
            }
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // After the user stops from the dialog, tryUpload is false, so a late answer neither
            // changes video nor triggers save().
            if (!tryUpload) {
                return;
            }
            // A successful upload returns the stored path starting with "/Uploads". Any other body
            // is read as a JSON message and shown, and video keeps its local path. save() runs only
            // in the first case.
            if (!responseInfo.result.startsWith("/Uploads")) {
                try {
                    JSONObject obj = new JSONObject(responseInfo.result);
                    String info = obj.getString("info");
                    DialogHelp.getMessageDialog(ApplyActivity.this, info).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                video = responseInfo.result;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.w("upload", responseInfo.result);

            // Clearing both flags ends the polling loop, and on a stored path message 2 posts
            // save() to the main thread.
            wait = false;
            tryUpload = false;
            if (responseInfo.result.startsWith("/Uploads")) {
                handler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // The dialog stays open with the error text, and clearing both flags ends the polling
            // loop, so the user has to press save again to retry.
            dialog.update("上传文件" + uploadingFile, "上传失败: " + msg);
            Log.e("upload", msg);

            wait = false;
            tryUpload = false;
        }
    };
}
