// Stand-in for the xUtils 2 library (com.lidroid.xutils): BitmapUtils image loading into views.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads an image from an http(s) URL or a local file path on a background thread and hands it to
 * the view on the main thread. Downloads are kept in a disk cache (cache dir "xBitmapCache", one
 * file per URL) and decoded bitmaps in a memory cache shared by all instances, keyed by the disk-cache file. A view that was
 * given another URI in the meantime is left alone when an older load finishes.
 */
public class BitmapUtils {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /** The URI each view was last asked to show. */
    private static final Map<View, String> REQUESTED = Collections.synchronizedMap(new WeakHashMap<View, String>());

    private final File diskCacheDir;
    private final int maxSize;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public BitmapUtils(Context context) {
        diskCacheDir = new File(context.getCacheDir(), "xBitmapCache");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
        maxSize = screen > 0 ? screen : 1024;
    }

    public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, new DefaultBitmapLoadCallBack<T>());
    }

    public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
        if (uri == null || uri.length() == 0) {
            callBack.onLoadFailed(container, uri, null);
            return;
        }
        REQUESTED.put(container, uri);
        Bitmap cached = MEMORY_CACHE.get(cacheFile(uri).getPath());
        if (cached != null) {
            callBack.onLoadCompleted(container, uri, cached, new BitmapDisplayConfig(), BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        final Bitmap.Config config = bitmapConfig;
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                BitmapLoadFrom from = BitmapLoadFrom.URI;
                Bitmap bitmap = null;
                try {
                    File file;
                    if (isRemote(uri)) {
                        file = cacheFile(uri);
                        if (file.exists()) {
                            from = BitmapLoadFrom.DISK_CACHE;
                        } else {
                            download(uri, file);
                        }
                    } else {
                        file = new File(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
                    }
                    if (file.exists()) {
                        bitmap = decode(file, config);
                    }
                } catch (Exception e) {
                    Log.w("BitmapUtils", "cannot load " + uri + ": " + e);
                }
                final Bitmap result = bitmap;
                final BitmapLoadFrom loadFrom = from;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uri.equals(REQUESTED.get(container))) {
                            return;
                        }
                        REQUESTED.remove(container);
                        if (result == null) {
                            callBack.onLoadFailed(container, uri, null);
                            return;
                        }
                        MEMORY_CACHE.put(cacheFile(uri).getPath(), result);
                        callBack.onLoadCompleted(container, uri, result, new BitmapDisplayConfig(), loadFrom);
                    }
                });
            }
        });
    }

    /** The downloaded file of a URL, or null when it is not (yet) in the disk cache. */
    public File getBitmapFileFromDiskCache(String uri) {
        File file = cacheFile(uri);
        return file.exists() ? file : null;
    }

    public void clearCache(String uri) {
        if (uri == null) {
            return;
        }
        File file = cacheFile(uri);
        MEMORY_CACHE.remove(file.getPath());
        if (file.exists()) {
            file.delete();
        }
    }

    private static boolean isRemote(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private File cacheFile(String uri) {
        return new File(diskCacheDir, md5(uri));
    }

    private void download(String uri, File target) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("BitmapUtils", "HTTP " + conn.getResponseCode() + " for " + uri);
                return;
            }
            diskCacheDir.mkdirs();
            File tmp = new File(diskCacheDir, target.getName() + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!tmp.renameTo(target)) {
                tmp.delete();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Decodes the file, halving its size until its longer side fits the screen. */
    private Bitmap decode(File file, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        int longer = Math.max(options.outWidth, options.outHeight);
        while (longer / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }
}
