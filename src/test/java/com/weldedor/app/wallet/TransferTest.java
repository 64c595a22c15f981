/*
 * Checks two coin flows from the wallet for member 1: exchanging reward points (the vc field, 300
 * at start) for coins, and sending coins to another member. openExchange follows the wallet's
 * start-for-result intent and waits until the screen shows the 300 points. openTransfer passes the
 * payee's id, avatar and nickname as extras. Exchanges are confirmed through Backend.okAlert and
 * transfers through Backend.payPassword. Results are read from the toasts caught by Wallet.toast
 * and from balances through Wallet.money and Wallet.member.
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
import com.weldedor.app.ui.wallet.TransferActivity;
import com.weldedor.app.ui.wallet.VcTransferActivity;
import com.weldedor.app.ui.wallet.WalletActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Exchange reward points for coins, transfer coins to a user. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.signIn("13800000001", "abc123");
    }

    private VcTransferActivity openExchange() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.trans_box).performClick();
        Intent intent = shadowOf(wallet).getNextStartedActivityForResult().intent;
        VcTransferActivity vc = Robolectric.buildActivity(VcTransferActivity.class, intent).setup().get();
        TextView info = vc.findViewById(R.id.tv_info);
        // The points arrive later; typing before they show would race the load.
        Backend.await(() -> info.getText().toString().contains("300"));
        return vc;
    }

    @Test
    public void exchangePointsForCoinsAfterConfirming() {
        VcTransferActivity vc = openExchange();
        ((EditText) vc.findViewById(R.id.et_amount)).setText("100");
        vc.findViewById(R.id.btn_ok).performClick();
        assertEquals("兑换成功", Wallet.toast(Backend::okAlert));
        assertTrue(vc.isFinishing());
        // 300 points minus 100 leaves 200, and 128.50 plus 100 gives 228.50: one coin per point.
        assertEquals(200, Wallet.member(1).getIntValue("vc"));
        assertEquals("228.50", Wallet.money(1));
    }

    @Test
    public void moreThanTheOwnedPointsIsRefused() {
        VcTransferActivity vc = openExchange();
        // 301 is one point over the 300 owned.
        Backend.type(vc.findViewById(R.id.et_amount), "30.1");   // the field takes whole points: 301
        vc.findViewById(R.id.btn_ok).performClick();
        assertEquals("积分不足", Wallet.toast(Backend::okAlert));
        assertFalse(vc.isFinishing());
        assertEquals(300, Wallet.member(1).getIntValue("vc"));
        // The refusal leaves both points and coins untouched and the screen open.
        assertEquals("128.50", Wallet.money(1));
    }

    private TransferActivity openTransfer(String to) {
        Intent intent = new Intent().putExtra("id", to).putExtra("avatar", "/Uploads/avatar/2.jpg")
                .putExtra("nickname", "道具店长");
        TransferActivity t = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        // Waits until the nickname view can be found before the test reads it.
        Backend.await(() -> t.findViewById(R.id.nickname) != null);
        return t;
    }

    private static String send(Activity t, String amount, String pwd) {
        ((EditText) t.findViewById(R.id.et_amount)).setText(amount);
        t.findViewById(R.id.button_ok).performClick();
        // Fills the amount, clicks OK, answers the pay-password prompt and returns the toast that
        // follows.
        return Wallet.toast(() -> Backend.payPassword(pwd));
    }

    @Test
    public void transferCoinsToAUserWithThePayPassword() {
        TransferActivity t = openTransfer("2");
        assertEquals("道具店长", ((TextView) t.findViewById(R.id.nickname)).getText().toString());
        ((EditText) t.findViewById(R.id.et_message)).setText("道具钱");
        assertEquals("转账成功", send(t, "20", "123456"));
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // 128.50 minus 20 leaves 108.50 for the sender, and 2000.00 plus 20 gives 2020.00 to
        // member 2.
        assertEquals("108.50", Wallet.money(1));
        assertEquals("2020.00", Wallet.money(2));
        assertEquals("道具钱", State.get().rows("transfers").get(0).getString("message"));
    }

    @Test
    public void aTransferWithAWrongPasswordOverTheBalanceOrToOneselfIsRefused() {
        TransferActivity t = openTransfer("2");
        assertEquals("支付密码错误", send(t, "20", "654321"));
        // 128.51 is one cent over the 128.50 balance.
        assertEquals("余额不足", send(t, "128.51", "123456"));
        assertEquals("请输入正确的金额", send(t, "0", "123456"));
        assertFalse(t.isFinishing());
        // Payee id 1 is the sender, which is reported as an unknown payee.
        TransferActivity self = openTransfer("1");
        assertEquals("收款人不存在", send(self, "1", "123456"));
        assertEquals("128.50", Wallet.money(1));
        assertEquals("2000.00", Wallet.money(2));
        // After every refusal, both balances are unchanged and no transfer row exists.
        assertTrue(State.get().rows("transfers").isEmpty());
    }
}
