/*
 * Keeps downloaded AMR audio files in an ACache folder under the external storage root. init
 * creates the folder and the cache once. getFilePath returns the local file path when a URL is
 * already cached; otherwise it starts a background download and returns the URL unchanged. cache
 * stores the downloaded bytes under the URL as key.
 */
package com.weldedor.app.util;

import android.util.Log;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.weldedor.app.api.ApiHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.afinal.simplecache.ACache;

public class NetworkCacheUtil {

    private static ACache mCache = null;

    /**
     * Needs to run before getFilePath or cache, which use mCache directly; only get tolerates a
     * missing cache.
     */
    public static void init() {
        if (mCache == null) {
            String dir = FileUtil.getSDRoot() + "/soulin123/Cache/";
            File file = new File(dir);
            if (!file.exists())
                file.mkdirs();
            mCache = ACache.get(file);
        }
    }


    public static byte[] get(String key) {
        return mCache == null ? null : mCache.getAsBinary(key);
    }

    /**
     * A first call for a URL returns the URL and starts a download; calls made after the download
     * finishes return the file path. Each call before that finishes starts another download.
     */
    public static String getFilePath(String url) {
        File file = mCache.file(url);
        if (file != null) {
            Log.w("cache", "cached " + url);
            url = file.getAbsolutePath();
        } else {
            Log.w("cache", "no cache " + url);
            cache(url);
        }
        return url;
    }

    public static void cache(final String url) {
        // loopj's binary handler only accepts responses whose content type matches these patterns;
        // any other type is passed to onFailure and nothing is written.
        String[] allowedTypes = new String[]{"audio/AMR"};
        ApiHttpClient.getDirect(url, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.w("cache", "write cache " + url);
                mCache.putFile(url, bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }
}
