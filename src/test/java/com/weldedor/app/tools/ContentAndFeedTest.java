/*
 * Checks two screens that these tests open directly instead of reaching them through the app: the
 * content editor, which reads its paragraphs from the app cache, and the activity feed fragment,
 * which is hosted in a bare FragmentActivity with owner arguments. Each test calls Backend.start
 * first. The feed loads its entries asynchronously, so the helper and the paging test wait on
 * Backend.await until the list adapter holds what they expect. The paging test adds extra activity
 * rows first so that a second page exists.
 */
package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.fragment.DtListFragment;
import com.weldedor.app.ui.common.ContentEditorActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Content editor and activity feed (nothing starts either: opened with what their code reads). */
@RunWith(RobolectricTestRunner.class)
public class ContentAndFeedTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void contentEditorShowsTheCachedParagraphs() {
        // The editor reads this cache key while it is created, so the key must be filled before
        // buildActivity. The JSON holds one text entry and one image entry, which is why the
        // adapter count below is 2.
        AppContext.getInstance().mCache.put(ContentEditorActivity.CONTENT_CACHE,
                "[{\"type\":\"txt\",\"content\":\"第一段\"},{\"type\":\"img\",\"content\":\"/Uploads/p.jpg\"}]");
        ContentEditorActivity editor = Robolectric.buildActivity(ContentEditorActivity.class).setup().get();
        ListView list = editor.findViewById(R.id.paragraph_list);
        assertEquals(2, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, so row 0's EditText
        // can be read without laying out or scrolling the list.
        assertEquals("第一段", ((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.et_content))
                .getText().toString());
        // getLatestDialog returns null if no dialog was ever created, so this line needs a dialog
        // to exist and checks that it is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the feed of store 1 and waits for its first page. */
    private static ListView feed(FragmentActivity host) {
        DtListFragment feed = new DtListFragment();
        Bundle args = new Bundle();
        // The fragment reads these two arguments to select whose feed it loads, here store 1.
        args.putString("owner", "1");
        args.putString("owner_type", "store");
        feed.setArguments(args);
        // commitNow attaches the fragment synchronously, so its list view can be found on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        ListView list = host.findViewById(R.id.listview);
        // The first page arrives asynchronously, so callers get the list only once it has at least
        // one entry.
        Backend.await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void activityFeedListsTheOwnersEntriesNewestFirst() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView list = feed(host);
        // A hidden error layout shows that the first request succeeded.
        assertEquals(View.GONE, host.findViewById(R.id.error_layout).getVisibility());
        String texts = Backend.texts(host);
        assertEquals(2, list.getAdapter().getCount());
        // indexOf compares positions in the screen's concatenated text, so the first phrase must
        // appear above the second. The whole text is the failure message, so a failing run prints
        // what was on screen.
        assertTrue(texts, texts.indexOf("发布了文章") < texts.indexOf("上架了新商品"));
        assertFalse(texts.contains("上传了视频"));
    }

    @Test
    public void scrollingToTheEndOfTheFeedLoadsItsSecondPage() {
        // Extra activity rows are added so that the first page fills with 10 entries and a second
        // page of 2 follows, taking the adapter from 10 to 12.
        Backend.copies("activities", 1, 10);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView list = feed(host);
        assertEquals(10, list.getAdapter().getCount());
        // Selecting the last row and idling lays the list out so that its end is visible.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DtListFragment feed = (DtListFragment) host.getSupportFragmentManager().getFragments().get(0);
        // Robolectric does not produce scroll events, so the fragment's scroll listener is called
        // directly with the idle state. getFragments().get(0) is the only fragment this test
        // added.
        feed.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // There is no assertion after this line: the test depends on the wait reaching exactly 12
        // entries, the 10 already shown plus the second page.
        Backend.await(() -> list.getAdapter().getCount() == 12);
    }
}
