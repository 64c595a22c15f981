// Stand-in for the Tencent X5 web view SDK (com.tencent.smtt.sdk): VideoActivity, the X5 full-screen video player.
package com.tencent.smtt.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video named by the "videoUrl" extra full screen; without one it closes at once.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("videoUrl");
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
