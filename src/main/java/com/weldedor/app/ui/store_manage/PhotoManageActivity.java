/*
 * Shows one store album's photos in a grid, lets the user pick up to six images at a time, uploads
 * them one after another, and offers preview, set-as-cover and delete for each photo. The album
 * list comes from MStorePhoto/index through responseHandler. Picked images are appended to the
 * shared photos list as not uploaded, and upload() with uploadHandler walks that list, each
 * finished request starting the next. curUploadIndex ties these together: -1 means idle, otherwise
 * it is the list index being sent. Cover and delete requests go through singleOptHandler, which
 * reloads the album on success.
 */
package com.weldedor.app.ui.store_manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AddPhotoAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.Photo;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.BitmapHelper;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.ActionSheet;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionSheetCallback so the bottom sheet built in initView reports taps to
 * sheetItemSelected.
 */
public class PhotoManageActivity extends BaseActivity implements
        ActionSheet.ActionSheetCallback {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_add)
    private TextView tvAdd;
    @ViewInject(R.id.photo_grid)
    private GridView photoGrid;
    @ViewInject(R.id.error_layout)
    private EmptyLayout emptyLayout;
    @ViewInject(R.id.layout)
    private View layout;
    /**
     * Album id sent with every list and upload request, taken from the launching intent.
     */
    private String aid;
    private String albumName;
    private final int REQUEST_CODE_UPLOAD_PHOTO = 1;
    private AddPhotoAdapter mAdapter;
    /**
     * One list is shared by the adapter, the upload queue and the sheet actions, and grid
     * positions, curUploadIndex and selectedPosition all index into it. When it is replaced,
     * setPhotos must be called with the new list.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * -1 while no upload runs, otherwise the index in photos of the photo being sent. upload()
     * only scans for the next photo correctly when this is -1 on entry.
     */
    private int curUploadIndex = -1;
    private ActionSheet sheet;
    /**
     * Grid position tapped last, read when a sheet item is chosen.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_photo_manage);
        Bundle bundle = getIntent().getExtras();
        // Both extras are required. Without either one, the screen closes before any view is set
        // up.
        if (!bundle.containsKey("aid") || !bundle.containsKey("album_name")) {
            this.finish();
        } else {
            aid = bundle.getString("aid");
            albumName = bundle.getString("album_name");
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle(albumName);
        mToolbar.inflateMenu(R.menu.mstore_article);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoManageActivity.this.finish();
            }
        });
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker call as the action_add menu item. Results come back to
                // onActivityResult under REQUEST_CODE_UPLOAD_PHOTO.
                MultiImageSelector.create()
                        .showCamera(true)
                        .multi()
                        .count(6)
                        .start(PhotoManageActivity.this, REQUEST_CODE_UPLOAD_PHOTO);
            }
        });
        mAdapter = new AddPhotoAdapter(this, R.layout.grid_cell_add_photo);
        mAdapter.setPhotos(photos);
        photoGrid.setAdapter(mAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                sheet.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        sheet = new ActionSheet(this);
        // Items are added in the order that sheetItemSelected's cases 0, 1 and 2 expect, so
        // reordering them changes which action a tap runs.
        sheet.addItem("0", "预览");
        sheet.addItem("0", "设为封面");
        sheet.addItem("0", "删除");
        sheet.init();
    }

    @Override
    public void initData() {
        emptyLayout.setErrorType(2);
        RequestParams params = new RequestParams();
        params.put("aid", aid);
        // The answer goes to responseHandler, whose onFinish resets the layout state set just
        // above.
        ApiHttpClient.get("MStorePhoto/index", params, responseHandler);
    }

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String json = new String(responseBody);
            JSONObject jo;
            try {
                jo = new JSONObject(json);
                int status = jo.getInt("status");
                if (status == 0) {
                    Toast.makeText(PhotoManageActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else if (curUploadIndex < 0) {
                    // While an upload is in flight the list is kept; the reload after the last
                    // upload refreshes it.
                    String dataJson = jo.getString("data");
                    // A fresh list object replaces photos, so the adapter is handed it again
                    // before being notified.
                    photos = Photo.parseList(dataJson);
                    mAdapter.setPhotos(photos);
                    mAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast.makeText(PhotoManageActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            emptyLayout.setErrorType(4);
        }
    };

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Only action_add does anything, but any item still reports the click as handled.
            switch (menuItem.getItemId()) {
                case R.id.action_add:
                    MultiImageSelector.create()
                            .showCamera(true)
                            .multi()
                            .count(6)
                            .start(PhotoManageActivity.this, REQUEST_CODE_UPLOAD_PHOTO);
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UPLOAD_PHOTO && resultCode == RESULT_OK) {
            // Each chosen path becomes a not-yet-uploaded Photo whose pic holds the local path
            // until the server returns its own value.
            ArrayList<String> pics = data.getStringArrayListExtra("select_result");
            for (int i = 0; i < pics.size(); i++) {
                Photo photo = new Photo();
                photo.name = "未上传";
                photo.pic = pics.get(i);
                photo.uploaded = false;
                photos.add(photo);
            }
            mAdapter.notifyDataSetChanged();
            // If a chain is already running, its next upload() scan finds these new entries, so no
            // second chain is started.
            if (curUploadIndex < 0) {
                upload();
            }
        }
    }

    private AsyncHttpResponseHandler uploadHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String json = new String(responseBody);
            JSONObject jo;
            Log.w("json", json);
            try {
                jo = new JSONObject(json);
                int status = jo.getInt("status");
                if (status == 1) {
                    // On status 1 the server's info value replaces the local path in pic.
                    Photo p = photos.get(curUploadIndex);
                    p.pic = jo.getString("info");
                } else {
                    Toast.makeText(PhotoManageActivity.this, jo.getString("info"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.w("upload", "Failure" + (responseBody == null ? "" : new String(responseBody)));
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            super.onProgress(bytesWritten, totalSize);
            // Percentage of bytes sent. For example, 512 of 2048 bytes gives 0.25 * 100 = 25.
            int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
            Photo p = photos.get(curUploadIndex);
            p.progress = count;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFinish() {
            // onFinish runs after both success and failure, so the photo is marked uploaded either
            // way and the queue moves on.
            Photo p = photos.get(curUploadIndex);
            p.uploaded = true;
            // This is reset before upload() so its scan starts from idle. If it kept the old index
            // and nothing else were pending, upload() would post this photo again.
            curUploadIndex = -1;
            upload();
            Log.w("upload", "finish");
        }
    };

    // Uploads the first photo not yet uploaded; reloads the album once none are left.
    private void upload() {
        // Picks the lowest index still pending. For example, with photos [uploaded, pending,
        // pending] it sends index 1.
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            if (!photo.uploaded) {
                curUploadIndex = i;
                break;
            }
        }
        if (curUploadIndex < 0) {
            // When nothing is pending, the album is reloaded. Because curUploadIndex is -1 here,
            // responseHandler replaces the local entries with the server's list.
            initData();
        } else {
            RequestParams params = new RequestParams();
            params.put("aid", aid);
            // BitmapHelper compresses the picked image to a temporary file, with 1024 and 768
            // passed as arguments, and that file is sent instead of the original path.
            String tempFile = BitmapHelper.compressBitmap(this, photos.get(curUploadIndex).pic,
                    1024, 768, null);
            File file = new File(tempFile);
            try {
                // If the file cannot be opened, the request is still posted, only without the file
                // part.
                params.put("file", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            ApiHttpClient.post("MStorePhoto/uploadimg", params, uploadHandler);
        }
    }

    private void setcover(int position) {
        Photo photo = photos.get(position);
        RequestParams params = new RequestParams();
        params.put("id", photo.id);
        // singleOptHandler handles the answer, reloading the album on success and closing the
        // progress opened by sheetItemSelected.
        ApiHttpClient.get("MStorePhoto/cover", params, singleOptHandler);
    }

    private void del(int position) {
        Photo photo = photos.get(position);
        RequestParams params = new RequestParams();
        params.put("id", photo.id);
        ApiHttpClient.get("MStorePhoto/del", params, singleOptHandler);
    }

    @Override
    public void sheetItemSelected(int position) {
        sheet.dismiss();
        switch (position) {
            case 0:
                // Preview receives every photo's pic in list order, so selectedPosition points to
                // the same photo in the array.
                String[] picsArr = new String[photos.size()];
                for (int i = 0; i < photos.size(); i++) {
                    picsArr[i] = photos.get(i).pic;
                }
                UIHelper.browserPhoto(this, picsArr, selectedPosition);
                break;
            case 1:
                // The progress shown here is closed by singleOptHandler.onFinish once the request
                // ends.
                UIHelper.startProcess(this);
                setcover(selectedPosition);
                break;
            case 2:
                UIHelper.startProcess(this);
                del(selectedPosition);
                break;
        }
    }

    AsyncHttpResponseHandler singleOptHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            String json = new String(bytes);
            JSONObject jo;
            try {
                jo = new JSONObject(json);
                int status = jo.getInt("status");
                if (status == 0) {
                    Toast.makeText(PhotoManageActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // On success the whole album is reloaded so that cover and deletion changes
                    // appear.
                    initData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            Toast.makeText(PhotoManageActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            UIHelper.endProcess();
        }
    };
}
