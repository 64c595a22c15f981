/*
 * Adds up and deletes the files under the internal and external cache dirs by walking each tree
 * recursively. The total is reported as text through FileUtil.getFileSize, so 1536 bytes in all
 * gives "1.5KB".
 */
package com.weldedor.app.util;

import android.content.Context;

import java.io.File;

/**
 * Measures and empties the app's cache dirs (internal and external).
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable; getSize then
        // counts that dir as 0.
        long size = getSize(context.getCacheDir()) + getSize(context.getExternalCacheDir());
        return FileUtil.getFileSize(size);
    }

    /**
     * Deletes the files; the directories stay so the caches living there can still write.
     */
    public static void clearAllCache(Context context) {
        deleteFiles(context.getCacheDir());
        deleteFiles(context.getExternalCacheDir());
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when the directory can't be read, and that case is treated as
        // empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            file.delete();
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
    }
}
