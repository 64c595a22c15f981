/*
 * Tests paying order 101 from the payment screen with each platform. The wallet checks the pay
 * password and the balance, then marks the order paid; Alipay and WeChat leave it unpaid here. A
 * WeChat success answer delivered to WXPayEntryActivity closes the paying screen. The helper pay
 * waits for the pay button, picks a platform row and presses pay, and results are read from the
 * toast, the dialog and the backend's rows.
 */
package com.weldedor.app.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.wallet.OrderPayActivity;
import com.weldedor.app.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Paying orders, opened as order confirmation opens it (extra ids). */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {

    @Before
    public void setUp() {
        Backend.start();
        Buyer.signIn();
    }

    private static OrderPayActivity open(String ids) {
        return Robolectric.buildActivity(OrderPayActivity.class, new Intent().putExtra("ids", ids)).setup().get();
    }

    /** Picks the platform row (0 wallet, 1 WeChat, 2 Alipay) and presses pay once the orders are shown. */
    private static void pay(OrderPayActivity pay, int platform) {
        // Waiting for the enabled pay button keeps the clicks from running before the orders are
        // loaded.
        Backend.await(() -> pay.findViewById(R.id.btn_pay).isEnabled());
        ListView platforms = pay.findViewById(R.id.platform_list);
        platforms.performItemClick(platforms.getChildAt(platform), platform, platform);
        pay.findViewById(R.id.btn_pay).performClick();
    }

    @Test
    public void theWalletPaysTheOrderWithThePayPassword() {
        OrderPayActivity pay = open("101");
        Backend.await(() -> Backend.texts(pay).contains("¥50.00"));
        assertTrue(Backend.texts(pay).contains("订单号：101") && Backend.texts(pay).contains("收款方：奇幻魔术道具店"));
        pay(pay, 0);
        Backend.payPassword(Buyer.row("members", 1).getString("pay_password"));
        AlertDialog done = Backend.await(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowAlertDialog.getLatestDialog() : null);
        assertEquals("支付成功", shadowOf(done).getMessage().toString());
        assertEquals(1, Buyer.row("orders", 101).getIntValue("status"));
        // The balance falls from 128.50, the untouched value asserted in the Alipay and WeChat
        // test, by the 50.00 order to 78.50.
        assertEquals("78.50", Buyer.money());
    }

    @Test
    public void aWrongPasswordAShortBalanceOrAPaidOrderIsRefused() {
        OrderPayActivity pay = open("101");
        pay(pay, 0);
        Backend.payPassword("000000");
        Backend.await(() -> "支付密码错误".equals(Buyer.toast()));
        // 49.99 is one cent short of the 50.00 order, so the second attempt is refused and the
        // order and balance stay as they were. Order 102 is refused as soon as its screen opens,
        // and its pay button stays disabled.
        Buyer.row("members", 1).put("money", new java.math.BigDecimal("49.99"));
        pay.findViewById(R.id.btn_pay).performClick();
        Backend.payPassword(Buyer.row("members", 1).getString("pay_password"));
        Backend.await(() -> "余额不足".equals(Buyer.toast()));
        assertEquals(0, Buyer.row("orders", 101).getIntValue("status"));
        assertEquals("49.99", Buyer.money());

        OrderPayActivity paid = open("102");
        Backend.await(() -> "订单不存在或已支付".equals(Buyer.toast()));
        assertFalse(paid.findViewById(R.id.btn_pay).isEnabled());
    }

    @Test
    public void alipayAndWeChatLeaveTheOrderUnpaid() {
        OrderPayActivity pay = open("101");
        pay(pay, 2);
        // Any of three Alipay refusals is accepted, one of them for a device without the Alipay
        // app; in each case no screen is started.
        Backend.await(() -> "支付宝未确认该笔支付".equals(Buyer.toast()) || "支付未完成".equals(Buyer.toast())
                || Buyer.toast() != null && Buyer.toast().startsWith("未检测到已安装的支付宝"));
        assertNull(shadowOf(pay).getNextStartedActivity());

        pay(pay, 1);
        Backend.await(() -> "调用失败, 未知错误!".equals(Buyer.toast()));
        assertEquals(0, Buyer.row("orders", 101).getIntValue("status"));
        assertEquals("128.50", Buyer.money());
        assertFalse(pay.isFinishing());

        // Only a test makes WeChat answer "paid": the entry screen then tells the paying screen.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // An empty subclass is enough to build a response, and errCode 0 is the success code.
        BaseResp paid = new BaseResp() {
        };
        paid.errCode = 0;
        entry.onResp(paid);
        Backend.await(pay::isFinishing);
    }
}
