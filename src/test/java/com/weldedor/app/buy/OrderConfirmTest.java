/*
 * Tests placing orders from order confirmation, where the cart extra is a JSON array of id, num
 * and model. The page lists the goods by store with their total, and an address is chosen through
 * the address list started for a result. Submit creates one order per store and starts payment
 * with their ids. Refusals come as toasts: a missing address keeps the screen open, while a
 * quantity beyond the stock closes it without creating an order.
 */
package com.weldedor.app.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.member.AddressListActivity;
import com.weldedor.app.ui.store.OrderConfirmActivity;
import com.weldedor.app.ui.wallet.OrderPayActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Order confirmation opened as the cart's checkout opens it, with an address chosen from the list. */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmTest {
    /**
     * Two goods from two stores: 2 of product 12 and 1 of product 14, totalling 89.00.
     */
    private static final String CART = "[{\"id\":\"12\",\"num\":2,\"model\":\"红背\"},{\"id\":\"14\",\"num\":1,\"model\":\"标准\"}]";

    @Before
    public void setUp() {
        Backend.start();
    }

    private static OrderConfirmActivity open(String cart) {
        Bundle bundle = new Bundle();
        bundle.putString("cart", cart);
        return Robolectric.buildActivity(OrderConfirmActivity.class, new Intent().putExtras(bundle)).setup().get();
    }

    @Test
    public void theOrderIsPlacedWithTheChosenAddressAndGoesToPayment() {
        Buyer.signIn();
        OrderConfirmActivity confirm = open(CART);
        String page = Backend.pageWith(confirm, "张三");
        assertTrue(page, page.contains("奇幻魔术道具店") && page.contains("星光舞台魔术馆") && page.contains("合计 ¥89.00"));
        assertEquals("89.00", ((TextView) confirm.findViewById(R.id.price_count)).getText().toString());

        Backend.js(confirm, "Context", "selectAddress");
        // The address list is built by hand from the started intent, and row 1 is picked. Its
        // result is handed back with receiveResult. clearNextStartedActivities then drops the
        // address list's intent, so the next started screen read below is the payment screen.
        ShadowActivity.IntentForResult pick = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(AddressListActivity.class.getName(), pick.intent.getComponent().getClassName());
        AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class, pick.intent).setup().get();
        Backend.await(() -> Backend.texts(list).contains("上海市徐汇区漕溪北路88号"));
        ListView listView = list.findViewById(R.id.listview);
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        assertTrue(list.isFinishing());
        shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(confirm).clearNextStartedActivities();

        Backend.button(confirm, "Submit").performClick();
        Intent pay = Backend.next(confirm);
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("104,105", pay.getStringExtra("ids"));
        assertEquals("50.00", Buyer.row("orders", 104).getString("amount"));
        assertEquals("39.00", Buyer.row("orders", 105).getString("amount"));
        assertEquals(2, Buyer.row("orders", 104).getIntValue("address_id"));
        assertEquals(0, Buyer.row("orders", 105).getIntValue("status"));
        assertEquals(48, Buyer.row("products", 12).getIntValue("stock"));
        assertEquals(null, Buyer.row("cart", 1));
        assertEquals(null, Buyer.row("cart", 3));
    }

    @Test
    public void noOrderWithoutAnAddressOrBeyondTheStock() {
        Backend.signIn("13800000002", "shop888");
        OrderConfirmActivity confirm = open(CART);
        Backend.pageWith(confirm, "请选择收货地址");
        Backend.button(confirm, "Submit").performClick();
        Backend.await(() -> "请选择收货地址".equals(Buyer.toast()));
        assertFalse(confirm.isFinishing());

        // Member 2 has no address. A fresh screen for 3 of product 13 exceeds its stock and
        // finishes with the product's name in the toast, and the orders table keeps its 3 rows.
        OrderConfirmActivity tooMany = open("[{\"id\":\"13\",\"num\":3,\"model\":\"标准\"}]");
        Backend.await(tooMany::isFinishing);
        assertEquals("舞台烟雾机: 库存不足", Buyer.toast());
        assertEquals(3, State.get().rows("orders").size());
    }
}
