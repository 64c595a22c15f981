/*
 * Drives the buyer's order screen the way a member reaches it. Each test opens the member order
 * list, runs the page's detail link through the JavaScript bridge, and then calls the order page's
 * Context functions. After each step it checks both the reloaded page text and the order rows kept
 * by the test backend. Paying hands the order id to the payment screen, while cancelling, refund
 * applications and receipt confirmation change the order's status. Refused steps leave a shipped
 * order at status 2, and a pay-ok broadcast reloads the page. setUp starts the backend and signs
 * the buyer in before every test.
 */
package com.weldedor.app.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.weldedor.app.Backend;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.ui.dialog.YfDialog;
import com.weldedor.app.ui.member.TradeDetailActivity;
import com.weldedor.app.ui.member.VideoBoughtActivity;
import com.weldedor.app.ui.wallet.OrderPayActivity;
import com.weldedor.app.util.DialogHelp;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The buyer's order page, opened from its 订单详情 link in the member's order list (VideoBoughtActivity). */
@RunWith(RobolectricTestRunner.class)
public class TradeDetailTest {

    @Before
    public void setUp() {
        Backend.start();
        Buyer.signIn();
    }

    /**
     * Follows the app's own path to the order: it builds the list screen and waits until its page
     * holds the detail link for this id. It then calls the bridge's detail function with the id,
     * opens the TradeDetailActivity the list started, and waits until that page shows the given
     * status text. For example, open("103", "待收货") returns only once order 103's page reads 待收货.
     */
    private static TradeDetailActivity open(String id, String status) {
        VideoBoughtActivity list = Robolectric.buildActivity(VideoBoughtActivity.class).setup().get();
        Backend.pageWith(list, "Context.detail('" + id + "')");
        Backend.js(list, "Context", "detail", id);
        TradeDetailActivity trade = Backend.open(Backend.next(list, TradeDetailActivity.class));
        Backend.pageWith(trade, status);
        return trade;
    }

    /** Waits for the pay password dialog (not an alert dialog) and enters the password. */
    private static void enterPayPassword(String password) {
        // The supplier returns null while the latest dialog is an AlertDialog, and also while
        // there is no dialog yet, because null fails instanceof and is returned as is. So the wait
        // ends only on a non-alert dialog.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? null : ShadowDialog.getLatestDialog());
        Backend.payPassword(password);
    }

    @Test
    public void cancelRefundAndReceiptMoveTheOrder() {
        TradeDetailActivity unpaid = open("101", "待付款");
        // Paying does not touch the order row; it only starts OrderPayActivity with the order id
        // in the ids extra.
        Backend.js(unpaid, "Context", "pay");
        Intent pay = shadowOf(unpaid).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("101", pay.getStringExtra("ids"));
        // Cancel is called off the main thread, and the Backend.ok that follows answers the step's
        // confirmation before the page is checked for 已取消.
        Backend.jsOffMain(unpaid, "Context", "cancel");
        Backend.ok();
        Backend.pageWith(unpaid, "已取消");
        // The cancelled order must read status -1, and product 12 must read stock 52 after the
        // cancel.
        assertEquals(-1, Buyer.row("orders", 101).getIntValue("status"));
        assertEquals(52, Buyer.row("products", 12).getIntValue("stock"));

        TradeDetailActivity paid = open("102", "待发货");
        // refundApply asks for a reason in DialogHelp's text field. The reason typed there must
        // appear on the reloaded page, and the order's status becomes -2.
        Backend.jsOffMain(paid, "Context", "refundApply");
        DialogHelp.etField.setText("尺寸不合适");
        Backend.ok();
        assertTrue(Backend.pageWith(paid, "退款申请中").contains("尺寸不合适"));
        assertEquals(-2, Buyer.row("orders", 102).getIntValue("status"));

        TradeDetailActivity shipped = open("103", "待收货");
        // Receiving asks for the pay password. The member's stored pay_password is entered, after
        // which the page reads 已完成 and the row reads status 3.
        Backend.js(shipped, "Context", "receive");
        enterPayPassword(Buyer.row("members", 1).getString("pay_password"));
        Backend.pageWith(shipped, "已完成");
        assertEquals(3, Buyer.row("orders", 103).getIntValue("status"));
    }

    @Test
    public void refusedStepsLeaveTheOrderAsItWas() {
        // Every step is tried on shipped order 103: receipt with a wrong password toasts 支付密码错误,
        // and cancel and refund are each refused with 操作失败!.
        TradeDetailActivity shipped = open("103", "待收货");
        Backend.js(shipped, "Context", "receive");
        enterPayPassword("000000");
        Backend.await(() -> "支付密码错误".equals(Buyer.toast()));
        Backend.js(shipped, "Context", "cancel");
        Backend.ok();
        Backend.await(() -> "操作失败!".equals(Buyer.toast()));
        // Cleared so that the refund's 操作失败! toast has to be a new one, not the cancel's toast
        // that would still be the latest.
        org.robolectric.shadows.ShadowToast.reset();
        Backend.js(shipped, "Context", "refundApply");
        Backend.ok();
        Backend.await(() -> "操作失败!".equals(Buyer.toast()));
        assertEquals(2, Buyer.row("orders", 103).getIntValue("status"));

        // Opened directly with an id that has no order, without going through the list, so the
        // load ends in the toast 获取数据失败!.
        Robolectric.buildActivity(TradeDetailActivity.class, new Intent().putExtra("id", "999")).setup().get();
        Backend.await(() -> "获取数据失败!".equals(Buyer.toast()));
    }

    @Test
    public void aPayOkBroadcastReloadsThePage() {
        TradeDetailActivity unpaid = open("101", "待付款");
        // The page's yf link opens its dialog for the order; 确定 closes it.
        Backend.pageWith(unpaid, "Context.yf()");
        Backend.js(unpaid, "Context", "yf");
        Dialog yf = Backend.await(() -> ShadowDialog.getLatestDialog() instanceof YfDialog ? ShadowDialog.getLatestDialog() : null);
        ArrayList<View> found = new ArrayList<>();
        yf.getWindow().getDecorView().findViewsWithText(found, "订单号：101", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // findViewsWithText appends to found, so after this second search index 0 holds the
        // order-number text and index 1 the 确定 button that is clicked next.
        yf.getWindow().getDecorView().findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT);
        found.get(1).performClick();
        assertFalse(yf.isShowing());
        // The backend row is set to status 1 by hand before the broadcast, so the reload has to
        // fetch it again and show 待发货.
        Buyer.row("orders", 101).put("status", 1);
        unpaid.sendBroadcast(new Intent(ServiceConstants.INTENT_ACTION_PAY_OK));
        Backend.pageWith(unpaid, "待发货");
    }
}
