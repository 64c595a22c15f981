/*
 * Drives the store income screen against the test backend. setUp signs in as the merchant, opens
 * the income screen and waits for a balance of 1234.56, and withdrawScreen opens the withdrawal
 * form from that screen and waits for its 1200 limit hint. The first test checks the option list
 * and the form's own amount checks, then withdraws 1000. The second test changes the stored
 * balance after the form has loaded, so that only the server can refuse the withdrawal.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.store_manage.StoreMoneyActivity;
import com.weldedor.app.ui.store_manage.StoreWithdrawActivity;

import backend.State;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's income and a withdrawal from it. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    private StoreMoneyActivity money;
    /**
     * The withdrawal request is kept so the first test can hand the form's result back to the
     * income screen with returnTo.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
        money = Merchant.open(StoreMoneyActivity.class, new Intent());
        TextView amount = money.findViewById(R.id.tv_amount);
        Backend.await(() -> "1234.56".equals(amount.getText().toString()));
    }

    private StoreWithdrawActivity withdrawScreen() throws Exception {
        money.findViewById(R.id.amount_box).performClick();
        request = Backend.next(money);
        StoreWithdrawActivity withdraw = Backend.open(request);
        EditText et = withdraw.findViewById(R.id.et_money);
        Backend.await(() -> "可提金额 1200 元".equals(String.valueOf(et.getHint())));
        return withdraw;
    }

    @Test
    public void incomeIsShownAndAWithdrawalWithinTheLimitTakenFromTheBalance() throws Exception {
        ListView opts = money.findViewById(R.id.opt_list);
        Merchant.listShows(opts, "199.00");
        Merchant.listShows(opts, "200.00");
        Merchant.tapRow(opts, "收支明细");
        assertTrue(Backend.next(money).getStringExtra("url").endsWith("StoreMoney/loglist/type/all"));
        StoreWithdrawActivity withdraw = withdrawScreen();
        EditText et = withdraw.findViewById(R.id.et_money);
        // A lone dot is not a number, so submitting it only shows the invalid-amount toast.
        et.setText(".");
        withdraw.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入正确的金额!", Merchant.toast());
        // Typing 13a00 leaves 1300 because the field drops the letter, and 1300 is above the 1200
        // limit, so this submit is refused.
        Backend.type(et, "13a00");
        assertEquals("1300", et.getText().toString());
        withdraw.findViewById(R.id.btn_ok).performClick();
        assertEquals("金额不能大于可提现金额!", Merchant.toast());
        et.setText("1000");
        withdraw.findViewById(R.id.btn_ok).performClick();
        Backend.await(withdraw::isFinishing);
        Merchant.returnTo(money, request, withdraw);
        TextView amount = money.findViewById(R.id.tv_amount);
        // 1234.56 minus the 1000 withdrawn gives 234.56, which the income screen shows once it has
        // taken the result back.
        Backend.await(() -> "234.56".equals(amount.getText().toString()));
        assertEquals(2, State.get().rows("store_withdrawals").size());
    }

    @Test
    public void serverRefusesMoreThanTheBalanceNowAllows() throws Exception {
        StoreWithdrawActivity withdraw = withdrawScreen();
        // The form already shows a 1200 limit, so after the stored balance drops to 500, an amount
        // of 1000 passes the form's own check. The refusal toast and the unchanged 500 can
        // therefore only come from the server.
        Merchant.store().put("money", new BigDecimal("500"));
        ((EditText) withdraw.findViewById(R.id.et_money)).setText("1000");
        withdraw.findViewById(R.id.btn_ok).performClick();
        Backend.await(() -> "金额不能大于可提现金额".equals(Merchant.toast()));
        assertEquals(new BigDecimal("500"), Merchant.store().getBigDecimal("money"));
    }
}
