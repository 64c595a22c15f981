/*
 * Checks the store management hub against the test backend after the merchant signs in. The hub
 * must show the store's name, and each menu row, the store info box and the overflow popup item
 * must start the expected screen. A second test opens the payment code screen for store id 1 and
 * waits for its QR image.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.store_manage.ContractActivity;
import com.weldedor.app.ui.store_manage.MOrderActivity;
import com.weldedor.app.ui.store_manage.MProductActivity;
import com.weldedor.app.ui.store_manage.MStoreArticleActivity;
import com.weldedor.app.ui.store_manage.POSQrcodeActivity;
import com.weldedor.app.ui.store_manage.StoreInfoActivity;
import com.weldedor.app.ui.store_manage.StoreManageActivity;
import com.weldedor.app.ui.store_manage.StoreMoneyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store management hub, opened as the member centre's store-management item would open it. */
@RunWith(RobolectricTestRunner.class)
public class StoreManageTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
    }

    @Test
    public void showsTheStoreAndOpensItsParts() throws Exception {
        StoreManageActivity hub = Merchant.open(StoreManageActivity.class, new Intent());
        Merchant.listShows((ListView) hub.findViewById(R.id.listview), "商品");
        Backend.await(() -> Backend.texts(hub).contains("奇幻魔术道具店"));
        ListView list = hub.findViewById(R.id.listview);
        // Pairs each row label with the activity it must start. Each tap is checked against the
        // next started intent, so a wrong target fails at its own row.
        String[][] rows = {{"商品", MProductActivity.class.getName()}, {"订单", MOrderActivity.class.getName()},
                {"收入管理", StoreMoneyActivity.class.getName()}, {"店铺动态", MStoreArticleActivity.class.getName()}};
        for (String[] row : rows) {
            Merchant.tapRow(list, row[0]);
            assertEquals(row[1], Backend.next(hub).getComponent().getClassName());
        }
        hub.findViewById(R.id.store_info_box).performClick();
        assertEquals(StoreInfoActivity.class.getName(), Backend.next(hub).getComponent().getClassName());

        ((Toolbar) hub.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_more, 0);
        // The overflow action shows a popup window, found as the latest one the application shadow
        // recorded.
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Merchant.tapRow((ListView) more.getContentView().findViewById(R.id.menu_list), "在线交易申请");
        assertEquals(ContractActivity.class.getName(), Backend.next(hub).getComponent().getClassName());
    }

    /** The payment code screen loads the store's QR code image. */
    @Test
    public void posScreenShowsTheStoresPaymentCode() {
        POSQrcodeActivity pos = Merchant.open(POSQrcodeActivity.class, new Intent().putExtra("id", "1"));
        ImageView code = pos.findViewById(R.id.iv_qrcode);
        // The test passes once the QR image view holds any drawable.
        Backend.await(() -> code.getDrawable() != null);
    }
}
