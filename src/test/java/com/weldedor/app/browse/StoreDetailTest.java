/*
 * Tests the store detail page and the screens it leads to: the album and photo browser, the claim
 * form, the store goods list, the goods detail and its buy options, and the article detail. Stores
 * are opened through store(), which builds the same bundle a store list row does and waits for the
 * page. The web pages are driven through their Context bridge methods. Favourite toggles and
 * claims are checked by counting or finding rows in the backend State.
 */
package com.weldedor.app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Goods;
import com.weldedor.app.model.StorePhoto;
import com.weldedor.app.ui.PhotoBrowserActivity;
import com.weldedor.app.ui.store.AlbumActivity;
import com.weldedor.app.ui.store.ArticleDetailActivity;
import com.weldedor.app.ui.store.ClaimActivity;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.ui.store.GoodsBuyActivity;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.ui.store.StoreGoodsListActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Store detail, album, claim, store goods, goods detail, article detail. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {

    @Before
    public void setUp() {
        // Called for its side effects: starting the backend and the main frame. The main activity
        // itself is not kept.
        Browse.main();
    }

    /** Opens a store the way the store list row does. */
    private static Activity store(String id) {
        // The name extra is left empty. The page is awaited before returning, so callers see
        // loaded content.
        Intent intent = Browse.intent(StoreActivity.class);
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("name", "");
        intent.putExtras(b);
        Activity a = Backend.open(intent);
        Backend.page(a);
        return a;
    }

    /**
     * Counts only member 1's favourites of the given type; the tests that count sign in as that
     * member.
     */
    private static int favorites(String type) {
        int n = 0;
        for (JSONObject f : State.get().rows("favorites")) {
            if (f.getIntValue("member_id") == 1 && type.equals(f.getString("type"))) n++;
        }
        return n;
    }

    /** The names the goods list holds, when they are the expected ones. */
    private static String goodsNames(AdapterView<?> list, String expected) {
        // Returns null on a mismatch so it can be polled with Backend.await. The names are joined
        // with a trailing ';', and the adapter is assumed to be a ListBaseAdapter of Goods.
        StringBuilder names = new StringBuilder();
        for (Object g : ((ListBaseAdapter<?>) list.getAdapter()).getData()) names.append(((Goods) g).name).append(';');
        return names.toString().equals(expected) ? expected : null;
    }

    @Test
    public void storePageShowsTheStoreAndTogglesTheFavourite() {
        Backend.signIn("13800000001", "abc123");
        Activity a = store("1");
        assertTrue(Backend.page(a).contains("近景道具、扑克牌、魔术教学"));
        // After a location is set, the page receives the distance to store 1 through a setDistance
        // javascript call.
        Backend.locate(39.9289, 116.4436);
        WebView w = Backend.find(a.getWindow().getDecorView(), WebView.class);
        assertEquals("javascript:setDistance('778m')", Backend.await(() -> shadowOf(w).getLastLoadedUrl()));
        Toolbar bar = a.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_fav, 0);
        // The first toggle raises member 1's store favourites from one to two, and the second
        // brings them back to one.
        Backend.await(() -> favorites("store") == 2);
        bar.getMenu().performIdentifierAction(R.id.action_fav, 0);
        Backend.await(() -> favorites("store") == 1);
        Backend.jsOffMain(a, "Context", "showPhoneList", "010-65000001");
        // The phone dialog's first item starts a dial intent with a tel: URI for the number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("tel:010-65000001", shadowOf(a).getNextStartedActivity().getDataString());
        Backend.js(a, "Context", "storeGoods");
        Browse.opens(a, StoreGoodsListActivity.class, "store", "1");
    }

    @Test
    public void theStarAndSubscribeOfAStoreThatFailedToLoadGetTheServersAnswer() {
        Backend.signIn("13800000001", "abc123");
        // Store 999 fails to load, but the star and follow actions still reach the server and show
        // its error messages.
        Activity a = Backend.open(Browse.intent(StoreActivity.class).putExtra("id", "999"));
        Backend.await(() -> "加载数据失败!".equals(ShadowToast.getTextOfLatestToast()));
        Toolbar bar = a.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_fav, 0);
        Backend.await(() -> "收藏的内容不存在".equals(ShadowToast.getTextOfLatestToast()));
        bar.getMenu().performIdentifierAction(R.id.action_overflow, 0);
        // The overflow menu is a popup window whose list holds the store actions.
        ListView items = shadowOf(AppContext.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
        items.performItemClick(null, 1, 1);   // 关注该商家
        Backend.await(() -> "商家不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePhotoSliderOpensTheAlbumsAndAPhoto() {
        Activity a = store("1");
        // The slider's first child is its pager; the test waits for it to get pages.
        ViewPager slider = (ViewPager) ((android.view.ViewGroup) a.findViewById(R.id.store_indicate_view)).getChildAt(0);
        Backend.await(() -> slider.getChildCount() > 0);
        slider.getChildAt(0).performClick();
        Intent albumIntent = Browse.opens(a, AlbumActivity.class);
        Activity album = Backend.open(albumIntent);
        AdapterView<?> grid = album.findViewById(R.id.photo_grid);
        // The album grid first lists two albums. The second await checks the name of the second
        // photo, because the first album also holds two photos and a count alone would pass before
        // the grid changes.
        Backend.await(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);   // 店面: its two photos
        Backend.await(() -> grid.getAdapter().getCount() == 2 && "店面 2".equals(((StorePhoto) grid.getAdapter().getItem(1)).name));
        grid.performItemClick(null, 1, 1);
        Intent photo = Browse.opens(album, PhotoBrowserActivity.class);
        // The photo browser starts at the tapped position.
        assertEquals(1, photo.getIntExtra("current", -1));
    }

    @Test
    public void aSignedInMemberClaimsTheStoreWithPhotos() throws Exception {
        Backend.signIn("13800000001", "abc123");
        Activity a = store("2");
        Backend.js(a, "Context", "correct");
        // The correction dialog's first item opens the claim form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent claimIntent = Browse.opens(a, ClaimActivity.class);
        Activity claim = Backend.open(claimIntent);
        // The phone field is filled in from the signed-in member.
        assertEquals("13800000001", ((EditText) claim.findViewById(R.id.et_phone)).getText().toString());
        File pic = new File(claim.getCacheDir(), "licence.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A real 40 by 30 PNG, so the claim has an image file to upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        claim.findViewById(R.id.iv_add_pic).performClick();
        // The image chooser is answered with a select_result list holding the file's path.
        Intent chooser = shadowOf(claim).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(pic.getAbsolutePath());
        shadowOf(claim).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        ((EditText) claim.findViewById(R.id.et_email)).setText("shop@example.com");
        ((Button) claim.findViewById(R.id.btn_save)).performClick();
        // The claim is saved asynchronously, keyed by store id 2. Its pics path must point under
        // /Uploads/ to a file the backend holds.
        JSONObject row = Backend.await(() -> State.get().find("claims", "store_id", 2));
        assertEquals(1, row.getIntValue("member_id"));
        assertTrue(row.getString("pics").startsWith("/Uploads/"));
        assertNotNull(State.get().upload(row.getString("pics")));
        assertEquals("shop@example.com", row.getString("email"));
    }

    @Test
    public void storeGoodsListFiltersByCategoryAndKeywordAndOpensTheGoods() {
        Intent intent = Browse.intent(StoreGoodsListActivity.class);
        intent.putExtra("store", "1");
        // Built directly with the store extra instead of from the store page.
        Activity list = Robolectric.buildActivity(StoreGoodsListActivity.class, intent).setup().get();
        AdapterView<?> goods = list.findViewById(R.id.listview);
        assertEquals("魔术扑克牌;魔术硬币套装;", Backend.await(() -> goodsNames(goods, "魔术扑克牌;魔术硬币套装;")));
        AdapterView<?> cates = list.findViewById(R.id.cate_list);
        Backend.await(() -> cates.getAdapter().getCount() == 3);   // 全部, 扑克道具, 硬币道具
        // Position 2 keeps only the coin goods.
        cates.performItemClick(null, 2, 2);
        Backend.await(() -> goodsNames(goods, "魔术硬币套装;"));
        // Going back to all categories first lets the keyword alone do the filtering.
        cates.performItemClick(null, 0, 0);
        ((EditText) list.findViewById(R.id.et_keyword)).setText("扑克");
        list.findViewById(R.id.search_btn).performClick();
        Backend.await(() -> goodsNames(goods, "魔术扑克牌;"));
        goods.performItemClick(null, 0, 0);
        // The first remaining goods opens with id 1.
        Browse.opens(list, GoodsActivity.class, "id", "1");
    }

    @Test
    public void goodsPageBuysTogglesTheFavouriteAndListsTheStoresGoods() {
        Backend.signIn("13800000001", "abc123");
        Activity a = store("1");
        // openGoods starts the goods page for goods 1; the next intent is opened without a class
        // check.
        Backend.js(a, "Context", "openGoods", "1");
        Activity goods = Backend.open(Backend.next(a));
        assertTrue(Backend.page(goods).contains("¥29.90"));
        assertTrue(Backend.texts(goods).contains("魔术扑克牌"));
        Backend.js(goods, "Context", "toggleFav");
        // The toggle leaves member 1 with one goods favourite.
        Backend.await(() -> favorites("goods") == 1);
        goods.findViewById(R.id.btn_buy).performClick();
        Activity options = Backend.open(Browse.opens(goods, GoodsBuyActivity.class, "product_id", "1"));
        assertTrue(Backend.pageWith(options, "立即购买").contains("¥29.90"));
        Backend.js(goods, "Context", "allGoods");
        Browse.opens(goods, StoreGoodsListActivity.class, "store", "1");
    }

    @Test
    public void goodsOfAStoreWithoutOnlineTradeCannotBeBought() {
        // Goods 4 belongs to a store without online trade. Adding it to the cart shows a toast and
        // starts no activity.
        Activity goods = Backend.open(Browse.intent(GoodsActivity.class).putExtra("id", "4"));
        Backend.page(goods);
        goods.findViewById(R.id.btn_add_to_cart).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("还未开通在线交易"));
        assertEquals(null, shadowOf(goods).getNextStartedActivity());
    }

    @Test
    public void aNewsItemOnTheStorePageOpensTheArticle() {
        Activity a = store("1");
        assertTrue(Backend.page(a).contains("新店开业酬宾"));
        Backend.js(a, "Context", "openArticle", "1");
        Intent article = Browse.opens(a, ArticleDetailActivity.class);
        // The article page loads a URL ending in the detail path for article 1.
        assertTrue(Backend.page(Backend.open(article)).endsWith("Article/detail/id/1"));
    }
}
