/*
 * Collects pictures, a phone number and an optional email to submit a claim for the store whose id
 * arrives as the "store_id" extra. Paths picked in the image selector are appended to photos, a
 * list the grid adapter shares, so the grid shows them after a refresh. Pressing save starts a
 * chain: upload() posts the first local file, uploadHandler writes the returned server path back
 * into photos and calls upload() again, until no local file is left and save() posts the claim.
 * The saving flag and currentUploadIndex carry the chain's state between upload() and the handler.
 */
package com.weldedor.app.ui.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.PicAddAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.BitmapHelper;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that submits a store claim; one upload or claim request is in flight at a time.
 */
public class ClaimActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.iv_add_pic)
    private ImageView ivAddPic;
    @ViewInject(R.id.pics_grid)
    private GridView picsGrid;
    @ViewInject(R.id.et_email)
    private EditText etEmail;
    @ViewInject(R.id.et_phone)
    private EditText etPhone;
    @ViewInject(R.id.btn_save)
    private Button btnSave;
    private PicAddAdapter picAdapter;
    /**
     * Passed to the image selector and matched in onActivityResult to recognise its result.
     */
    private final int REQUEST_CODE_ADD_PIC = 11;
    /**
     * Each entry is either a local file path from the selector or a path returned by the server.
     * Uploads replace entries in place, and save() sends the whole list, so its order is the order
     * of the submitted pictures.
     */
    public List<String> photos = new ArrayList<>();
    private String storeId;
    /**
     * Slot of the entry whose upload is in flight; set before each post so onSuccess knows which
     * entry to overwrite.
     */
    private int currentUploadIndex = 0;
    /**
     * True while the upload chain runs; uploadHandler.onFinish continues the chain only while it
     * stays true.
     */
    private boolean saving = false;

    private AsyncHttpResponseHandler uploadHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The whole response body is taken as the stored path, with no parsing.
            String path = new String(responseBody);
            Log.w("path", path);
            // After this the next scan in upload() skips the entry if the returned text starts
            // with one of the prefixes it checks or names no existing local file.
            photos.set(currentUploadIndex, path);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Clearing the flag makes the following onFinish stop instead of calling upload()
            // again.
            saving = false;
            UIHelper.endProcess();
            Toast.makeText(ClaimActivity.this, "图片上传失败!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            // After a success upload() rescans the list and either sends the next local file or
            // calls save(); after a failure the save stops.
            if (saving) upload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim);
        // Without a non-empty store id the screen closes before any view is injected or data is
        // loaded.
        storeId = getIntent().getStringExtra("store_id");
        if (storeId == null || storeId.equals("")) {
            finish();
        } else {
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("商户认领");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClaimActivity.this.finish();
            }
        });

        ivAddPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is checked before the selector opens. The selector allows only as
                // many as are left of the 6.
                if (photos.size() >= 6) {
                    Toast.makeText(ClaimActivity.this, "最多上传6张", Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(ClaimActivity.this, MultiImageSelectorActivity.class);
                    // Limits the selector to the free slots, for example 2 when 4 pictures are
                    // already in the list.
                    i.putExtra("max_select_count", 6 - photos.size());
                    i.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_MULTI);
                    startActivityForResult(i, REQUEST_CODE_ADD_PIC);
                }
            }
        });

        // Six columns of 60dp each set the grid width, one cell for each allowed picture.
        picsGrid.setNumColumns(6);
        ViewGroup.LayoutParams lp = picsGrid.getLayoutParams();
        lp.width = ((int) TDevice.dpToPixel(60)) * 6;
        picsGrid.setLayoutParams(lp);
        picAdapter = new PicAddAdapter(this, R.layout.list_cell_add_pic);
        picAdapter.setPics(photos);
        picsGrid.setAdapter(picAdapter);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone number is required; an empty email is still sent.
                if (etPhone.getText().length() < 1) {
                    Toast.makeText(ClaimActivity.this, "请输入联系电话!", Toast.LENGTH_SHORT).show();
                } else {
                    UIHelper.startProcess(ClaimActivity.this, "保存中....");
                    upload();
                }
            }
        });
    }

    @Override
    public void initData() {
        // Prefills the phone from the logged-in user; the field stays editable before saving.
        String phone = AppContext.getInstance().getLoginUser().phone;
        etPhone.setText(phone);
    }

    // Uploads local pictures one at a time; uploadHandler calls back here until none are left, then saves.
    private void upload() {
        // Set before the scan so the failure paths and uploadHandler.onFinish see that a save is
        // running.
        saving = true;
        for (int i = 0; i < photos.size(); i++) {
            String pic = photos.get(i);
            // Entries starting with either prefix are treated as already on the server and left as
            // they are.
            if (!pic.startsWith("http://") && !pic.startsWith("/Uploads/")) {
                // Recorded before the request is built so uploadHandler.onSuccess overwrites the
                // right entry.
                currentUploadIndex = i;
                RequestParams params = new RequestParams();
                File file = new File(pic);
                // A local path whose file no longer exists is not uploaded; it stays in the list
                // and is sent unchanged in pics.
                if (file.exists()) {
                    // The posted file is the one at the path returned by
                    // BitmapHelper.compressBitmap, called with limits of 720 and 720, not the
                    // picked file.
                    File tempFile = new File(BitmapHelper.compressBitmap(this, pic, 720, 720, null));
                    try {
                        params.put("file", tempFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // If the file cannot be attached, the save stops.
                        saving = false;
                        UIHelper.endProcess();
                        Toast.makeText(ClaimActivity.this, "图片上传失败!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ApiHttpClient.post("Public/upload", params, uploadHandler);
                    // Returns after one post so only one upload is in flight; the loop resumes
                    // from uploadHandler.onFinish.
                    return;
                }
            }
        }
        // Reached when no entry needs uploading, including when photos is empty, so a claim can be
        // sent without pictures.
        save();
    }

    private void save() {
        RequestParams params = new RequestParams();
        params.put("store_id", storeId);
        // member_id is added only when a user is logged in; otherwise the claim carries no member.
        if (AppContext.getInstance().isLogin()) {
            params.put("member_id", String.valueOf(AppContext.getInstance().getLoginUser().id));
        }
        // The list as left by the uploads goes into a single pics field built by
        // StringUtils.implode with ";".
        String pics = StringUtils.implode(";", photos);
        params.put("pics", pics);
        String phone = etPhone.getText().toString();
        String email = etEmail.getText().toString();
        params.put("phone", phone);
        params.put("email", email);
        ApiHttpClient.post("Correct/claim", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject result = new JSONObject(new String(bytes));
                    // A status of 0 means the claim was rejected; any other status shows a dialog
                    // whose button closes this screen.
                    if (result.getInt("status") == 0) {
                        Toast.makeText(ClaimActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The progress is ended before the dialog opens; onFinish ends it again,
                        // inside a try that ignores any exception.
                        UIHelper.endProcess();
                        DialogHelp.getMessageDialog(ClaimActivity.this, "资料已成功提交!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ClaimActivity.this.finish();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ClaimActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ClaimActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure so the progress never stays open; exceptions
                // from the second call are swallowed.
                try {
                    UIHelper.endProcess();
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection, or any other result code, leaves photos unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_PIC) {
                ArrayList<String> pics = data.getStringArrayListExtra("select_result");
                // New paths are appended after the existing ones; the adapter shares the list, so
                // only a refresh is needed.
                if (pics.size() != 0) {
                    for (String pic : pics) {
                        photos.add(pic);
                        Log.w("cover", pic);
                    }
                    picAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
