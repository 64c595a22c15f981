/*
 * Tests the cart screen against the signed-in member's cart, where goods are grouped under their
 * stores. Ticking a store's box changes the settlement count and amount, and edit mode raises a
 * quantity and deletes a line after confirmation. Settlement starts order confirmation with the
 * chosen goods as a JSON cart and closes the cart. A guest is sent to the sign-in screen instead.
 */
package com.weldedor.app.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.LoginActivity;
import com.weldedor.app.ui.member.ShoppingCartActivity;
import com.weldedor.app.ui.store.OrderConfirmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cart, opened as the Mall toolbar's cart button opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShoppingCartTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * Only rows laid out as children of the expandable list are searched, so the tall h2000dp
     * screen lets every store and goods row be found. A name on no row fails the test.
     */
    private static View row(ShoppingCartActivity cart, String name) {
        ExpandableListView list = cart.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.name);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void storesGoodsAreTickedChangedDeletedAndSettled() {
        Buyer.signIn();
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, new Intent()).setup().get();
        Backend.await(() -> Backend.texts(cart).contains("星光舞台魔术馆"));
        String texts = Backend.texts(cart);
        assertTrue(texts, texts.contains("购物车(3)") && texts.contains("奇幻魔术道具店") && texts.contains("专业魔术扑克")
                && texts.contains("近景魔术道具礼盒") && texts.contains("读心术卡片"));

        ((CheckBox) row(cart, "奇幻魔术道具店").findViewById(R.id.checkBox)).performClick();
        // After the store's box is clicked, 2 goods and 249.0 remain to settle.
        assertEquals("结算(2)", ((TextView) cart.findViewById(R.id.settlement)).getText().toString());
        assertEquals("249.0", ((TextView) cart.findViewById(R.id.amount)).getText().toString());

        // tv_mode switches to edit mode, where plus and delete controls appear; the plus raises
        // cart row 1 to 3.
        cart.findViewById(R.id.tv_mode).performClick();
        Backend.await(() -> row(cart, "专业魔术扑克").findViewById(R.id.tv_num_plus).isShown());
        row(cart, "专业魔术扑克").findViewById(R.id.tv_num_plus).performClick();
        Backend.await(() -> Buyer.row("cart", 1).getIntValue("num") == 3);

        row(cart, "读心术卡片").findViewById(R.id.tv_del).performClick();
        // Deleting asks for confirmation, which Backend.ok answers. The line then goes from the
        // backend and afterwards from the screen.
        Backend.ok();
        Backend.await(() -> Buyer.row("cart", 3) == null);
        Backend.await(() -> !Backend.texts(cart).contains("读心术卡片"));

        cart.findViewById(R.id.settlement).performClick();
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(OrderConfirmActivity.class.getName(), next.getComponent().getClassName());
        // The cart extra lists the remaining goods with the raised quantity of 3 and none of the
        // deleted line, and the cart screen closes.
        assertEquals("[{\"id\":\"12\",\"num\":3,\"model\":\"红背\"},{\"id\":\"11\",\"num\":1,\"model\":\"标准版\"}]",
                next.getExtras().getString("cart"));
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aGuestIsSentToSignIn() {
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class, new Intent()).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }
}
