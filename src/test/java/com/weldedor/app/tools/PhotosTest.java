/*
 * Tests the photo browser, opened through UIHelper.browserPhoto, and the picture manager, opened
 * with an intent listing picture paths. The test images are made with distinct widths (10, 20,
 * 30), so shownWidths can tell which pictures the ViewPager's attached pages show by reading their
 * bitmap widths. The browser test saves the uploaded picture to external storage and checks that
 * the local picture hides the save button. The manager test deletes the current picture and
 * compares the list it returns on back.
 */
package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.PhotoBrowserActivity;
import com.weldedor.app.ui.common.PicManagerActivity;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.MyPhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Photo browser and picture manager. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** The widths of the pictures the pager's pages show, once all are loaded. */
    private static TreeSet<Integer> shownWidths(ViewPager pager) {
        // The lambda returns null while any attached page still has no drawable, so the wait
        // continues until all are loaded. A TreeSet sorts the widths, so child order does not
        // matter: pages showing 20 and 10 give "[10, 20]".
        return Backend.await(() -> {
            TreeSet<Integer> widths = new TreeSet<>();
            // Only the pages the pager currently holds as children are counted, so not every
            // picture may appear.
            for (int i = 0; i < pager.getChildCount(); i++) {
                BitmapDrawable d = (BitmapDrawable) ((MyPhotoView) pager.getChildAt(i)).getPhotoView().getDrawable();
                if (d == null) return null;
                widths.add(d.getBitmap().getWidth());
            }
            return widths;
        });
    }

    @Test
    public void browserSwipesAndSavesAnUploadedPicture() {
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        // One server path and one local file, starting at index 0. browserPhoto only records a
        // start intent on the album's shadow, and the next statement builds the browser from that
        // intent.
        UIHelper.browserPhoto(album, new String[]{"/Uploads/store/photo1.jpg", "/tmp/local.jpg"}, 0);
        PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        TextView indicator = browser.findViewById(R.id.indicator);
        // The indicator reads as the 1-based current position over the total.
        assertEquals("1 / 2", indicator.getText().toString());
        // The result is ignored: the wait only ensures the pictures are loaded before saving.
        shownWidths(browser.findViewById(R.id.view_pager));

        // External storage must report as mounted for the save to go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        browser.findViewById(R.id.iv_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("图片已保存到!"));
        // The saved file is named after the last part of the uploaded path and must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "soulin123/Images/photo1.jpg").length() > 0);

        ((ViewPager) browser.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("2 / 2", indicator.getText().toString());
        // The second picture is a local path, and the browser hides the save button for it.
        assertEquals(View.GONE, browser.findViewById(R.id.iv_save).getVisibility());
    }

    @Test
    public void managerDeletesPicturesAndReturnsTheRest() {
        ArrayList<String> pics = new ArrayList<>(Arrays.asList(
                Tools.mediaImage("a.png", 10), Tools.mediaImage("b.png", 20), Tools.mediaImage("c.png", 30)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicManagerActivity.class)
                .putStringArrayListExtra("pics", new ArrayList<>(pics)).putExtra("index", 0);
        PicManagerActivity manager = Robolectric.buildActivity(PicManagerActivity.class, intent).setup().get();
        Toolbar toolbar = manager.findViewById(R.id.toolbar);
        ViewPager pager = manager.findViewById(R.id.view_pager);
        // Starting at index 0, the pager holds pages 0 and 1, so widths 10 and 20 are shown.
        assertEquals("[10, 20]", shownWidths(pager).toString());

        // Deleting the current picture (width 10) leaves two. The title reads "1 / 2" and the held
        // pages become widths 20 and 30.
        toolbar.getMenu().performIdentifierAction(R.id.action_del, 0);
        assertEquals("1 / 2", toolbar.getTitle().toString());
        assertEquals("[20, 30]", shownWidths(pager).toString());

        // Back returns the remaining paths, which are the second and third of the original list.
        manager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(pics.subList(1, 3), shadowOf(manager).getResultIntent().getStringArrayListExtra("pics"));
    }
}
