/*
 * Registration tests. One follows a referral QR link into RegisterActivity, reads the SMS code the
 * server stored in State, registers, and checks the new member's row and sign-in. The other checks
 * that a taken phone, a wrong code and an unchecked agreement are refused.
 */
package com.weldedor.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.RegisterActivity;
import com.weldedor.app.util.QrcodeHandler;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registering from a scanned referral code; the new member is signed in on the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        main = Account.main();
    }

    /**
     * Fills the code and the password and taps OK; the phone is typed earlier by sendCode.
     */
    private void register(RegisterActivity reg, String code) {
        Account.type(reg, R.id.et_sms, code);
        Account.type(reg, R.id.et_passwd, "magic123");
        reg.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void registerFromAScannedReferralCode() {
        // Parsing the referral link is expected to open RegisterActivity with the referrer's phone
        // in et_rec.
        new QrcodeHandler(main).parse("http://www.qrapp.example/home/app/rec/13800000001");
        RegisterActivity reg = Backend.open(Backend.next(main, RegisterActivity.class));
        assertEquals("13800000001", ((EditText) reg.findViewById(R.id.et_rec)).getText().toString());
        String code = Account.sendCode(reg, "13900000001");
        ((CheckBox) reg.findViewById(R.id.cb_agreement)).setChecked(true);
        register(reg, code);
        Backend.await(reg::isFinishing);
        JSONObject m = State.get().memberByPhone("13900000001");
        assertEquals("magic123", m.getString("password"));
        // rec_id must be the id of the referring seeded member.
        assertEquals(1, m.getIntValue("rec_id"));
        Account.memberCentre(main, "用户0001");
    }

    @Test
    public void aTakenPhoneAWrongCodeAndAMissingAgreementAreRefused() {
        // Built on its own, without the main frame or a referral.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Account.type(reg, R.id.et_phone, "13800000001");
        reg.findViewById(R.id.btn_send_sms).performClick();
        // A registered phone gets this toast instead of a code.
        Account.toast("该手机号码已注册");

        String code = Account.sendCode(reg, "13900000002");
        // OK stays disabled until the agreement box is checked.
        assertFalse(reg.findViewById(R.id.btn_ok).isEnabled());
        ((CheckBox) reg.findViewById(R.id.cb_agreement)).setChecked(true);
        // wrong returns 111111 for 000000 and 000000 for anything else, so it never equals the
        // real code.
        register(reg, Account.wrong(code));
        Account.toast("验证码错误");
        // A refused code leaves no member row and nobody signed in.
        assertNull(State.get().memberByPhone("13900000002"));
        assertFalse(AppContext.getInstance().isLogin());
    }
}
