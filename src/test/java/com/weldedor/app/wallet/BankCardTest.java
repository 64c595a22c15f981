/*
 * Checks the bank-card screens for member 1, who is signed in by setUp, against the bank_cards
 * rows in State. Adding a card goes through the pay-password prompt, which Backend.payPassword
 * answers. Unbinding goes through the toolbar's overflow popup, reached by reflection in unbind,
 * and a confirm alert that Backend.okAlert accepts. Each outcome is read from the toast captured
 * by Wallet.toast and from the rows left in State.
 */
package com.weldedor.app.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.wallet.BankCardAddActivity;
import com.weldedor.app.ui.wallet.BankCardDetailActivity;

import backend.State;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Add a bank card, bank card detail and unbind. */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.signIn("13800000001", "abc123");
    }

    @Test
    public void addACardConfirmedWithThePayPassword() {
        BankCardAddActivity add = Robolectric.buildActivity(BankCardAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_card_num)).setText("6217000010001234567");
        ((EditText) add.findViewById(R.id.et_subbranch)).setText("建设银行北京西城支行");
        add.findViewById(R.id.btn_ok).performClick();
        // A wrong password adds nothing: only the two seeded rows remain.
        assertEquals("支付密码错误", Wallet.toast(() -> Backend.payPassword("000000")));
        assertEquals(2, State.get().rows("bank_cards").size());

        // The failed try leaves the screen open, so the same form is submitted again.
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("银行卡已保存", Wallet.toast(() -> Backend.payPassword("123456")));
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The new card takes id 3, after the two seeded rows.
        JSONObject card = State.get().row("bank_cards", 3);
        assertEquals("6217000010001234567", card.getString("card_num"));
        assertEquals(1, card.getIntValue("member_id"));
    }

    private static BankCardDetailActivity open(String id) {
        return Robolectric.buildActivity(BankCardDetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
    }

    /** Toolbar "more", then the overflow row "取消绑定". */
    private static void unbind(BankCardDetailActivity detail) throws Exception {
        android.support.v7.widget.Toolbar bar = detail.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_more, 0);
        // The popup lives in a private field and in a window of its own, outside the activity's
        // views, so reflection is how the test reaches its row list.
        Field f = BankCardDetailActivity.class.getDeclaredField("overflowPopMenu");
        f.setAccessible(true);
        ListView rows = ((PopupWindow) f.get(detail)).getContentView().findViewById(R.id.menu_list);
        // Row 0 is 取消绑定; no row view is needed for the click.
        rows.performItemClick(null, 0, 0);
    }

    @Test
    public void detailShowsTheCardAndUnbindsItAfterConfirming() throws Exception {
        BankCardDetailActivity detail = open("1");
        TextView num = detail.findViewById(R.id.card_num);
        // The number arrives later, so the wait returns the text once it is set; only the last
        // four digits are shown in clear.
        assertEquals("**** **** **** 3445", Backend.await(() -> num.getText().length() > 0 ? num.getText().toString() : null));
        assertEquals("工商银行北京朝阳支行", ((TextView) detail.findViewById(R.id.bank_name)).getText().toString());

        unbind(detail);
        assertEquals("已取消绑定", Wallet.toast(Backend::okAlert));
        // After the confirm, card 1's row is gone and the screen closes with RESULT_OK.
        assertNull(State.get().row("bank_cards", 1));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void anotherMembersCardIsNeitherShownNorUnbound() throws Exception {
        BankCardDetailActivity[] detail = new BankCardDetailActivity[1];
        // Card 2 belongs to member 2; opening it should toast that it is missing. The array holds
        // the screen because a lambda can only assign to an element of a captured variable.
        assertEquals("银行卡不存在", Wallet.toast(() -> detail[0] = open("2")));
        assertEquals("", ((TextView) detail[0].findViewById(R.id.card_num)).getText().toString());
        unbind(detail[0]);
        assertEquals("银行卡不存在", Wallet.toast(Backend::okAlert));
        // The refused unbind leaves card 2 with member 2 and the screen open.
        assertEquals(2, State.get().row("bank_cards", 2).getIntValue("member_id"));
        assertFalse(detail[0].isFinishing());
    }
}
