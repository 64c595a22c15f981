/*
 * Checks the password dialog against the signed-in member. A wrong password shows a toast and
 * leaves the callback unrun. The right one runs the callback and closes the dialog.
 */
package com.weldedor.app.account;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.dialog.PasswordVerifyDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login password dialog (nothing in the app opens it yet) passes only the member's password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordVerifyDialogTest {

    @Test
    public void onlyTheLoginPasswordLetsTheActionContinue() {
        Backend.start();
        MainActivity main = Account.main();
        Backend.signIn("13800000001", "abc123");
        AtomicBoolean verified = new AtomicBoolean();
        // The dialog is built directly on the main frame, and the callback only flags that it ran.
        PasswordVerifyDialog dialog = new PasswordVerifyDialog(main);
        dialog.setCallback(() -> verified.set(true));
        dialog.show();
        EditText pwd = dialog.findViewById(R.id.pwd);

        // This differs from the seeded password abc123 in its last character.
        pwd.setText("abc124");
        dialog.findViewById(R.id.btn_ok).performClick();
        Account.toast("验证失败!");
        assertFalse(verified.get());

        pwd.setText("abc123");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The callback can run only after the server answers, so the test waits instead of
        // asserting at once.
        Backend.await(verified::get);
        assertFalse(dialog.isShowing());
    }
}
