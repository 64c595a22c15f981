/*
 * Checks the purchase-options screen for goods. In add-to-cart mode the JsBridge add_to_cart call
 * saves a cart line and closes the screen; in buy mode the buy call starts order confirmation
 * instead. The cart side is read from the backend's state by counting cart rows per product, and
 * refusals are read from the latest toast.
 */
package com.weldedor.app.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.weldedor.app.Backend;
import com.weldedor.app.ui.store.GoodsBuyActivity;
import com.weldedor.app.ui.store.OrderConfirmActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Purchase options, opened with the extras ProductDetailFragment.pick and GoodsActivity.pick pass (data, mode, product_id). */
@RunWith(RobolectricTestRunner.class)
public class GoodsBuyTest {

    @Before
    public void setUp() {
        Backend.start();
        Buyer.signIn();
    }

    private static GoodsBuyActivity open(int mode, String productId) {
        // setup runs the screen's whole start-up; data is an empty JSON object, and the mode and
        // product id choose what the page shows.
        Intent intent = new Intent().putExtra("data", "{}").putExtra("mode", mode).putExtra("product_id", productId);
        return Robolectric.buildActivity(GoodsBuyActivity.class, intent).setup().get();
    }

    private static long cartLines(int productId) {
        return State.get().rows("cart").stream().filter(c -> c.getIntValue("product_id") == productId).count();
    }

    @Test
    public void theChoiceGoesToTheCartOrStraightToOrderConfirmation() {
        GoodsBuyActivity add = open(GoodsBuyActivity.MODE_ADD_TO_CART, "13");
        assertTrue(Backend.pageWith(add, "舞台烟雾机").contains("加入购物车"));
        Backend.js(add, "JsBridge", "add_to_cart", "{\"id\":\"13\",\"num\":1,\"model\":\"标准\"}");
        Backend.await(add::isFinishing);
        assertEquals("已加入购物车", Buyer.toast());
        assertEquals(1, cartLines(13));

        // Product 1 is added with an empty model, the case of goods without a choice of model.
        GoodsBuyActivity goods = open(GoodsBuyActivity.MODE_ADD_TO_CART, "1");
        assertTrue(Backend.pageWith(goods, "加入购物车").contains("¥29.90"));
        Backend.js(goods, "JsBridge", "add_to_cart", "{\"id\":\"1\",\"num\":1,\"model\":\"\"}");
        Backend.await(goods::isFinishing);
        assertEquals(1, cartLines(1));

        GoodsBuyActivity buy = open(GoodsBuyActivity.MODE_BUY, "11");
        assertTrue(Backend.pageWith(buy, "近景魔术道具礼盒").contains("立即购买"));
        Backend.js(buy, "JsBridge", "buy", "{\"id\":\"11\",\"num\":2,\"model\":\"豪华版\"}");
        // The buy call leaves the cart alone. The chosen item is passed on as a one-element JSON
        // array in the cart extra, the shape the cart's checkout also uses.
        Intent next = Backend.next(buy);
        assertEquals(OrderConfirmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("[{\"id\":\"11\",\"num\":2,\"model\":\"豪华版\"}]", next.getStringExtra("cart"));
    }

    @Test
    public void theCartRefusesMoreThanTheStockOrAnUnknownModel() {
        GoodsBuyActivity add = open(GoodsBuyActivity.MODE_ADD_TO_CART, "13");
        Backend.pageWith(add, "舞台烟雾机");
        Backend.js(add, "JsBridge", "add_to_cart", "{\"id\":\"13\",\"num\":2,\"model\":\"标准\"}");
        // The first add puts 2 of product 13 in the cart. A further 1 is refused with 库存不足, and a
        // model the goods lack is refused with 请选择规格. After both refusals the screen stays open
        // and cart row 4 still holds 2.
        Backend.await(() -> "已加入购物车".equals(Buyer.toast()));
        GoodsBuyActivity again = open(GoodsBuyActivity.MODE_ADD_TO_CART, "13");
        Backend.pageWith(again, "舞台烟雾机");
        Backend.js(again, "JsBridge", "add_to_cart", "{\"id\":\"13\",\"num\":1,\"model\":\"标准\"}");
        Backend.await(() -> "库存不足".equals(Buyer.toast()));
        Backend.js(again, "JsBridge", "add_to_cart", "{\"id\":\"13\",\"num\":1,\"model\":\"豪华\"}");
        Backend.await(() -> "请选择规格".equals(Buyer.toast()));
        assertFalse(again.isFinishing());
        assertEquals(2, Buyer.row("cart", 4).getIntValue("num"));
    }
}
