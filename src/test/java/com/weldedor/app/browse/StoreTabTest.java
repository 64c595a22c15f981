/*
 * Drives the store tab of the main screen under Robolectric against the test backend, and setUp
 * leaves every test on tab 1 with the first page loaded. storeList finds the visible
 * StoreListFragment's ListView, and the serviceTab flag picks either the ordinary list or page 3's
 * service list. listed reads store names from that list's adapter. Rows are tapped with tapStore,
 * and choices are made in the area, category, sort and attribute popups with pick. Backend.next
 * then returns the intent each tap started.
 */
package com.weldedor.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import android.support.v4.app.Fragment;

import com.weldedor.app.adapter.StoreListAdapter;
import com.weldedor.app.fragment.StoreListFragment;
import com.weldedor.app.model.Store;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.ui.store.StoreGroupActivity;
import com.weldedor.app.ui.store.StoreMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store tab, store group, store map, the ad strip: MainActivity tab 1. */
@RunWith(RobolectricTestRunner.class)
public class StoreTabTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = Browse.main();
        main.getmTabHost().setCurrentTab(1);
        listed("星光舞台魔术馆");
    }

    /** The names of the stores the visible list holds, once it holds the expected one (or, with "!name", not). */
    private String listed(String expected) {
        // Position 0 of the adapter is the ad strip, so names are collected from 1, each followed
        // by ';'. With "!name" the lambda yields the names once name is absent, otherwise once it
        // is present, and null meanwhile. For example, names "星光舞台魔术馆;" and "!奇幻魔术道具店" give
        // contains false, which differs from not (true), so the names are returned. An empty list
        // yields "", which is still a result.
        return Backend.await(() -> {
            ListView list = storeList();
            StringBuilder names = new StringBuilder();
            StoreListAdapter a = (StoreListAdapter) list.getAdapter();
            for (int i = 1; i < a.getDataSize(); i++) names.append(((Store) a.getData().get(i)).name).append(';');
            boolean not = expected.startsWith("!");
            return names.toString().contains(expected.replace("!", "")) != not ? names.toString() : null;
        });
    }

    /**
     * False selects the StoreListFragment without a "type" argument and true the one with it (page
     * 3); a test sets it only after switching pages.
     */
    private boolean serviceTab;

    /** The list of the store tab's current page (the stores, or the service stores of page 3). */
    private ListView storeList() {
        // Searches the child fragments of the fragment tagged with the store string and skips any
        // whose view is not built. It yields null while none matches.
        return Backend.await(() -> {
            Fragment pager = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.store));
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                if (f instanceof StoreListFragment && f.getView() != null
                        && serviceTab == f.getArguments().containsKey("type")) {
                    return (ListView) f.getView().findViewById(R.id.listview);
                }
            }
            return null;
        });
    }

    /** Taps the row that shows the store's name. */
    private Intent tapStore(String name) {
        // Each row is built afresh with getView and matched on its store_name text; starting at 1
        // skips the ad strip. The click passes the row's position as both position and id, and a
        // name on no row fails the test.
        ListView list = storeList();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.store_name);
            if (t != null && name.contentEquals(t.getText())) {
                list.performItemClick(row, i, i);
                return Backend.next(main);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void pick(int optionId, int row) {
        main.findViewById(optionId).performClick();
        // The option button opens a popup, and the latest one the application shows is taken.
        // Attribute choices sit in attr_grid and the other options in a list, so the grid is used
        // when present.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        AdapterView<?> items = popup.getContentView().findViewById(popup.getContentView().findViewById(R.id.attr_grid) != null ? R.id.attr_grid : R.id.listview);
        items.performItemClick(null, row, row);
    }

    @Test
    public void rowsShowTheirDistanceAndStoreAndGroupRowsOpenTheirScreensAndPage3ListsServices() {
        Backend.locate(39.9269, 116.4436);   // 555 m north of 奇幻魔术道具店, the first row
        Backend.await(() -> "555m".contentEquals(((TextView) storeList().getAdapter().getView(1, null, storeList())
                .findViewById(R.id.distance)).getText()));
        // A store row starts StoreActivity with id 2, while a group row starts StoreGroupActivity.
        Intent store = tapStore("星光舞台魔术馆");
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("2", store.getStringExtra("id"));
        Intent group = tapStore("魔术连锁集团");
        assertEquals(StoreGroupActivity.class.getName(), group.getComponent().getClassName());
        // The group screen is titled with the group's name.
        assertTrue(Backend.texts(Backend.open(group)).contains("魔术连锁集团"));
        main.findViewById(R.id.text3).performClick();   // page 3: the service stores
        // Set after the page switch, so storeList now looks for the fragment that carries the
        // "type" argument.
        serviceTab = true;
        assertEquals("魔术表演服务社;", listed("魔术表演服务社"));
    }

    @Test
    public void areaSortCategoryAndAttributeFiltersReloadTheList() {
        // Unfiltered, the list leaves out the service store. Filters stack: the category picked in
        // 海淀区 still applies after switching to 东城区, and the attribute filter then empties the list
        // again.
        assertFalse(listed("奇幻魔术道具店").contains("魔术表演服务社"));
        pick(R.id.option_area, 1);   // 海淀区
        assertEquals("星光舞台魔术馆;", listed("!奇幻魔术道具店"));
        assertTrue(Backend.texts(main).contains("海淀区"));
        pick(R.id.option_cate, 0);   // 近景魔术: none in 海淀区
        assertEquals("", listed("!星光舞台魔术馆"));
        pick(R.id.option_area, 2);   // 东城区
        assertEquals("魔术连锁集团;", listed("魔术连锁集团"));
        pick(R.id.option_attr, 1);   // 可教学 (after 不限): the group has no attributes
        assertEquals("", listed("!魔术连锁集团"));
    }

    @Test
    public void theAdStripOpensTheAdsTargets() {
        ListView list = storeList();
        // Adapter position 0 is the ad strip, built here as a detached view whose grid holds two
        // ads. The first opens a web page and the second a product video.
        View strip = list.getAdapter().getView(0, null, list);
        AdapterView<?> ads = strip.findViewById(R.id.ad_grid);
        assertEquals(2, ads.getAdapter().getCount());
        ads.performItemClick(null, 0, 0);
        Intent url = Backend.next(main);
        assertEquals(WebBrowserActivity.class.getName(), url.getComponent().getClassName());
        assertTrue(url.getStringExtra("url").endsWith("Mall/index"));
        ads.performItemClick(null, 1, 1);
        Intent video = Backend.next(main);
        assertEquals(ProductVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("1", video.getStringExtra("id"));
    }

    @Test
    public void searchNarrowsTheStoresAndTheMapShowsThemAsCards() {
        Toolbar bar = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.store)).getView()
                .findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // The search screen is started for a result with is_return set. Robolectric does not
        // deliver results by itself, so the search screen's result intent is passed back with
        // receiveResult before the list is read.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("is_return", false));
        Activity search = Backend.open(started);
        ((EditText) search.findViewById(R.id.et_keyword)).setText("舞台");
        search.findViewById(R.id.btn_search).performClick();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("星光舞台魔术馆;", listed("!奇幻魔术道具店"));

        bar.getMenu().performIdentifierAction(R.id.action_map, 0);
        Activity map = Backend.open(Backend.next(main));
        assertTrue(map instanceof StoreMapActivity);
        ViewPager cards = map.findViewById(R.id.viewpager);
        // The map shows one card for the single store the search left, and the card's distance
        // follows the new location.
        Backend.await(() -> cards.getAdapter().getCount() == 1);
        Browse.shows(map, "星光舞台魔术馆");
        Backend.locate(39.9834, 116.3262);   // 852 m east of the store
        Browse.shows(map, "852m");
        map.findViewById(R.id.store_info_box).performClick();
        Intent store = Backend.next(map);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("2", store.getStringExtra("id"));
    }

    @Test
    public void aFirstPageOfNineStoresIsTheLastPage() {
        // After Backend.copies adds store rows, choosing the sort reloads from the first page.
        // With ten rows (the ad strip and nine stores), the adapter's state is 2, the value the
        // test's name ties to the last page.
        Backend.copies("stores", 1, 6);
        pick(R.id.option_sort, 2);   // 最新入驻: reloads the list
        Backend.await(() -> ((StoreListAdapter) storeList().getAdapter()).getDataSize() == 10);   // the ad row and 9 stores
        assertEquals(2, ((StoreListAdapter) storeList().getAdapter()).getState());
    }
}
