/*
 * Fills the merchant entry application as a member without a store: picks a licence photo and an
 * ID card photo, enters bank details, accepts the terms and submits. The test then polls for a
 * single row in store_enter_applies, checks that both photos were uploaded and the card number
 * stored, and answers the closing dialog.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.store_manage.EnterApplyActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member without a store applies to enter as a merchant (as the member centre sends non-merchants here). */
@RunWith(RobolectricTestRunner.class)
public class EnterApplyTest {
    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Signs in through Backend instead of Merchant.signIn, so the account is not the store
        // manager.
        Backend.signIn("13800000001", "abc123");
    }

    @Test
    public void photosAreUploadedAndTheApplicationSaved() throws Exception {
        EnterApplyActivity apply = Merchant.open(EnterApplyActivity.class, new Intent());
        apply.findViewById(R.id.iv_license).performClick();
        // Each image click starts a picker, answered with a fresh 8x8 PNG.
        Merchant.pick(apply, Merchant.photoFile("license.png"));
        apply.findViewById(R.id.iv_id_card).performClick();
        Merchant.pick(apply, Merchant.photoFile("idcard.png"));
        ((EditText) apply.findViewById(R.id.et_bank_name)).setText("工商银行");
        ((EditText) apply.findViewById(R.id.et_account_name)).setText("张三");
        assertFalse(apply.findViewById(R.id.btn_next).isEnabled());   // the terms are not accepted yet
        ((CheckBox) apply.findViewById(R.id.cb_agreement)).setChecked(true);
        ((EditText) apply.findViewById(R.id.et_card_num)).setText("6222020200001234567");
        apply.findViewById(R.id.btn_next).performClick();
        // Polls until exactly one application row exists.
        Backend.await(() -> State.get().rows("store_enter_applies").size() == 1);
        com.alibaba.fastjson.JSONObject row = State.get().rows("store_enter_applies").get(0);
        // The stored license and id_card values must be upload paths that State can resolve.
        assertTrue(State.get().upload(row.getString("license")) != null);
        assertTrue(State.get().upload(row.getString("id_card")) != null);
        assertEquals("6222020200001234567", row.getString("card_num"));
        // Backend.ok answers the dialog shown after saving, after which the screen must be
        // finishing.
        Backend.ok();
        assertTrue(apply.isFinishing());
    }
}
