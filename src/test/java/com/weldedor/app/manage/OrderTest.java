/*
 * Exercises the merchant's order screens, which are web pages driven through the JavaScript
 * Context bridge. The order list filters by status, and the detail page changes the price, closes,
 * refunds and starts shipping. The shipping form sends the tracking number. Each test signs in
 * fresh and checks both the page text and the rows the backend keeps for orders, products and
 * members.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.store_manage.MOrderActivity;
import com.weldedor.app.ui.store_manage.MOrderDetailActivity;
import com.weldedor.app.ui.store_manage.SendExpressActivity;
import com.weldedor.app.util.DialogHelp;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's received orders, an order's page (price, close, refund) and shipping it. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
    }

    /**
     * Reads an order's stored row so the tests can check its status after the page actions.
     */
    private static com.alibaba.fastjson.JSONObject order(int id) {
        return State.get().row("orders", id);
    }

    /**
     * Opens the detail page for the given order id and returns it once the page text contains the
     * given label.
     */
    private static MOrderDetailActivity detail(String id, String shows) {
        MOrderDetailActivity detail = Merchant.open(MOrderDetailActivity.class, new Intent().putExtra("id", id));
        Backend.pageWith(detail, shows);
        return detail;
    }

    @Test
    public void listsOrdersByStatusAndOpensOne() throws Exception {
        MOrderActivity orders = Merchant.open(MOrderActivity.class, new Intent());
        // The default list shows order 102 but neither 101 nor 103. Status 0 brings in 101, the
        // unpaid order that a later test expects to keep status 0.
        String page = Backend.pageWith(orders, "订单 102");
        assertEquals(false, page.contains("订单 101"));
        assertEquals(false, page.contains("订单 103"));
        Backend.js(orders, "Context", "changeStatus", "0");
        Backend.pageWith(orders, "订单 101");
        Backend.js(orders, "Context", "detail", "101");
        Intent open = Backend.next(orders);
        assertEquals(MOrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("id"));
    }

    @Test
    public void unpaidOrderGetsANewPriceAndIsClosed() throws Exception {
        MOrderDetailActivity detail = detail("101", "待付款");
        Backend.jsOffMain(detail, "Context", "changePrice");
        // A price of 0 is refused. The next price dialog is still filled with the current 50.00,
        // which shows that nothing was saved.
        DialogHelp.etField.setText("0");
        Backend.ok();
        Backend.await(() -> "价格必须大于0".equals(Merchant.toast()));
        Backend.jsOffMain(detail, "Context", "changePrice");
        assertEquals("50.00", DialogHelp.etField.getText().toString());
        DialogHelp.etField.setText("45");
        Backend.ok();
        Backend.pageWith(detail, "¥45.00");
        // Status -1 closes the order, and the page shows 已关闭. The stock check then expects closing
        // to leave product 12 with a stock of 52.
        Backend.jsOffMain(detail, "Context", "status", "-1");
        Backend.ok();
        Backend.pageWith(detail, "已关闭");
        assertEquals(-1, order(101).getIntValue("status"));
        assertEquals(52, State.get().row("products", 12).getIntValue("stock"));
    }

    @Test
    public void paidOrderIsRefundedToTheBuyer() throws Exception {
        MOrderDetailActivity detail = detail("102", "待发货");
        // Status -3 refunds the paid order 102, and member 1 is then expected to hold 327.50.
        Backend.jsOffMain(detail, "Context", "status", "-3");
        Backend.ok();
        Backend.pageWith(detail, "已退款");
        assertEquals("327.50", State.get().memberById(1).getBigDecimal("money").toPlainString());
    }

    @Test
    public void shipmentIsRegisteredAndTheOrderPageReloads() throws Exception {
        MOrderDetailActivity detail = detail("102", "待发货");
        Backend.js(detail, "Context", "express");
        Intent request = Backend.next(detail);
        assertEquals("102", request.getStringExtra("order_id"));
        SendExpressActivity send = Backend.open(request);
        // Saving with an empty tracking number only shows the prompt toast, and the form stays
        // open for the next try.
        send.findViewById(R.id.btn_save).performClick();
        assertEquals("请填写物流单号", Merchant.toast());
        ((EditText) send.findViewById(R.id.et_express_no)).setText("SF1234567890");
        send.findViewById(R.id.btn_save).performClick();
        Backend.await(send::isFinishing);
        Merchant.returnTo(detail, request, send);
        // The reloaded page must show the shipped label together with the tracking number, and the
        // stored order status becomes 2.
        assertTrue(Backend.pageWith(detail, "已发货").contains("SF1234567890"));
        assertEquals(2, order(102).getIntValue("status"));
    }

    @Test
    public void unpaidOrderCannotBeShipped() throws Exception {
        // Opening the shipping form directly for unpaid order 101 skips the detail page, so the
        // refusal and the unchanged status 0 come from the server.
        SendExpressActivity send = Merchant.open(SendExpressActivity.class, new Intent().putExtra("order_id", "101"));
        ((EditText) send.findViewById(R.id.et_express_no)).setText("SF1234567890");
        send.findViewById(R.id.btn_save).performClick();
        Backend.await(() -> "该订单不能发货".equals(Merchant.toast()));
        assertEquals(0, order(101).getIntValue("status"));
    }
}
