/*
 * Tests three dialogs: a payment agreement that appears when a signed-in member opens the wallet,
 * a customer-service list that opens a chat, and a phone list that opens the dialer. The agreement
 * test runs through the backend. It waits for the dialog, checks the URL its WebView was given,
 * fetches that URL to confirm the text, and then cancels. The other two tests build their dialogs
 * directly on a bare activity, fill them with a data string, click a row, and read the intent
 * recorded on the host activity's shadow.
 */
package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.ui.dialog.AgreementDialog;
import com.weldedor.app.ui.dialog.CsDialog;
import com.weldedor.app.ui.dialog.PhoneListDialog;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.wallet.WalletActivity;

import backend.State;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Agreement dialog, customer-service dialog, phone list dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void payAgreementIsReadAndCancellingClosesTheWallet() throws Exception {
        // This account is the member with id 2, as the last check of this test reads.
        Backend.signIn("13800000002", "shop888");
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        // The lambda returns the dialog only once it is an AgreementDialog that is showing, and
        // null otherwise. Backend.await keeps polling while the value is null and then hands the
        // dialog back.
        Dialog agreement = Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AgreementDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        // Robolectric's WebView does not load pages, so the URL is read from the shadow's record
        // of the last load.
        String url = shadowOf(Backend.find(agreement.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
        assertEquals(ApiHttpClient.getAbsoluteApiUrl("Agreement/index/type/pay"), url);
        // Fetching the URL from the test backend confirms that the page behind it holds the
        // agreement title.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("支付协议"));
        }

        // The back key must not dismiss the dialog; only the cancel button closes it.
        agreement.onBackPressed();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.btn_cancel).performClick();
        assertFalse(agreement.isShowing());
        // Cancelling the agreement also finishes the wallet behind it.
        assertTrue(wallet.isFinishing());
        // After a cancel, nothing is stored as agreed on member 2.
        assertNull(State.get().memberById(2).get("agreed"));
    }

    @Test
    public void customerServiceRowOpensAChat() {
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        CsDialog dialog = new CsDialog(store);
        // One JSON row gives one list entry. Its member_id and nickname reappear as the chat
        // extras below.
        dialog.setDatas("[{\"member_id\":\"2\",\"nickname\":\"店长小王\",\"avatar\":\"/Uploads/avatar/2.jpg\"}]");
        dialog.show();
        ListView list = dialog.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null view is enough because only the position is used to pick the row.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(store).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The member id travels to the chat under the key uid.
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("店长小王", chat.getStringExtra("nickname"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void phoneRowOpensTheDialer() {
        Activity product = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneListDialog dialog = new PhoneListDialog(product);
        // Numbers are separated by semicolons, so this string gives two rows.
        dialog.setDatas("010-88886666;13800000002");
        dialog.show();
        ListView list = dialog.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second number in the string.
        list.performItemClick(null, 1, 0);
        Intent dial = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel: URI opens the dialer prefilled with the number rather than
        // placing the call.
        assertEquals("tel:13800000002", dial.getDataString());
        assertFalse(dialog.isShowing());
    }
}
