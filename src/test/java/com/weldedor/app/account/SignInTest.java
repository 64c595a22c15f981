/*
 * Covers each way of signing in, with a fresh backend and main frame per test. The paths are the
 * SMS-code forms on tabs 6 and 5, the WeChat button, BindPhoneActivity opened directly with WeChat
 * profile extras, and the LoginActivity that UIHelper.goLogin starts. Codes come from
 * Account.sendCode, and Account.wrong turns a code into one that must be refused. Each outcome is
 * checked in AppContext's login user or in the backend State records.
 */
package com.weldedor.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.fragment.ChatListFragment;
import com.weldedor.app.service.WebSocketClient;
import com.weldedor.app.ui.LoginActivity;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.member.BindPhoneActivity;
import com.weldedor.app.util.UIHelper;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signing in on the Me and Messages tabs, with WeChat, by phone binding, and on the guarded-action screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        main = Account.main();
    }

    /** Opens the tab and waits for its sign-in form. */
    private void tab(int index) {
        // Tab 6 is the Me tab and tab 5 the Messages tab, going by the tests that use them.
        main.getmTabHost().setCurrentTab(index);
        // The tab counts as ready once its phone field exists in the view tree.
        Backend.await(() -> main.findViewById(R.id.et_phone));
    }

    /**
     * Assumes the phone number was already entered; every caller first runs Account.sendCode for
     * that phone.
     */
    private void login(String code) {
        Account.type(main, R.id.et_sms, code);
        main.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signInWithPhoneAndSmsCodeOnTheMeTab() {
        tab(6);
        login(Account.sendCode(main, "13800000001"));
        Backend.await(() -> Backend.texts(main).contains("魔术爱好者"));
        // Member id 1 is shown with member number 100001.
        assertTrue(Backend.texts(main).contains("会员号：100001"));
        assertEquals(1, AppContext.getInstance().getLoginUser().id);
    }

    @Test
    public void aWrongCodeIsRefusedAndANewPhoneSignsUpUnderItsReferrer() {
        tab(6);
        String code = Account.sendCode(main, "13900000009");
        // The referrer field is visible for this phone, which has no member yet.
        assertEquals(View.VISIBLE, main.findViewById(R.id.et_rec).getVisibility());
        // The wrong code must not sign anyone in, while the correct code stays valid for the retry
        // below.
        login(Account.wrong(code));
        Account.toast("验证码错误");
        assertFalse(AppContext.getInstance().isLogin());

        // The referrer is given by phone number; the new member must store that member's id, 1, as
        // rec_id.
        Account.type(main, R.id.et_rec, "13800000001");
        login(code);
        Backend.await(() -> AppContext.getInstance().isLogin());
        assertEquals(1, State.get().memberByPhone("13900000009").getIntValue("rec_id"));
    }

    @Test
    public void signingInOnTheMessagesTabShowsTheChats() {
        tab(5);
        // Set by CoreService, which the sign-in starts but Robolectric does not create.
        AppContext.getInstance().webSocketClient = WebSocketClient.getInstance(AppContext.getInstance());
        login(Account.sendCode(main, "13800000001"));
        // The messages tab fragment is looked up by the tag equal to the message string resource.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.message));
        // Signing in is complete when the tab's child fragment_box holds a ChatListFragment.
        Backend.await(() -> tab.getChildFragmentManager().findFragmentById(R.id.fragment_box) instanceof ChatListFragment);
        Account.closeMain();
    }

    @Test
    public void weChatSignInEndsInItsFailureMessage() {
        tab(6);
        main.findViewById(R.id.iv_login_wx).performClick();
        // The tap ends in the failure alert and leaves nobody signed in.
        Account.alert("登录失败!");
        assertFalse(AppContext.getInstance().isLogin());
    }

    @Test
    public void bindingAPhoneToAWeChatAccountSignsIn() {
        // WeChat profile data as BindPhoneActivity receives it in its data extra; headimgurl is
        // left empty.
        String wx = "{\"openid\":\"wx-openid-0009\",\"unionid\":\"wx-unionid-0009\",\"nickname\":\"小魔\",\"headimgurl\":\"\"}";
        Intent intent = new Intent(main, BindPhoneActivity.class)
                .putExtra("data", wx).putExtra("userdata", "{\"openid\":\"wx-openid-0009\"}").putExtra("type", "weixin");
        // The binding screen is built directly with these extras instead of being reached through
        // a WeChat sign-in.
        Activity bind = Robolectric.buildActivity(BindPhoneActivity.class, intent).setup().get();
        String code = Account.sendCode(bind, "13900000008");
        Account.type(bind, R.id.et_sms, Account.wrong(code));
        bind.findViewById(R.id.btn_ok).performClick();
        Account.toast("验证码错误");

        Account.type(bind, R.id.et_sms, code);
        bind.findViewById(R.id.btn_ok).performClick();
        Backend.await(bind::isFinishing);
        // The new member created for this phone must carry the WeChat openid.
        assertEquals("wx-openid-0009", State.get().memberByPhone("13900000008").getString("wx_openid"));
        // The signed-in user takes its nickname from the WeChat profile.
        assertEquals("小魔", AppContext.getInstance().getLoginUser().nickname);
    }

    @Test
    public void theSignInScreenForGuardedActionsSignsInAndCloses() {
        UIHelper.goLogin(main);
        // Backend.next is given LoginActivity as the class main must start.
        LoginActivity login = Backend.open(Backend.next(main, LoginActivity.class));
        Account.type(login, R.id.et_sms, Account.sendCode(login, "13800000002"));
        login.findViewById(R.id.btn_login).performClick();
        Backend.await(login::isFinishing);
        // The signed-in user is the member whose phone was entered.
        assertEquals("13800000002", AppContext.getInstance().getLoginUser().phone);
    }
}
