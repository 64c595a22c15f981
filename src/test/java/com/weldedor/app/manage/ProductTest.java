/*
 * Covers the merchant's product screens: the product list and its keyword search, the edit form
 * for product 11 with its switch rows, and the model, tier and wholesale price editors opened from
 * the form's menu. The edit() helper opens product 11 and waits for its name, so every form test
 * starts from a loaded form. Editors are opened from the intent the form starts, so their extras
 * match what the app sends. Checks read product 11 and the price tables from the backend state.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.store_manage.ContractActivity;
import com.weldedor.app.ui.store_manage.MProductActivity;
import com.weldedor.app.ui.store_manage.PriceEditActivity;
import com.weldedor.app.ui.store_manage.ProductEditActivity;
import com.weldedor.app.ui.store_manage.WPriceEditActivity;
import com.weldedor.app.util.DialogHelp;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The merchant's products, a product's form and switches, its model, wholesale and tier prices. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
    }

    /**
     * Called anew inside each await so the condition sees the latest stored row.
     */
    private static com.alibaba.fastjson.JSONObject product() {
        return State.get().row("products", 11);
    }

    private static ProductEditActivity edit() {
        ProductEditActivity edit = Merchant.open(ProductEditActivity.class, new Intent().putExtra("id", "11"));
        Merchant.listShows(edit.findViewById(R.id.listview), "近景魔术道具礼盒");
        return edit;
    }

    @Test
    public void listsOwnProductsFilteredByKeywordAndOpensOne() throws Exception {
        MProductActivity products = Merchant.open(MProductActivity.class, new Intent());
        // The product list lives in the screen's first fragment, not in the activity layout.
        ListView list = products.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listview);
        Merchant.listShows(list, "近景魔术道具礼盒");
        // 专业魔术扑克 is listed and 舞台烟雾机 is not. The keyword 扑克 then leaves only 专业魔术扑克, whose tap
        // opens product 12.
        assertTrue(Merchant.hasRow(list, "专业魔术扑克"));
        assertEquals(false, Merchant.hasRow(list, "舞台烟雾机"));
        ((EditText) products.findViewById(R.id.et_keyword)).setText("扑克");
        products.findViewById(R.id.btn_ok).performClick();
        Backend.await(() -> !Merchant.hasRow(list, "近景魔术道具礼盒"));
        Merchant.tapRow(list, "专业魔术扑克");
        Intent open = Backend.next(products);
        assertEquals(ProductEditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("12", open.getStringExtra("id"));
    }

    @Test
    public void formIsFilledAndSwitchesAreSaved() throws Exception {
        ProductEditActivity edit = edit();
        Merchant.listShows(edit.findViewById(R.id.listview), "199.00");
        ListView switches = edit.findViewById(R.id.setting_list);
        Merchant.tapRow(switches, "推荐");
        // The 推荐 switch is saved as weight 100 and the 下架 switch as status 0.
        Backend.await(() -> product().getIntValue("weight") == 100);
        Merchant.tapRow(switches, "下架");
        Backend.await(() -> product().getIntValue("status") == 0);
    }

    @Test
    public void modelPriceIsEditedAndATierAdded() throws Exception {
        ProductEditActivity edit = edit();
        Merchant.tapRow(edit.findViewById(R.id.menu_list), "型号价格");
        Intent open = Backend.next(edit);
        assertEquals("11", open.getStringExtra("product_id"));
        PriceEditActivity prices = Backend.open(open);
        ListView list = prices.findViewById(R.id.price_list);
        Merchant.tapRow(list, "豪华版");
        // Typing through Backend.type applies the dialog field's input limits. The list then shows
        // the saved price as 259.0.
        Backend.type(DialogHelp.etField, "259");
        Backend.ok();
        Merchant.listShows(list, "259.0");
        // The number-only field was for the price alone: a later text dialog takes letters again.
        ContractActivity contract = Merchant.open(ContractActivity.class, new Intent());
        Merchant.tapRow(contract.findViewById(R.id.listview), "公司名称");
        Backend.type(DialogHelp.etField, "奇幻魔术有限公司");
        assertEquals("奇幻魔术有限公司", DialogHelp.etField.getText().toString());
        // The model price is stored as 259.0 under the model name in model_prices. The null check
        // keeps the await from failing before that map exists.
        Backend.await(() -> "259.0".equals(product().getJSONObject("model_prices") == null ? null
                : product().getJSONObject("model_prices").getString("豪华版")));

        ((Toolbar) prices.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        // The tier dialog is the latest dialog, shown by the price screen's add action, which is
        // still usable after the contract screen was opened.
        Dialog tier = ShadowDialog.getLatestDialog();
        ((EditText) tier.findViewById(R.id.et_min)).setText("50");
        ((EditText) tier.findViewById(R.id.et_max)).setText("10");
        ((EditText) tier.findViewById(R.id.et_price)).setText("180");
        tier.findViewById(R.id.btn_ok).performClick();
        // A minimum of 50 above a maximum of 10 fails with 添加失败 while the dialog stays open, so
        // the same fields are corrected and submitted again.
        Backend.await(() -> "添加失败".equals(Merchant.toast()));
        ((EditText) tier.findViewById(R.id.et_min)).setText("10");
        ((EditText) tier.findViewById(R.id.et_max)).setText("50");
        ViewGroup models = tier.findViewById(R.id.model_box);
        assertEquals(2, models.getChildCount());   // 标准版, 豪华版: the models the list shows
        // Child 1 is 豪华版, the model the saved tier row is then expected to name.
        models.getChildAt(1).performClick();
        tier.findViewById(R.id.btn_ok).performClick();
        Backend.await(() -> !tier.isShowing());
        com.alibaba.fastjson.JSONObject row = State.get().rows("price_tiers").get(0);
        assertEquals("180", row.getString("price"));
        assertEquals(10, row.getIntValue("min"));
        assertEquals("豪华版", row.getString("model"));
    }

    @Test
    public void wholesalePriceIsSaved() throws Exception {
        ProductEditActivity edit = edit();
        Merchant.tapRow(edit.findViewById(R.id.menu_list), "批发价格");
        WPriceEditActivity wprice = Backend.open(Backend.next(edit));
        EditText price = wprice.findViewById(R.id.et_wprice);
        // The field starts with the stored 168.00. A price of 0 is refused with a toast, and 160
        // is then saved to wholesale price row 1.
        Backend.await(() -> "168.00".equals(price.getText().toString()));
        price.setText("0");
        wprice.findViewById(R.id.btn_save).performClick();
        Backend.await(() -> "价格必须大于0".equals(Merchant.toast()));
        price.setText("160");
        wprice.findViewById(R.id.btn_save).performClick();
        Backend.await(wprice::isFinishing);
        assertEquals("160", State.get().row("wholesale_prices", 1).getString("price"));
    }
}
