/*
 * Walks the online-trading application from the form to the saved record: the company name,
 * licence photos through the photo form screen, a fee option and the terms box, then the fee
 * bought as goods 101 and paid from the wallet before the form is submitted again. The activity is
 * built with a controller that is kept, so pausing and resuming it later makes the screen read the
 * fee status again. Every step's result is checked in the account_apply object of store 1's row.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.common.PhotoFormActivity;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.ui.store.GoodsBuyActivity;
import com.weldedor.app.ui.store.OrderConfirmActivity;
import com.weldedor.app.ui.store_manage.ContractActivity;
import com.weldedor.app.ui.wallet.OrderPayActivity;
import com.weldedor.app.util.DialogHelp;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The online-trading application, its photo field, the fee gate, the fee bought as goods and paid from the wallet, and the saved application. */
@RunWith(RobolectricTestRunner.class)
public class ContractTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
    }

    @Test
    public void applicationIsSavedOnceTheFeeIsPaid() throws Exception {
        // The controller is kept, not only its activity, because pause().resume() is needed after
        // payment.
        ActivityController<ContractActivity> controller = Robolectric.buildActivity(ContractActivity.class, new Intent()).setup();
        ContractActivity contract = controller.get();
        ListView form = contract.findViewById(R.id.listview);
        Merchant.tapRow(form, "公司名称");
        // The row opens a dialog whose field is DialogHelp.etField; Backend.ok confirms the typed
        // name.
        DialogHelp.etField.setText("奇幻魔术有限公司");
        Backend.ok();

        Merchant.tapRow(form, "营业执照照片");
        // The request is kept so the photo form's result can be returned for the same request.
        Intent request = Backend.next(contract);
        PhotoFormActivity photos = Backend.open(request);
        photos.findViewById(R.id.tv_add).performClick();
        // Two paths are picked, so the licence row must then read 2张, one per photo.
        Merchant.pick(photos, "/sdcard/a.jpg", "/sdcard/b.jpg");
        photos.findViewById(R.id.btn_ok).performClick();
        Merchant.returnTo(contract, request, photos);
        Merchant.listShows(form, "2张");

        // Chooses the tv_yj_10 option, which later shows up as a saved rate of 0.1.
        contract.findViewById(R.id.tv_yj_10).performClick();
        assertFalse(contract.findViewById(R.id.btn_next).isEnabled());   // the terms are not accepted yet
        ((CheckBox) contract.findViewById(R.id.cb_agreement)).setChecked(true);
        contract.findViewById(R.id.btn_next).performClick();
        // With the fee unpaid, next only toasts and starts the goods page for fee item 101.
        assertEquals("需先支付联盟商家开通服务费!", Merchant.toast());
        Intent pay = Backend.next(contract);
        assertEquals(GoodsActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("101", pay.getStringExtra("id"));

        // The fee is bought and paid from the wallet (member 2 has set a pay password; the fee ships nothing, so no address), then back.
        State.get().memberById(2).put("pay_password", "654321");
        Activity goods = Backend.open(pay);
        // Each page step waits for its page to show a known text before acting on it.
        Backend.pageWith(goods, "¥1000.00");
        goods.findViewById(R.id.btn_buy).performClick();
        Activity options = Backend.open(Backend.next(goods, GoodsBuyActivity.class));
        Backend.pageWith(options, "¥1000.00");
        // The options page is driven through its JsBridge buy call with id 101, quantity 1 and an
        // empty model.
        Backend.js(options, "JsBridge", "buy", "{\"id\":\"101\",\"num\":1,\"model\":\"\"}");
        Activity confirm = Backend.open(Backend.next(options, OrderConfirmActivity.class));
        Backend.pageWith(confirm, "联盟商家开通费(B类)");
        Backend.button(confirm, "Submit").performClick();
        Activity wallet = Backend.open(Backend.next(confirm, OrderPayActivity.class));
        Backend.await(() -> wallet.findViewById(R.id.btn_pay).isEnabled());
        wallet.findViewById(R.id.btn_pay).performClick();
        Backend.payPassword("654321");
        Backend.ok();
        // Member 2's balance must read 1000.00 once the wallet payment is done.
        assertEquals("1000.00", State.get().memberById(2).getBigDecimal("money").toPlainString());
        // Pausing and resuming the contract screen makes it load the fee status again, which must
        // become 已交 before next can save.
        controller.pause().resume();
        TextView fee = contract.findViewById(R.id.tv_fwf_status);
        Backend.await(() -> "已交".equals(fee.getText().toString()));
        contract.findViewById(R.id.btn_next).performClick();
        Backend.await(contract::isFinishing);
        com.alibaba.fastjson.JSONObject apply = Merchant.store().getJSONObject("account_apply");
        assertEquals("奇幻魔术有限公司", apply.getString("company"));
        // Photo paths are saved in pick order, joined by a semicolon.
        assertEquals("/sdcard/a.jpg;/sdcard/b.jpg", apply.getString("license_photos"));
        assertEquals("0.1", apply.getBigDecimal("rate").toPlainString());
    }
}
