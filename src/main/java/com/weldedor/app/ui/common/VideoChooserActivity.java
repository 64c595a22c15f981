/*
 * Lists the device's videos from the media store in a grid and returns the one the user picks.
 * initData starts a loader whose callback queries external video media sorted by display name,
 * refills the videos list and notifies the adapter. Tapping a cell opens a context menu. The menu
 * can select the video, returning its file path and media id with RESULT_OK, preview it in another
 * app, or cancel.
 */
package com.weldedor.app.ui.common;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.adapter.MediaVideoAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.MediaVideo;
import com.weldedor.app.util.DateUtils;
import com.weldedor.app.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoChooserActivity extends BaseActivity {
    /**
     * Menu item ids that onContextItemSelected switches on. ITEM3 has no case there, so cancel
     * only closes the menu.
     */
    private static final int ITEM1 = 1;
    private static final int ITEM2 = 2;
    private static final int ITEM3 = 3;

    /**
     * Filled by the loader callback. The adapter is built on this list and is notified after each
     * refill.
     */
    private List<MediaVideo> videos = new ArrayList<MediaVideo>();
    private MediaVideoAdapter mvAdapter;
    /**
     * Set only when the select item is chosen, just before returnResult reads it.
     */
    private MediaVideo selectedVideo;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.gridview)
    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chooser);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("选择视频");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mvAdapter = new MediaVideoAdapter(this, videos, R.layout.grid_cell_media_video);
        gridView.setAdapter(mvAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain tap opens the same context menu that registerForContextMenu below gives
                // to long presses.
                view.showContextMenu();
            }
        });
        registerForContextMenu(gridView);
    }

    @Override
    public void initData() {
        // Loader id 0 with no arguments. The loader manager reports the query result to
        // mLoaderCallback.
        getSupportLoaderManager().initLoader(0, null, mLoaderCallback);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, ITEM1, 0, "选择视频");
        menu.add(0, ITEM2, 0, "预览播放");
        menu.add(1, ITEM3, 0, "取消");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the grid position of the tapped cell, which is used to look up its
        // video in the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        MediaVideo mv = (MediaVideo) mvAdapter.getItem(listPosition);
        switch (item.getItemId()) {
            case ITEM1:
                selectedVideo = mv;
                returnResult();
                break;
            case ITEM2:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String filePath = mv.path;
                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);
                break;
        }
        return true;
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        // The three literal names are the media store's display name, duration and size columns,
        // which are read back below along with the file path and id.
        private final String[] columns = {"_display_name", "duration", "_size", MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cursorLoader = new CursorLoader(VideoChooserActivity.this,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, columns[0] + " ASC");
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null or empty cursor leaves the previous list on screen. Otherwise the list is
            // cleared and rebuilt from every row.
            if (cursor != null && cursor.getCount() > 0) {
                videos.clear();
                // moveToFirst positions the cursor on row one before the do-while reads it. The
                // loop ends when moveToNext finds no further row.
                cursor.moveToFirst();
                do {
                    long Id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    long millis = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    MediaVideo sv = new MediaVideo();
                    sv.id = Id;
                    // The info line is the formatted duration, two spaces, then the formatted file
                    // size.
                    sv.info = DateUtils.millisFormat(duration) + "  " + FileUtil.getFileSize(size);
                    sv.name = title;
                    sv.path = data;
                    sv.duration = millis;
                    videos.add(sv);
                } while (cursor.moveToNext());
                mvAdapter.notifyDataSetChanged();

            }
        }


        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Returns the chosen video's file path under "file" and its media store id under "id".
     */
    public void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("file", selectedVideo.path);
        bundle.putLong("id", selectedVideo.id);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
