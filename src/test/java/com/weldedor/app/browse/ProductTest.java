/*
 * Drives the product browsing screens. These are the products tab's web page and its search,
 * product lists backed by a ListBaseAdapter of Product, the category picker and category home, the
 * product detail with its favourite and wholesale tab, the product picker, and the wholesaler and
 * bulk-buy pages. Web pages are driven through Backend.js, which calls a named method on a named
 * bridge object, and native lists through performItemClick. products() polls a grid until its
 * joined names match. search() plays out a SearchActivity started for a result and passes that
 * result back to the caller, so the test can see which screen the caller starts next.
 */
package com.weldedor.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Product;
import com.weldedor.app.ui.LoginActivity;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.SelectCateActivity;
import com.weldedor.app.ui.store.ProductActivity;
import com.weldedor.app.ui.store.ProductHomeActivity;
import com.weldedor.app.ui.store.ProductListActivity;
import com.weldedor.app.ui.store.ProductSelectActivity;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.ui.store.SearchActivity;
import com.weldedor.app.ui.store.WholesalerListActivity;
import com.weldedor.app.ui.store.BulkBuyActivity;

import backend.State;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories, the products tab, product lists, search, product detail and the product pages. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test starts from a fresh backend and main frame.
        main = Browse.main();
    }


    /** The product names a list holds, once they are the expected ones. */
    private static String products(Activity a, String expected) {
        // Returns null until the grid and its adapter exist and the names match. The names are
        // joined with a trailing ';', so two products give "A;B;" and every expected string must
        // end in ';'.
        return Backend.await(() -> {
            AdapterView<?> grid = a.findViewById(R.id.gridview);
            if (grid == null || grid.getAdapter() == null) return null;
            StringBuilder names = new StringBuilder();
            for (Object p : ((ListBaseAdapter<?>) grid.getAdapter()).getData()) names.append(((Product) p).name).append(';');
            return names.toString().equals(expected) ? expected : null;
        });
    }

    /** Types into the search screen, taps the first suggestion and returns what the screen gives back. */
    private static Intent search(Activity caller, String typed) {
        // Requires that the caller has just started SearchActivity for a result with is_return
        // set.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        Browse.assertOpens(SearchActivity.class, started);
        assertTrue(started.getBooleanExtra("is_return", false));
        Activity search = Backend.open(started);
        ((EditText) search.findViewById(R.id.et_keyword)).setText(typed);
        AdapterView<?> suggestions = search.findViewById(R.id.suggest_list);
        // Suggestions arrive asynchronously after typing; the first one is tapped once any exist.
        Backend.await(() -> suggestions.getAdapter().getCount() > 0);
        suggestions.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The search screen's result is passed to the caller explicitly through receiveResult.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The caller's response to the result is the next activity it starts.
        return Backend.next(caller);
    }

    @Test
    public void productsTabShowsACategoryPageAndItsSearchListsProducts() {
        // Tab 3 is the products tab; its web page must have loaded the gift-box tile.
        main.getmTabHost().setCurrentTab(3);
        assertTrue(Backend.page(main).contains("近景魔术道具礼盒"));
        main.findViewById(R.id.tv_keyword).performClick();
        Intent list = search(main, "扑克");
        Browse.assertOpens(ProductListActivity.class, list);
        // The list receives the full name of the suggestion that was tapped, not the typed
        // fragment.
        assertEquals("专业魔术扑克", list.getStringExtra("keyword"));
        Activity products = Backend.open(list);
        products(products, "专业魔术扑克;");
        ((AdapterView<?>) products.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // Tapping the only product opens its detail with id 12.
        Browse.opens(products, ProductActivity.class, "id", "12");

        // A tap on a tile runs its onclick, which can only reach what ProductFragment registers.
        Matcher tile = Pattern.compile("onclick=\"(\\w+)\\.(\\w+)\\('([^']*)'\\)\"><img[^>]*><p class=\"name\">近景魔术道具礼盒<")
                .matcher(Backend.page(main));
        // Finds the tile by its product name and captures the bridge object, the method and the
        // single quoted argument from its onclick.
        assertTrue(tile.find());
        // Calling that method with the captured argument does what a tap on the tile would do.
        Backend.js(main, tile.group(1), tile.group(2), tile.group(3));
        Activity tapped = Backend.open(Browse.opens(main, ProductListActivity.class, "keyword", "近景魔术道具礼盒"));
        products(tapped, "近景魔术道具礼盒;");
        ((AdapterView<?>) tapped.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        Browse.opens(tapped, ProductActivity.class, "id", "11");
    }

    @Test
    public void productListSearchRefinesItInPlace() {
        // Category 1 lists both products in this order.
        Activity list = Backend.open(Browse.intent(ProductListActivity.class).putExtra("cid", "1"));
        products(list, "近景魔术道具礼盒;专业魔术扑克;");
        list.findViewById(R.id.tv_keyword).performClick();
        // The list's search is answered directly with a result carrying a keyword, without running
        // SearchActivity.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("keyword", "礼盒"));
        // The list narrows in place to the matching product, and its keyword field shows the
        // keyword.
        products(list, "近景魔术道具礼盒;");
        assertEquals("礼盒", ((TextView) list.findViewById(R.id.tv_keyword)).getText().toString());
    }

    @Test
    public void searchWithoutReturnShowsTheProductsForTheKeyword() {
        // Started with a type of product and no is_return, so results appear in the search
        // screen's own grid instead of being returned.
        Activity search = Backend.open(Browse.intent(SearchActivity.class).putExtra("type", "product"));
        ((EditText) search.findViewById(R.id.et_keyword)).setText("烟雾");
        search.findViewById(R.id.btn_search).performClick();
        products(search, "舞台烟雾机;");
    }

    @Test
    public void categoryPickerOpensACategoryHomeWithBannerAndPageLinks() {
        Activity picker = Backend.open(Browse.intent(SelectCateActivity.class));
        AdapterView<?> grid = picker.findViewById(R.id.cate_grid);
        // The picker shows three categories; the second, at position 1, is opened.
        Backend.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.performItemClick(null, 1, 1);
        Intent homeIntent = Browse.opens(picker, ProductHomeActivity.class);
        Activity home = Backend.open(homeIntent);
        assertTrue(Backend.page(home).contains("舞台烟雾机"));
        // The banner pager is the first child of the slider view; the test waits until it holds
        // both banners.
        ViewPager banner = Backend.await(() -> {
            ViewGroup slider = home.findViewById(R.id.network_indicate_view);
            ViewPager p = (ViewPager) slider.getChildAt(0);
            return p.getChildCount() == 2 ? p : null;
        });
        // Jumps to the second page without animation before tapping it.
        banner.setCurrentItem(1, false);
        banner.getChildAt(1).performClick();   // banner 2: a video
        Browse.opens(home, ProductVideoActivity.class, "id", "3");
        // The argument is a query string, and its cid value reaches the list as the cid extra.
        Backend.js(home, "JsBridge", "productList", "cid=2");
        Browse.opens(home, ProductListActivity.class, "cid", "2");
    }

    @Test
    public void productDetailTogglesTheFavouriteAndShowsTheWholesaleTabToStoreMembers() {
        Activity guest = Backend.open(Browse.intent(ProductActivity.class).putExtra("id", "11"));
        assertTrue(Backend.page(guest).contains("12件常用近景道具"));
        // A guest's buy tap leads to the sign-in screen.
        guest.findViewById(R.id.btn_buy).performClick();
        Browse.opens(guest, LoginActivity.class);

        Backend.signIn("13800000002", "shop888");
        // Product 999 fails to load with a toast. After the toast is reset, a buy tap shows the
        // same toast again instead of going on.
        Activity missing = Backend.open(Browse.intent(ProductActivity.class).putExtra("id", "999"));
        Backend.await(() -> "获取数据失败!".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        missing.findViewById(R.id.btn_buy).performClick();
        assertEquals("获取数据失败!", ShadowToast.getTextOfLatestToast());
        Activity a = Backend.open(Browse.intent(ProductActivity.class).putExtra("id", "11"));
        Backend.page(a);
        a.findViewById(R.id.opt_fav).performClick();
        // The first favourites row of type product must belong to member 2, the one signed in
        // above.
        JSONObject fav = Backend.await(() -> State.get().find("favorites", "type", "product"));
        assertEquals(2, fav.getIntValue("member_id"));
        Backend.await(() -> a.findViewById(R.id.opt_fav).isSelected());
        ViewPager pages = a.findViewById(R.id.view_pager);
        // Three pages are expected for this signed-in member; the third is the wholesale tab the
        // test name refers to.
        Backend.await(() -> pages.getAdapter().getCount() == 3);
    }

    @Test
    public void productPickerReturnsTheChosenProduct() {
        Activity picker = Backend.open(Browse.intent(ProductSelectActivity.class).putExtra("cid", "1"));
        assertTrue(Backend.page(picker).contains("专业魔术扑克"));
        // select with an id and a name sets RESULT_OK with that id and finishes the picker.
        Backend.js(picker, "JsBridge", "select", "12", "专业魔术扑克");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("12", shadowOf(picker).getResultIntent().getStringExtra("id"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void wholesalerPageShowsTheChosenWholesalersPrice() {
        Activity a = Backend.open(Browse.intent(WholesalerListActivity.class).putExtra("product_id", "11"));
        // The page lists this wholesaler with its price for product 11.
        assertTrue(Backend.page(a).contains("星光舞台魔术馆 ¥175.00"));
        // Buying from wholesaler 2 shows a dialog quoting that price.
        Backend.js(a, "JsBridge", "buy", "2");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("175.00"));
    }

    @Test
    public void bulkBuyPageShowsThePurchasePage() {
        Activity a = Backend.open(Browse.intent(BulkBuyActivity.class).putExtra("product_id", "11"));
        assertTrue(Backend.page(a).contains("近景魔术道具礼盒"));
    }
}
