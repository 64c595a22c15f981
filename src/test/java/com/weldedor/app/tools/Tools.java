package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.common.VideoChooserActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test steps shared by the tools tests: pictures and videos on the device, and picking one in the video chooser. */
final class Tools {
    private Tools() {
    }

    /** A picture of the given width, put in the device's media store as the camera would; its path. */
    static String mediaImage(String name, int width) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        String path = data(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try {
            ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", new File(path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return path;
    }

    /** A video of the given length and bytes in the device's media store; its path. */
    static String mediaVideo(String name, long millis, int size) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.Media.DURATION, millis);
        v.put(MediaStore.MediaColumns.SIZE, size);
        String path = data(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        try {
            Files.write(new File(path).toPath(), new byte[size]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return path;
    }

    private static String data(Uri collection, ContentValues v) {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = r.query(r.insert(collection, v), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            new File(c.getString(0)).getParentFile().mkdirs();
            return c.getString(0);
        }
    }

    /** Taps the chooser's video at the position and picks "select" in its menu; the chooser's result. */
    static Intent select(VideoChooserActivity chooser, int position) {
        GridView grid = chooser.findViewById(R.id.gridview);
        Backend.await(() -> grid.getAdapter().getCount() > position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }
}
