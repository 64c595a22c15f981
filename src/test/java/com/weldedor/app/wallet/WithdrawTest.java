/*
 * Tests the withdraw screen, which member 1 reaches from the wallet, with every request confirmed
 * by the pay password. setUp opens the wallet and waits for its balance, then clicks withdraw and
 * builds WithdrawActivity from the Intent the wallet started for a result. It also fills in the
 * bank details. Each test then sets an amount, presses next and answers the password prompt
 * through Backend.payPassword.
 */
package com.weldedor.app.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.wallet.WalletActivity;
import com.weldedor.app.ui.wallet.WithdrawActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Withdraw, confirmed with the pay password. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {
    private WalletActivity wallet;
    private Intent request;
    private WithdrawActivity withdraw;

    @Before
    public void setUp() {
        Backend.start();
        Backend.signIn("13800000001", "abc123");
        wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        WalletHomeTest.amountShown(wallet);
        wallet.findViewById(R.id.withdraw_box).performClick();
        // The request Intent is kept so the test can later feed the withdraw screen's result back
        // to the wallet.
        request = shadowOf(wallet).getNextStartedActivityForResult().intent;
        withdraw = Robolectric.buildActivity(WithdrawActivity.class, request).setup().get();
        ((EditText) withdraw.findViewById(R.id.et_bank_name)).setText("工商银行");
        ((EditText) withdraw.findViewById(R.id.et_account_name)).setText("张三");
        ((EditText) withdraw.findViewById(R.id.et_card_num)).setText("6222020200112233445");
    }

    /**
     * Returns the toast that appears after the password is entered, so validation messages and
     * backend refusals are read the same way.
     */
    private String submit(String money, String pwd) {
        ((EditText) withdraw.findViewById(R.id.et_money)).setText(money);
        withdraw.findViewById(R.id.btn_next).performClick();
        return Wallet.toast(() -> Backend.payPassword(pwd));
    }

    @Test
    public void withdrawPartOfTheBalanceAndTheWalletShowsWhatIsLeft() {
        EditText money = withdraw.findViewById(R.id.et_money);
        Backend.await(() -> money.getHint() != null && money.getHint().toString().contains("128.50"));
        // A lone dot is typed first, so the amount watcher meets text that is not a number before
        // the real amount.
        money.setText(".");
        money.setText("28.50");
        // The tax is 28.50 × 0.08 = 2.28, and 28.50 − 2.28 = 26.22 reaches the account.
        assertEquals("代扣税费 2.28 元, 实际到账 26.22 元", ((TextView) withdraw.findViewById(R.id.tv_tip)).getText().toString());
        withdraw.findViewById(R.id.btn_next).performClick();
        Backend.payPassword("123456");
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Backend.okAlert();
        Backend.await(withdraw::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());
        // 128.50 − 28.50 = 100.00 is left in the member row.
        assertEquals("100.00", Wallet.money(1));
        assertEquals("工商银行", State.get().rows("withdraws").get(0).getString("bank_name"));

        // Handing RESULT_OK back to the wallet makes it show the new balance of 100.00.
        shadowOf(wallet).receiveResult(request, Activity.RESULT_OK, shadowOf(withdraw).getResultIntent());
        assertEquals("100.00", WalletHomeTest.amountShown(wallet));
    }

    @Test
    public void aWrongPasswordOrAnAmountOverTheBalanceIsRefusedAndTheBalanceMovesOnce() {
        assertEquals("支付密码错误", submit("10", "111111"));
        assertEquals("余额不足", submit("128.51", "123456"));
        assertEquals("请输入正确的提现金额", submit("-1", "123456"));
        // None of the three refusals moved money or added a withdraw row.
        assertEquals("128.50", Wallet.money(1));
        assertTrue(State.get().rows("withdraws").isEmpty());

        ((EditText) withdraw.findViewById(R.id.et_bank_name)).setText("");
        assertEquals("请填写完整的银行卡信息", submit("100", "123456"));
        ((EditText) withdraw.findViewById(R.id.et_bank_name)).setText("工商银行");
        withdraw.findViewById(R.id.btn_next).performClick();
        Backend.payPassword("123456");
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The first 100 went through and left 28.50, so a second 100 is refused. The withdraws
        // table still holds only one row.
        assertEquals("余额不足", submit("100", "123456"));
        assertEquals("28.50", Wallet.money(1));
        assertEquals(1, State.get().rows("withdraws").size());
        // okAlert was never pressed in this test, so the screen stays open, unlike the first test.
        assertFalse(withdraw.isFinishing());
    }
}
