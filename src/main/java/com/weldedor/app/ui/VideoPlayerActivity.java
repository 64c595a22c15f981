/*
 * Plays the video named by the file extra and starts playback as soon as the screen opens. An
 * empty or missing value shows an error toast and closes the activity without setting up the
 * player. Back presses go to the player first, and pausing the screen releases all playback.
 */
package com.weldedor.app.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayerStandard;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

public class VideoPlayerActivity extends BaseActivity {
    @ViewInject(R.id.player)
    private JZVideoPlayerStandard player;
    @ViewInject(R.id.toolbar)
    private Toolbar mToobar;
    private BitmapUtils bitmapUtils;
    private String filepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Bundle bundle = getIntent().getExtras();
        filepath = bundle.getString("file");
        // initView and initData run only when the extra is usable, so the player is never set up
        // with an empty source.
        if(filepath == null || filepath.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bitmapUtils = new BitmapUtils(this);
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToobar.setNavigationIcon(R.drawable.ic_back_white);
        mToobar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        player.setUp(filepath, 1,"");
        player.startVideo();
    }

    @Override
    public void onBackPressed() {
        // When the player's static backPress reports that it handled the press, the activity stays
        // open.
        if (JZVideoPlayerStandard.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases every video on pause, so playback does not go on once the screen loses the
        // foreground.
        JZVideoPlayerStandard.releaseAllVideos();
    }
}
