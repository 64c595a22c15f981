/*
 * Lets the user replace the photo in one form field. The picture comes from an image picker or the
 * camera, is optionally cropped and uploaded, and is then either saved to the form's action
 * endpoint or handed straight back. onCreate reads the form group and current values from the
 * intent extras, then initView wires the buttons and initData shows the current photo.
 * onActivityResult passes picker or camera output to the crop screen or directly to upload.
 * uploadHandler stores the returned path in value and realValue, refreshes the preview and calls
 * save, which ends in returnResult.
 */
package com.weldedor.app.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.soundcloud.android.crop.Crop;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.util.FileUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePhotoSetActivity extends BaseActivity {

    /**
     * Each code is distinct so onActivityResult can tell which launched screen has returned.
     */
    private final int REQUEST_CODE_CHOOSE_PHOTO = 1;
    private final int REQUEST_CODE_CALL_CAMERA = 2;
    private final int REQUEST_CODE_CROP_PHOTO = 3;

    /**
     * Fixed file the camera writes into. It is moved to a new name after each shot.
     */
    private String mPhotoPath;
    /**
     * Blocks a second camera launch until onResume clears it on return.
     */
    private boolean inProgress = false;
    /**
     * When false, the uploaded path is returned without posting it to formAciton. It defaults to
     * saving unless the caller passes "save".
     */
    private boolean isSave = true;

    private FormGroup group;
    private String formAciton;
    /**
     * value is what gets posted and returned. realValue is what initData displays. After an upload
     * both hold the server's response.
     */
    private String value;
    private String realValue;

    private BitmapUtils bitmapUtils;
    private String croppedFilePath;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_hint)
    private TextView tvHint;
    @ViewInject(R.id.photo)
    private ImageView ivPhoto;
    @ViewInject(R.id.tv_chooser)
    private TextView tvChooser;
    @ViewInject(R.id.tv_camera)
    private TextView tvCamera;
    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_photo_set);
        Bundle bundle = getIntent().getExtras();
        // If the form group is missing, or FormGroup.parse cannot read it, there is nothing to
        // edit, so the screen closes before any view is set up.
        if (!bundle.containsKey("formgroup")) {
            finish();
        } else {
            String group_string = bundle.getString("formgroup");
            group = FormGroup.parse(group_string);
            if (group == null) {
                finish();
            } else {
                formAciton = bundle.getString("action");
                this.value = bundle.getString("value");
                this.realValue = bundle.getString("real_value");
                if (bundle.containsKey("save")) {
                    this.isSave = bundle.getBoolean("save");
                }
                bitmapUtils = new BitmapUtils(this);
                // Crop output always goes to this one cache file, so each crop overwrites the
                // previous one.
                croppedFilePath = getCacheDir().getAbsolutePath() + "/cropped.jpg";
                mPhotoPath = FileUtil.getSDRoot() + "/soulin123/capture/temp.jpg";
                initView();
                initData();
            }
        }
    }

    @Override
    public void initView() {
        // Injection must come before any annotated view field is touched below.
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle(group.label);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiImageSelector.create(SinglePhotoSetActivity.this)
                                  .showCamera(true).count(1)
                                  .single()
                                  .start(SinglePhotoSetActivity.this, REQUEST_CODE_CHOOSE_PHOTO);
            }
        });
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a double tap from launching the camera twice.
                if (!inProgress) {
                    inProgress = true;
                    File mPhotoFile = new File(mPhotoPath);
                    // The camera is given a file URI, so the file and its directories are created
                    // first. A failure is only logged, and the capture still starts.
                    if (!mPhotoFile.exists()) {
                        try {
                            mPhotoFile.getParentFile().mkdirs();
                            mPhotoFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera app write the image to mPhotoPath. That is why
                    // onActivityResult reads that file rather than the returned intent.
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                    startActivityForResult(captureIntent, REQUEST_CODE_CALL_CAMERA);
                }
            }
        });
        // The hint is shown only when it is non-empty. Otherwise the view keeps its layout
        // visibility.
        if (group.hint.length() > 0) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText(group.hint);
        }
    }

    @Override
    public void initData() {
        String photoUrl;
        // An absolute http URL is used as is. A relative path, such as one starting with /Uploads/
        // returned by an upload, is joined onto the fixed photo host.
        if (realValue.startsWith("http://")) {
            photoUrl = realValue;
        } else {
            photoUrl = "http://www.photo-host.example:8000" + realValue;
        }
        // Clearing the cache first makes a replaced image at the same URL load fresh instead of
        // from the cache.
        bitmapUtils.clearCache(photoUrl);
        bitmapUtils.display(ivPhoto, photoUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled picker, camera or crop leaves the current photo
        // and values unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_CHOOSE_PHOTO:
                        // The picker is limited to one image, so only the first path is used. An
                        // empty list does nothing.
                        ArrayList<String> pics = data.getStringArrayListExtra("select_result");
                        if (pics.size() > 0) {
                            String filepath = pics.get(0);
                            // Without cropping, the picked file is uploaded as is. The preview
                            // changes only after the upload succeeds and initData reloads it.
                            if (group.crop) {
                                Uri source = Uri.fromFile(new File(filepath));
                                Uri destination = Uri.fromFile(new File(croppedFilePath));
                                Crop crop = Crop.of(source, destination);
                                // A positive aspectX fixes the crop ratio; for example, aspectX 4
                                // and aspectY 3 give a 4:3 frame. Otherwise the crop is square.
                                if (group.aspectX > 0) {
                                    crop.withAspect(group.aspectX, group.aspectY);
                                } else {
                                    crop.asSquare();
                                }
                                crop.start(this, REQUEST_CODE_CROP_PHOTO);
                            } else {
                                upload(filepath);
                            }
                        }
                        break;
                    case REQUEST_CODE_CALL_CAMERA:
                        // Camera shots are always cropped. Moving the temp file to a name built
                        // from the current millis keeps each capture and frees the temp path for
                        // the next one.
                        String path = FileUtil.getSDRoot() + "/soulin123/capture/"+System.currentTimeMillis()+".jpg";
                        File file = new File(mPhotoPath);
                        File fileSave = new File(path);
                        if (!fileSave.getParentFile().exists()) {
                            fileSave.getParentFile().mkdirs();
                        }
                        // The rename's return value is not read. Success is judged instead by
                        // whether the new file exists.
                        file.renameTo(fileSave);
                        if(!fileSave.exists()){
                            Toast.makeText(this, "照片保存失败!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Uri source = Uri.fromFile(new File(path));
                        Uri destination = Uri.fromFile(new File(croppedFilePath));
                        Crop crop = Crop.of(source, destination);
                        if (group.aspectX > 0) {
                            crop.withAspect(group.aspectX, group.aspectY);
                        } else {
                            crop.asSquare();
                        }
                        crop.start(this, REQUEST_CODE_CROP_PHOTO);
                        break;
                    case REQUEST_CODE_CROP_PHOTO:
                        // RGB_565 uses two bytes per pixel instead of four, which halves preview
                        // memory. The cache is cleared because the cropped file always has the
                        // same path.
                        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
                        bitmapUtils.clearCache(croppedFilePath);
                        bitmapUtils.display(ivPhoto, croppedFilePath);
                        upload(croppedFilePath);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void upload(String filepath) {
        RequestParams params = new RequestParams();
        File f = new File(filepath);
        try {
            // put throws FileNotFoundException when the file is missing, so the upload stops with
            // a toast before any request is sent.
            params.put("file", f);
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "上传失败!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        // The group's nonpublc flag is sent as private "1" or "0".
        if(group.nonpublc){
            params.put("private","1");
        }else {
            params.put("private","0");
        }
        ApiHttpClient.post("Public/upload", params, uploadHandler);
    }


    /**
     * Shared by every upload. onStart and onFinish show and hide the progress bar around each
     * request.
     */
    private AsyncHttpResponseHandler uploadHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onStart() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String result = new String(responseBody);
            // The response body is treated as the stored path. An absolute http URL or a /Uploads/
            // path counts as success; anything else counts as a failed upload.
            if (result.startsWith("http://")||result.startsWith("/Uploads/")) {
                SinglePhotoSetActivity.this.value = result;
                SinglePhotoSetActivity.this.realValue = SinglePhotoSetActivity.this.value;
                // initData rebuilds the display URL from the new realValue, then save posts or
                // returns the value.
                initData();
                save();
            } else {
                Toast.makeText(SinglePhotoSetActivity.this, "上传失败!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast.makeText(SinglePhotoSetActivity.this, "上传失败!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            super.onProgress(bytesWritten, totalSize);
            // Percent of bytes sent: 512 of 2048 bytes gives 0.25 * 100 = 25.
            int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
            progressBar.setProgress(count);
        }

        @Override
        public void onFinish() {
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    private void save() {
        // Without saving, the caller receives the uploaded path at once and is responsible for
        // storing it.
        if (!isSave) {
            returnResult();
        } else {
            RequestParams params = new RequestParams();
            // The path is posted under the group's own field name to the action URL the caller
            // passed in.
            params.put(group.name, this.value);
            ApiHttpClient.post(formAciton, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String resultJson = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(resultJson);
                        int status = jsonObject.getInt("status");
                        // A status of 0 means the save was rejected, and the screen stays open.
                        // Any other status returns the result. A body that is not JSON is only
                        // logged, with no toast.
                        if (status == 0) {
                            Toast.makeText(SinglePhotoSetActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SinglePhotoSetActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                            returnResult();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(SinglePhotoSetActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller receives the field name plus both value forms, so it can update its own copy
        // of the form.
        bundle.putString("name", group.name);
        bundle.putString("value", this.value);
        bundle.putString("real_value", this.realValue);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming after the camera returns re-enables the camera button.
        inProgress = false;
    }
}
