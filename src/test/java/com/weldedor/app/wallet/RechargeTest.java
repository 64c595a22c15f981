/*
 * Checks the recharge screen opened from the wallet for member 1, whose balance stays 128.50 in
 * every test. openFromWallet clicks the wallet's recharge row and builds RechargeActivity from the
 * intent the wallet started for a result. Outcomes are read from toasts via Wallet.toast and from
 * recharge_orders rows in State. ticked lays out the platform list so that its row views exist.
 */
package com.weldedor.app.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.wallet.RechargeActivity;
import com.weldedor.app.ui.wallet.WalletActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recharge through the WeChat / Alipay stand-ins, which never pay. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.signIn("13800000001", "abc123");
    }

    private RechargeActivity openFromWallet() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.recharge_box).performClick();
        // Using the wallet's own intent keeps whatever extras the wallet passes.
        Intent intent = shadowOf(wallet).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
    }

    private static boolean ticked(Activity a, int row) {
        ListView list = a.findViewById(R.id.platform_list);
        // A ListView creates no child rows until it is measured and laid out; 480 by 2000 leaves
        // room for row 0, WeChat, and row 1, Alipay.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkBox)).isChecked();
    }

    @Test
    public void wechatRechargeCreatesAnOrderAndShowsThatNothingWasPaid() {
        RechargeActivity recharge = openFromWallet();
        ((EditText) recharge.findViewById(R.id.et_money)).setText("50");
        String toast = Wallet.toast(() -> recharge.findViewById(R.id.btn_next).performClick());
        assertEquals("调用失败, 未知错误!", toast);
        // Waits for the latest dialog to close, so the order row is read after the attempt has
        // ended.
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The order is recorded as weixin and left unpaid (status 0), and the balance does not
        // move.
        JSONObject order = State.get().rows("recharge_orders").get(0);
        assertEquals("weixin", order.getString("type"));
        assertEquals(0, order.getIntValue("status"));
        assertEquals("128.50", Wallet.money(1));
        assertFalse(recharge.isFinishing());
    }

    @Test
    public void alipayIsTheOnlyTickAfterPickingItAndNextOpeningTicksOnlyWechat() {
        RechargeActivity recharge = openFromWallet();
        ListView list = recharge.findViewById(R.id.platform_list);
        // Position 1 picks Alipay, which must clear WeChat's tick.
        list.performItemClick(null, 1, 1);
        assertTrue(ticked(recharge, 1));
        assertFalse(ticked(recharge, 0));
        ((EditText) recharge.findViewById(R.id.et_money)).setText("20");
        assertFalse(Wallet.toast(() -> recharge.findViewById(R.id.btn_next).performClick()).contains("成功"));
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("128.50", Wallet.money(1));

        RechargeActivity again = openFromWallet();
        // A fresh screen starts from WeChat again; the earlier pick is not kept.
        assertTrue(ticked(again, 0));
        assertFalse(ticked(again, 1));
    }

    @Test
    public void aRechargeWithoutAProperAmountIsRefused() {
        RechargeActivity recharge = openFromWallet();
        // Both an empty amount and zero are refused, and no order row is created.
        for (String amount : new String[]{"", "0"}) {
            ((EditText) recharge.findViewById(R.id.et_money)).setText(amount);
            assertEquals("请输入正确的充值金额", Wallet.toast(() -> recharge.findViewById(R.id.btn_next).performClick()));
        }
        assertTrue(State.get().rows("recharge_orders").isEmpty());
    }
}
