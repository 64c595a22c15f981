/*
 * Tests the app's web screens under Robolectric: the mall tab, the in-app browser, the page
 * bridge, the store news list, the video tab's magicians and the store favourites. Bridge calls go
 * through Backend.js, which names the bridge object, the method and the argument. Each resulting
 * screen is checked through the intent it started, using Browse.opens or Backend.next. Tests that
 * need a member sign in first, and their pages are expected to carry the session cookie.
 */
package com.weldedor.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.AdapterView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.fragment.FavoriteFragment;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.WebviewActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.member.ShoppingCartActivity;
import com.weldedor.app.ui.store.ArticleListActivity;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.ui.store.ProductActivity;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.ui.store.StoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store news, magicians, mall, favourites, in-app browser, the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private MainActivity main;

    @Before
    public void setUp() {
        main = Browse.main();
    }

    @Test
    public void mallPageCarriesTheSignInAndOpensGoodsAndTheCart() {
        Backend.signIn("13800000001", "abc123");
        main.getmTabHost().setCurrentTab(4);
        // After sign-in the mall page must find the PHPSESSID session cookie set for the API host.
        assertTrue(Backend.page(main).endsWith("Mall/index"));
        String cookie = android.webkit.CookieManager.getInstance().getCookie("http://www.shop.example:8000/index.php/Api/Mall/index");
        assertTrue(cookie, cookie.contains("PHPSESSID"));
        Backend.js(main, "Bridge", "goods", "2");
        Browse.opens(main, GoodsActivity.class, "id", "2");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_cart, 0);
        Browse.opens(main, ShoppingCartActivity.class);
    }

    @Test
    public void browserLoadsTheUrlWithTheSignInAndThePageBridge() {
        Backend.signIn("13800000001", "abc123");
        // API_URL is a format string that takes the API path, giving the full address of article
        // 2. The same address must reach the cookie lookup and the WebviewActivity that the
        // innerWeb call opens.
        String url = String.format(ApiHttpClient.API_URL, "Article/detail/id/2");
        WebBrowserActivity.openUrl(main, url);
        Activity browser = Backend.open(Backend.next(main));
        assertEquals(url, Backend.page(browser));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(url).contains("PHPSESSID"));
        Backend.js(browser, "App", "innerWeb", url);
        Intent inner = Browse.opens(browser, WebviewActivity.class);
        assertEquals(url, Backend.page(Backend.open(inner)));
    }

    @Test
    public void pageBridgeOpensProductsVideosLinksAndTheDialer() {
        Activity a = Backend.open(Browse.intent(GoodsActivity.class).putExtra("id", "1"));
        // The goods page is loaded before its App bridge is called.
        Backend.page(a);
        Backend.js(a, "App", "openProduct", "13");
        Browse.opens(a, ProductActivity.class, "id", "13");
        Backend.js(a, "App", "openVideo", "2");
        Browse.opens(a, ProductVideoActivity.class, "id", "2");
        Backend.js(a, "App", "openUrl", "http://www.shop.example:8000/index.php/Api/About/app");
        Browse.opens(a, WebBrowserActivity.class);
        // tel opens the dialer with the number as a tel: URI rather than placing a call.
        Backend.js(a, "App", "tel", "010-65000001");
        Intent dial = Backend.next(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65000001", dial.getDataString());
    }

    @Test
    public void storeNewsListOpensAnArticlePage() {
        Activity list = Backend.open(Browse.intent(ArticleListActivity.class));
        AdapterView<?> rows = list.findViewById(R.id.listview);
        Browse.shows(list, "周末魔术专场");
        // Row 0 opens article 2 in the in-app browser.
        rows.performItemClick(null, 0, 0);
        Intent page = Browse.opens(list, WebBrowserActivity.class);
        assertTrue(page.getStringExtra("url").endsWith("Article/detail/id/2"));
    }

    @Test
    public void magiciansOfTheVideoTabOpenTheirPages() {
        // tv_dashi switches the video tab to its magicians page. The list is the first child
        // fragment of the video fragment whose view holds a listview, and the lookup yields null
        // until one is built.
        main.findViewById(R.id.tv_dashi).performClick();
        Browse.shows(main, "刘大师");
        AdapterView<?> rows = Backend.await(() -> {
            for (Fragment f : main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.video))
                    .getChildFragmentManager().getFragments()) {
                if (f.getView() != null && f.getView().findViewById(R.id.listview) != null) return (AdapterView<?>) f.getView().findViewById(R.id.listview);
            }
            return null;
        });
        // Row 1 opens magician 2's detail page in the browser.
        rows.performItemClick(null, 1, 1);
        Intent page = Browse.opens(main, WebBrowserActivity.class);
        Activity browser = Backend.open(page);
        assertTrue(Backend.page(browser).endsWith("Magician/detail/id/2"));
    }

    @Test
    public void favouritesListTheSignedInMembersStores() {
        Backend.signIn("13800000001", "abc123");
        // The fragment is added by hand with type "store"; commitNow attaches it at once, so its
        // view and list exist on the next line.
        FavoriteFragment favorites = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putString("type", "store");
        favorites.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, favorites).commitNow();
        AdapterView<?> rows = favorites.getView().findViewById(R.id.listview);
        Backend.await(() -> Backend.texts(main).contains("星光舞台魔术馆"));
        rows.performItemClick(null, 0, 0);
        Browse.opens(main, StoreActivity.class, "id", "2");
    }
}
