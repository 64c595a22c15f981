package com.weldedor.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {

    /**
     * Scales the image at srcPath to fit in maxWidth x maxHeight and saves it as a JPEG at
     * destPath, or in the cache dir when destPath is null. Returns the saved file's path.
     */
    public static String compressBitmap(Context context, String srcPath, int maxWidth, int maxHeight,
            String destPath) {
        Bitmap bitmap = compressBitmap(srcPath, maxWidth, maxHeight);
        if (destPath == null) {
            destPath = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg")
                    .getAbsolutePath();
        }
        try {
            FileOutputStream out = new FileOutputStream(destPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destPath;
    }

    /**
     * Decodes the image at path scaled down to fit in width x height.
     */
    public static Bitmap compressBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                || options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale), true);
    }
}
