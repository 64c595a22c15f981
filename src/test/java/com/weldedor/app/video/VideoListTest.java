/*
 * Drives the video screens in Robolectric against the answers Backend gives. Each test builds a
 * screen from an intent and waits through shows until an expected title appears. It then clicks
 * views and checks which text is present or which screen was started next. Tests that open
 * MainActivity first run Screens.start and pass on the intent it returns. The search test follows
 * the start-for-result round trip by hand: it builds SearchActivity from the captured request and
 * feeds that screen's result back to the main screen.
 */
package com.weldedor.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.store.SearchActivity;
import com.weldedor.app.ui.store.VideoListActivity;
import com.weldedor.app.ui.store.VideoPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Video home, video list, QianShu tabs, video pay. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    private static String shows(Activity a, String text) {
        // The supplier gives null while the text is missing, so the wait goes on; once the text is
        // there it returns the screen's whole text, so callers can also check that another title
        // is absent.
        return Backend.await(() -> Backend.texts(a).contains(text) ? Backend.texts(a) : null);
    }

    @Test
    public void videoHomeOpensTheCategoryItsHostPassesAndSwitchesPanels() throws Exception {
        Screens.start(null, null);
        // Opened with the category a host would pass (type "all", cid "2"); the check below
        // expects one of that category's titles and not the title shown elsewhere.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("type", "all").putExtra("cid", "2");
        Activity home = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        assertFalse(shows(home, "舞台飞鸽").contains("三张牌魔术教学"));
        // Switching to the other panel should replace the list with the empty-state text.
        home.findViewById(R.id.tv_other).performClick();
        shows(home, "暂无内容");
    }

    @Test
    public void magicianListOpensTheVideoPage() {
        Backend.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class).putExtra("magician", "2");
        Activity list = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        assertFalse(shows(list, "硬币穿越").contains("三张牌魔术教学"));
        ListView listView = list.findViewById(R.id.listview);
        assertEquals(3 + 1, listView.getAdapter().getCount()); // videos 2, 4 and 6, and the footer
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        // The replace keeps only what follows the last dot, so the check holds whatever package
        // prefix the short class name carries.
        assertEquals("ProductVideoActivity", shadowOf(list).getNextStartedActivity().getComponent().getShortClassName()
                .replaceAll(".*\\.", ""));
    }

    @Test
    public void qianShuTabsListTheirCategoryAndSearchReturnsToTheStoreTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.start(null, null)).setup().get();
        // Index 2 selects the tab whose pager pages each list one category; pages 0 and 1 are each
        // checked by a title of their own.
        main.getmTabHost().setCurrentTab(2);
        shows(main, "老千换牌手法揭秘");
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        shows(main, "街头骗局识别");

        main.findViewById(R.id.tv_keyword).performClick();
        // The search must be started for a result and flagged is_return; the search screen is then
        // built from that same intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("is_return", false));
        Activity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.et_keyword)).setText("舞台");
        search.findViewById(R.id.btn_search).performClick();
        assertTrue(search.isFinishing());
        // Robolectric does not pass results between the two screens by itself, so the search's
        // result intent is handed to the main screen here; the main screen should then switch to
        // tab 1 and keep the keyword.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals(1, main.getmTabHost().getCurrentTab());
        assertEquals("舞台", main.storeKeyword);
    }

    @Test
    public void videoHomeSearchAlsoReturnsItsKeyword() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.start(null, null)).setup().get();
        shows(main, "三张牌魔术教学");
        main.findViewById(R.id.tv_keyword).performClick();
        // The video home's search box must also ask for a result, so its keyword can come back.
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("is_return", false));
    }

    @Test
    public void videoPayScreenOpens() {
        // Built with no extras; the only check is that the screen does not finish at once.
        Activity pay = Robolectric.buildActivity(VideoPayActivity.class).setup().get();
        assertFalse(pay.isFinishing());
    }
}
