/*
 * Robolectric tests of the main frame, built from the intent the splash opens. They switch tabs by
 * index and wait through Backend.await until the visible texts or the loaded web page show a
 * seeded entry.
 */
package com.weldedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldedor.app.fragment.MainVideoFragment;
import com.weldedor.app.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main frame, reached from the splash; each tab opens and shows its first content. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        main = Robolectric.buildActivity(MainActivity.class, Backend.launch()).setup().get();
    }

    /**
     * Selects the tab, then idles the main looper until the screen texts contain expected, failing
     * after 10 s; returns those texts.
     */
    private String tab(int index, String expected) {
        main.getmTabHost().setCurrentTab(index);
        return Backend.await(() -> Backend.texts(main).contains(expected) ? Backend.texts(main) : null);
    }

    @Test
    public void eachTabShowsItsFirstContent() {
        tab(0, "三张牌魔术教学");
        tab(1, "奇幻魔术道具店");
        tab(2, "老千换牌手法揭秘");
        // Tabs 3 and 4 hold web views, so page waits for their loaded HTML or URL instead of view
        // texts.
        main.getmTabHost().setCurrentTab(3);
        assertTrue(Backend.page(main).contains("近景魔术道具礼盒"));
        main.getmTabHost().setCurrentTab(4);
        assertTrue(Backend.page(main).contains("Mall/index"));
        // Nobody is signed in, so both of the last tabs are expected to show the same text.
        tab(5, "登录");
        tab(6, "登录");
    }

    @Test
    public void searchFromTheVideoTabOpensTheStoreTab() {
        MainVideoFragment video = (MainVideoFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.video));
        // search is expected to switch to tab 1 and filter it. The list then holds the matching
        // entry and not the one tab 1 shows unfiltered.
        video.search("舞台");
        assertEquals(1, main.getmTabHost().getCurrentTab());
        String texts = Backend.await(() -> Backend.texts(main).contains("星光舞台魔术馆") ? Backend.texts(main) : null);
        assertEquals(false, texts.contains("奇幻魔术道具店"));
    }
}
