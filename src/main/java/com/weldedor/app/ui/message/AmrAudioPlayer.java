/*
 * Wraps a MediaPlayer to play audio from a URL on the notification stream and keeps its own
 * playing flag. playUrl prepares the source synchronously, and onPrepared then starts playback.
 * onCompletion clears the flag. stop releases the player and sets the field to null, so nothing
 * can be played on that instance afterwards.
 */
package com.weldedor.app.ui.message;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AmrAudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public MediaPlayer mediaPlayer;

    private boolean playing;

    public AmrAudioPlayer() {
        this.playing = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);// 设置类型为通知类型
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    public void play() {
        mediaPlayer.start();

        playing = true;
    }


    public void playUrl(String url) {
        Log.w("play url", url);
        try {
            // The flag is raised before preparing, so isPlaying already reports true while the
            // source loads. It is lowered again if setDataSource or prepare throws IOException.
            playing = true;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url); // 设置数据源
            // prepare blocks until the source is ready, and the registered onPrepared listener is
            // what calls start.
            mediaPlayer.prepare(); // prepare自动播放
        } catch (IOException e) {
            e.printStackTrace();
            playing = false;
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playing = false;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playing = true;
        mp.start();
    }

    /**
     * Reports the tracked flag rather than asking MediaPlayer, so it reflects the last play,
     * prepare, completion or stop seen here.
     */
    public boolean isPlaying() {
        return playing;
    }
}
