/*
 * Tests the referral list: the first level shows the signed-in member's referrals, and clicking a
 * row drills into that member's referrals. The list pages by scroll, a long press saves a remark,
 * and leaving a deeper level by the back key or by the toolbar's navigation button returns to the
 * previous level's first page. openSecondLevel signs in, opens the screen and drills one level
 * down, waiting for known numbers to appear. Loading is asynchronous, so every check waits on
 * Backend.await or Backend.texts.
 */
package com.weldedor.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import backend.State;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.member.MyRecActivity;
import com.weldedor.app.util.DialogHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** My referrals: levels, pages and remarks. */
@RunWith(RobolectricTestRunner.class)
public class MyRecTest {

    private static int rows(ListView list) {
        // For example, 21 adapter entries mean 20 data rows.
        return list.getAdapter().getCount() - 1; // the last row is the footer
    }

    /**
     * The one-element array lets the helper hand back the list together with the returned
     * activity.
     */
    private static MyRecActivity openSecondLevel(ListView[] list) throws Exception {
        Screens.start("13800000001", "abc123");
        MyRecActivity rec = Robolectric.buildActivity(MyRecActivity.class).setup().get();
        list[0] = rec.findViewById(R.id.listview);
        // The first level shows one referral.
        Backend.await(() -> Backend.texts(rec).contains("13800000002"));
        assertEquals(1, rows(list[0]));
        // Clicking that row loads its referrals, whose first page holds 20 rows.
        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        Backend.await(() -> Backend.texts(rec).contains("13900000801"));
        assertEquals(20, rows(list[0]));
        return rec;
    }

    @Test
    public void referralsDrillDownAndTakeARemark() throws Exception {
        ListView[] list = new ListView[1];
        MyRecActivity rec = openSecondLevel(list);
        // The long-click listener is called directly on row 0 and opens a text dialog.
        // DialogHelp.etField holds that dialog's input.
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], list[0].getChildAt(0), 0, 0);
        DialogHelp.etField.setText("老客户");
        Backend.ok();
        // The remark is stored in rec_remarks under key "1" and then key "801". The wait lasts
        // until the first key exists.
        Backend.await(() -> State.get().object("rec_remarks").getJSONObject("1"));
        assertEquals("老客户", State.get().object("rec_remarks").getJSONObject("1").getString("801"));
        Backend.await(() -> Backend.texts(rec).contains("老客户"));
    }

    /** Scrolls to the end of the list, as the list's scroll listener sees it. */
    private static void scrollToEnd(MyRecActivity rec, ListView list) {
        // Selecting the last row, which is the footer, brings the end of the list into view.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Robolectric does not produce scroll events, so the activity's scroll listener is called
        // directly with the idle state.
        rec.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void goingBackALevelEitherWayShowsItsFirstPageAndPagesOn() throws Exception {
        ListView[] list = new ListView[1];
        MyRecActivity rec = openSecondLevel(list);
        scrollToEnd(rec, list[0]);
        // The second page adds one row, taking the count from 20 to 21.
        Backend.await(() -> rows(list[0]) == 21);
        // The loop runs twice, first leaving the deeper level with the back key and then with the
        // toolbar button. After either way, the level above must show its first page of 20 and
        // still load its next page.
        for (boolean key : new boolean[]{true, false}) {
            list[0].performItemClick(list[0].getChildAt(0), 0, 0);   // 13900000801 referred one member
            Backend.await(() -> Backend.texts(rec).contains("13900000822"));
            if (key) {
                rec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                // The navigation button is found as the ImageButton among the toolbar's touchable
                // views.
                for (View v : ((Toolbar) rec.findViewById(R.id.toolbar)).getTouchables()) {
                    if (v instanceof ImageButton) v.performClick();
                }
            }
            Backend.await(() -> Backend.texts(rec).contains("13900000801"));
            assertEquals(20, rows(list[0]));
            scrollToEnd(rec, list[0]);
            Backend.await(() -> rows(list[0]) == 21);
        }

        // Back from the second level returns to the first level and leaves the activity open.
        rec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Backend.await(() -> Backend.texts(rec).contains("13800000002"));
        assertEquals(1, rows(list[0]));
        assertTrue(!rec.isFinishing());
    }
}
