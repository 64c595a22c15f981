/*
 * The URL is read in onBind, so a client binds with the "download_url" extra and then calls start
 * on the returned binder. addCallback must come before start for the result to reach the callback.
 * start runs the download on a new thread. It then posts back to the main looper, where the
 * callback, the install intent or the failure toast, and stopSelf run.
 */
package com.weldedor.app.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.weldedor.app.interf.ICallbackResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "download_url" extra into the app's external files dir. The bound callback then
 * gets the saved File (or null when the download failed), the package is handed to the
 * installer, and the service stops.
 */
public class DownloadService extends Service {

    private String downloadUrl;
    private ICallbackResult callback;

    @Override
    public IBinder onBind(Intent intent) {
        // download() takes both the address and the file name from this, so it must not be null
        // before start.
        downloadUrl = intent.getStringExtra("download_url");
        return new DownloadBinder();
    }

    public class DownloadBinder extends Binder {

        public void addCallback(ICallbackResult callbackResult) {
            // Only one callback is kept; a second call replaces the first.
            callback = callbackResult;
        }

        public void start() {
            new Thread() {
                @Override
                public void run() {
                    // The network copy runs off the main thread.
                    final File file = download();
                    // The callback, the toast and startActivity run on the main thread through
                    // this post.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.OnBackResult(file);
                            }
                            if (file != null) {
                                install(file);
                            } else {
                                Toast.makeText(DownloadService.this, "下载失败!", Toast.LENGTH_SHORT).show();
                            }
                            // Runs after both success and failure.
                            stopSelf();
                        }
                    });
                }
            }.start();
        }
    }

    /** Hands the downloaded package to the system installer. */
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // The intent starts from a Service context rather than an activity, which Android only
        // allows with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private File download() {
        try {
            // The name is the text after the URL's last '/': a URL ending in /dl/app.apk saves
            // app.apk, overwriting any file already there.
            File file = new File(getExternalFilesDir(null),
                    downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            // Try-with-resources closes both streams, and the finally block disconnects even when
            // the copy fails.
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
