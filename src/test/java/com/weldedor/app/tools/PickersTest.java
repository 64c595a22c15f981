/*
 * Tests four picker-style screens: a share picker that returns a platform code or cancels, an
 * editor for image-and-caption lists, a chooser for videos in the device's media store, and a
 * camera screen that shows a picked picture. The editor and camera screens open the multi-image
 * selector for a result. pickImages plays that round trip: it builds the selector from the
 * recorded intent, taps the given paths, confirms when needed, and feeds the selector's result
 * back through receiveResult. Pictures and videos are placed in the media store through Tools
 * before each screen opens.
 */
package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.common.ImageTextActivity;
import com.weldedor.app.ui.common.ShareActivity;
import com.weldedor.app.ui.common.VideoChooserActivity;
import com.weldedor.app.ui.temp.Magic1Activity;
import com.weldedor.app.util.DialogHelp;

import java.time.Duration;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Share picker, image and caption editor, local video chooser, magic camera. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** Runs the image picker the screen opened, taps the images and returns its result to the screen. */
    private static void pickImages(Activity screen, String... paths) {
        // The screen must have started the picker for a result, and that picker must be the
        // multi-image selector.
        ShadowActivity.IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, toPicker.intent).setup().get();
        // The selector's views are reached by position: the grid is taken as the last child of the
        // content root and the confirm button as its first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(root.getChildCount() - 1);
        for (String path : paths) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // The paths are tapped in the order given, which decides the order of the result:
                // passing b then a puts b first in the editor's list.
                if (path.equals(grid.getAdapter().getItem(i))) grid.performItemClick(null, i, i);
            }
        }
        // In single mode a tap finishes the picker by itself, so the confirm button is pressed
        // only if it is still open.
        if (!picker.isFinishing()) root.getChildAt(0).performClick(); // multi mode: OK
        // The picker's result code and intent are delivered to the screen as the system would
        // after the picker closes.
        shadowOf(screen).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void sharePickerReturnsThePlatformOrNothing() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get(); // as the video page opens it
        ((GridView) share.findViewById(R.id.gridview)).performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals(4, shadowOf(share).getResultIntent().getIntExtra("platform", 0));

        share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Tapping the blank area finishes the picker with RESULT_CANCELED and no platform.
        share.findViewById(R.id.blank_view).performClick();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
    }

    @Test
    public void imageTextEditorAddsCaptionsDeletesAndReturnsTheList() {
        String a = Tools.mediaImage("p1.png", 10);
        String b = Tools.mediaImage("p2.png", 20);
        // The name extra is echoed back in the result. The value extra seeds the list with one
        // existing server image and its caption.
        Intent fromUpload = new Intent(RuntimeEnvironment.getApplication(), ImageTextActivity.class)
                .putExtra("name", "props").putExtra("text", "相关道具")
                .putExtra("value", "[{\"image\":\"/Uploads/props/7-1.jpg\",\"text\":\"扑克牌\"}]");
        ImageTextActivity editor = Robolectric.buildActivity(ImageTextActivity.class, fromUpload).setup().get();
        ListView list = editor.findViewById(R.id.listview);
        editor.findViewById(R.id.btn_add).performClick();
        // Two picked images are added after the existing entry, giving 3 rows.
        pickImages(editor, b, a);
        assertEquals(3, list.getAdapter().getCount());

        // Tapping row 1's caption opens a text dialog. DialogHelp.etField is the static field
        // holding that dialog's input, and Backend.okAlert confirms it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.text).performClick();
        DialogHelp.etField.setText("魔术扑克");
        Backend.okAlert();
        // Deleting row 0 removes the original server entry, leaving b with its new caption and a
        // with none.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_del).performClick();
        editor.findViewById(R.id.btn_ok).performClick();

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("props", result.getStringExtra("name"));
        // The result keeps list order and writes an empty string for an image without a caption.
        assertEquals("[{\"image\":\"" + b + "\",\"text\":\"魔术扑克\"},{\"image\":\"" + a + "\",\"text\":\"\"}]",
                result.getStringExtra("value"));
    }

    @Test
    public void videoChooserListsDeviceVideosAndReturnsTheChosenOne() {
        // Durations are in milliseconds: 60000 is one minute and 3600000 is one hour, shown as
        // 00:01:00 and 01:00:00.
        Tools.mediaVideo("a.mp4", 60000, 2048);
        String b = Tools.mediaVideo("b.mp4", 3600000, 4096);
        VideoChooserActivity chooser = Robolectric.buildActivity(VideoChooserActivity.class).setup().get();
        GridView grid = chooser.findViewById(R.id.gridview);
        Backend.await(() -> grid.getAdapter().getCount() == 2);
        // Idling lets the work posted for each grid cell run before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String texts = Backend.texts(chooser);
        assertTrue(texts, texts.contains("00:01:00  ") && texts.contains("01:00:00  "));

        // Tools.select taps position 1 and picks the first item of the menu that opens. That
        // position holds b, per the check below.
        Intent result = Tools.select(chooser, 1);
        assertEquals(b, result.getStringExtra("file"));
        // The returned id matches the grid adapter's item id for the chosen position.
        assertEquals(grid.getAdapter().getItemId(1), result.getLongExtra("id", 0));
    }

    @Test
    public void magicCameraShowsThePickedPictureUntilBack() {
        String picture = Tools.mediaImage("m.png", 10);
        Magic1Activity magic = Robolectric.buildActivity(Magic1Activity.class).setup().get(); // as the member centre row opens it
        // This button opens the image picker, which pickImages then drives.
        magic.findViewById(R.id.btn_pz).performClick();
        pickImages(magic, picture);
        assertEquals(View.VISIBLE, magic.findViewById(R.id.image_view).getVisibility());
        assertEquals(View.GONE, magic.findViewById(R.id.view_pz).getVisibility());

        // Back switches the screen from the picture view to the capture view.
        magic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, magic.findViewById(R.id.view_pz).getVisibility());
        assertEquals(View.GONE, magic.findViewById(R.id.image_view).getVisibility());
    }
}
