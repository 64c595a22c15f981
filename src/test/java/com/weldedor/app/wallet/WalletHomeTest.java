/*
 * Robolectric tests that drive the wallet screens against the test Backend, which is started
 * before each test. Each test signs in a member and builds an activity, then clicks its views. It
 * checks both what the screen shows and what changed in that member's row, read through the Wallet
 * helpers. Flows that span screens build each next activity from the Intent the previous one
 * started, so the hand-off between screens is part of what is tested.
 */
package com.weldedor.app.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.dialog.AgreementDialog;
import com.weldedor.app.ui.wallet.LockPatternActivity;
import com.weldedor.app.ui.wallet.PayPasswordActivity;
import com.weldedor.app.ui.wallet.WalletActivity;
import com.weldedor.app.ui.wallet.WalletSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Wallet home, pay password, lock pattern, wallet settings. */
@RunWith(RobolectricTestRunner.class)
public class WalletHomeTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * The lambda returns null while the amount view is still empty, so the await keeps waiting
     * until the balance has been written in. Reading getText() straight after setup could see an
     * empty string. WithdrawTest also calls this, to know the wallet has loaded before it goes on.
     */
    static String amountShown(Activity wallet) {
        TextView amount = wallet.findViewById(R.id.amount);
        return Backend.await(() -> amount.getText().length() > 0 ? amount.getText().toString() : null);
    }

    @Test
    public void walletShowsBalanceAndPointsAndOpensTheRecords() {
        Backend.signIn("13800000001", "abc123");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // Member 1, signed in as 13800000001, starts with a balance of 128.50 and 300 points. The
        // balance is shown with two decimals.
        assertEquals("128.50", amountShown(wallet));
        assertEquals("300", ((TextView) wallet.findViewById(R.id.tv_vc)).getText().toString());

        // The balance box and the points box both open WebBrowserActivity. Only the url extra
        // tells them apart: it ends in Money/detail for one and Vc/log for the other.
        wallet.findViewById(R.id.money_box).performClick();
        Intent records = shadowOf(wallet).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), records.getComponent().getClassName());
        assertTrue(records.getStringExtra("url").endsWith("Money/detail"));
        wallet.findViewById(R.id.vc_box).performClick();
        assertTrue(shadowOf(wallet).getNextStartedActivity().getStringExtra("url").endsWith("Vc/log"));
    }

    @Test
    public void newMemberAcceptsTheAgreementThenSetsAPayPassword() {
        Backend.signIn("13800000002", "shop888");
        ActivityController<WalletActivity> c = Robolectric.buildActivity(WalletActivity.class).setup();
        // The agreement dialog is shown after setup returns. The await therefore waits for the
        // latest dialog to be a showing AgreementDialog rather than taking whatever dialog is
        // latest.
        Dialog agreement = Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AgreementDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        agreement.findViewById(R.id.btn_agree).performClick();
        Backend.await(() -> !agreement.isShowing());
        assertEquals(1, Wallet.member(2).getJSONObject("agreed").getIntValue("pay"));

        // Accepting alone starts nothing. It takes the pause and resume cycle for the wallet to
        // move on to PayPasswordActivity and finish itself.
        c.pause().resume();
        Intent setPwd = Backend.next(c.get());
        assertEquals(PayPasswordActivity.class.getName(), setPwd.getComponent().getClassName());
        assertTrue(c.get().isFinishing());

        // In this first-time flow only the new and repeated fields are filled and the old-password
        // field is left alone. Saving still stores 654321 as member 2's pay password.
        PayPasswordActivity pwd = Robolectric.buildActivity(PayPasswordActivity.class, setPwd).setup().get();
        ((EditText) pwd.findViewById(R.id.new_pwd)).setText("654321");
        ((EditText) pwd.findViewById(R.id.re_new_pwd)).setText("654321");
        pwd.findViewById(R.id.btn_save).performClick();
        Backend.await(pwd::isFinishing);
        assertEquals("654321", Wallet.member(2).getString("pay_password"));
    }

    @Test
    public void settingsChangeThePayPasswordOnlyWithTheOldOne() {
        Backend.signIn("13800000001", "abc123");
        WalletSettingActivity settings = Robolectric.buildActivity(WalletSettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listview);
        // Item 0 of the settings list is the one that opens the pay password change screen.
        list.performItemClick(null, 0, 0);
        Intent change = shadowOf(settings).getNextStartedActivity();
        PayPasswordActivity pwd = Robolectric.buildActivity(PayPasswordActivity.class, change).setup().get();
        ((EditText) pwd.findViewById(R.id.old_pwd)).setText("000000");
        ((EditText) pwd.findViewById(R.id.new_pwd)).setText("888888");
        ((EditText) pwd.findViewById(R.id.re_new_pwd)).setText("888888");
        // Member 1's stored pay password is 123456, so the old password 000000 is refused with a
        // toast and the stored value stays the same.
        assertEquals("原支付密码错误", Wallet.toast(() -> pwd.findViewById(R.id.btn_save).performClick()));
        assertEquals("123456", Wallet.member(1).getString("pay_password"));

        ((EditText) pwd.findViewById(R.id.re_new_pwd)).setText("888889");
        // The old password is still the wrong 000000 here, yet the toast reports the mismatch
        // (888888 against 888889). The repeat check therefore comes before the old password is
        // checked.
        assertEquals("新密码不一致!", Wallet.toast(() -> pwd.findViewById(R.id.btn_save).performClick()));

        ((EditText) pwd.findViewById(R.id.old_pwd)).setText("123456");
        ((EditText) pwd.findViewById(R.id.re_new_pwd)).setText("888888");
        pwd.findViewById(R.id.btn_save).performClick();
        Backend.await(pwd::isFinishing);
        assertEquals("888888", Wallet.member(1).getString("pay_password"));
    }

    @Test
    public void aSetPatternLockOpensTheLockScreenAndLeavingItClosesTheWallet() {
        Backend.signIn("13800000001", "abc123");
        WalletActivity plain = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // With no pattern stored, opening the wallet starts no other activity.
        assertNull(shadowOf(plain).getNextStartedActivity());

        // Storing a pattern under pattern_lock in the app-wide fCache makes the next wallet open
        // LockPatternActivity for a result.
        AppContext.getInstance().fCache.put("pattern_lock", "1235789");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        Intent lock = shadowOf(wallet).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.class.getName(), lock.getComponent().getClassName());
        Robolectric.buildActivity(LockPatternActivity.class, lock).setup();
        assertFalse(wallet.isFinishing());
        // Only the RESULT_CANCELED answer finishes the wallet. Building and setting up the lock
        // screen by itself leaves the wallet open.
        shadowOf(wallet).receiveResult(lock, Activity.RESULT_CANCELED, null);
        assertTrue(wallet.isFinishing());
    }
}
