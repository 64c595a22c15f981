/*
 * Tests of the Me tab for a signed-in member. Each test resets the server state, builds the main
 * frame through the splash and signs in through the app's HTTP client. It then waits until the
 * member centre shows the expected nickname. Rows are tapped by their item's name field. The
 * activities they start are read from the activity shadow or built with Backend.open. Server-side
 * effects are checked directly on State.
 */
package com.weldedor.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.common.FormActivity;
import com.weldedor.app.ui.member.MemberInfoActivity;
import com.weldedor.app.ui.member.RealNameAuthActivity;

import backend.State;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member centre on the Me tab, the member's info and the real-name verification. */
@RunWith(RobolectricTestRunner.class)
public class MemberCentreTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        main = Account.main();
    }

    /**
     * memberCentre waits until the nickname view equals the given nickname, so the sign-in has to
     * come first.
     */
    private View centre(String phone, String password, String nickname) {
        Backend.signIn(phone, password);
        return Account.memberCentre(main, nickname);
    }

    @Test
    public void theMeTabShowsTheMemberCentre() {
        View centre = centre("13800000001", "abc123", "魔术爱好者");
        String texts = Backend.texts(main);
        // The screen texts are the failure message, so a failing run prints what was shown.
        assertTrue(texts, texts.contains("会员号：100001") && texts.contains("我的钱包") && texts.contains("128.50"));
        Account.tapRow((ListView) centre.findViewById(R.id.listview), "帮助与反馈");
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").endsWith("Help/index"));
    }

    @Test
    public void aManagerAlsoGetsTheVideoReviewRow() {
        // The flag goes on the seeded row before the sign-in inside centre, so the member data
        // loaded afterwards carries it.
        State.get().memberByPhone("13800000001").put("manager", 1);
        Account.tapRow((ListView) centre("13800000001", "abc123", "魔术爱好者").findViewById(R.id.listview), "视频审核");
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("VideoManage/index"));
    }

    @Test
    public void theHeaderOpensTheMembersInfo() {
        centre("13800000001", "abc123", "魔术爱好者").findViewById(R.id.member_info_box).performClick();
        // next checks that the started intent names MemberInfoActivity; open then builds that
        // screen so its data load can be awaited.
        Activity info = Backend.open(Backend.next(main, MemberInfoActivity.class));
        Backend.await(() -> Backend.texts(info).contains("13800000001"));
    }

    @Test
    public void realNameIsFilledRowByRowWhileUnverified() {
        Account.tapRow((ListView) centre("13800000001", "abc123", "魔术爱好者").findViewById(R.id.listview), "实名认证");
        RealNameAuthActivity auth = Backend.open(Backend.next(main, RealNameAuthActivity.class));
        // An unverified record shows this tip, and its rows open an editor.
        Backend.await(() -> Backend.texts(auth).contains("请填写实名信息并上传身份证照片"));
        Account.tapRow((ListView) auth.findViewById(R.id.listview), "real_name");
        FormActivity form = Backend.open(Backend.next(auth, FormActivity.class));
        Account.type(form, R.id.et_text, "李魔术");
        form.findViewById(R.id.tv_save).performClick();
        // The form finishes once its save is done; the stored real_name is then read from State.
        Backend.await(form::isFinishing);
        assertEquals("李魔术", State.get().memberByPhone("13800000001").getJSONObject("auth").getString("real_name"));
        // Robolectric does not hand results back between screens by itself. receiveResult passes
        // the form's result intent to the verification screen, which must then show the new name.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(form).getResultIntent());
        Backend.await(() -> Backend.texts(auth).contains("李魔术"));
    }

    @Test
    public void afterTheIdCardIsSentTheRecordIsUnderReviewAndReadOnly() {
        Backend.signIn("13800000001", "abc123");
        // The id card editor (SinglePhotoSetActivity) posts the uploaded path to the form action.
        RequestParams params = new RequestParams();
        // The path is posted straight to Member/auth under the signed-in session, as the photo
        // editor would do.
        params.put("id_card", "/Uploads/private/idcard1.jpg");
        AtomicBoolean saved = new AtomicBoolean();
        ApiHttpClient.post("Member/auth", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Success means the body contains "status":1. onFailure leaves saved false, so the
                // await below fails after 10 s.
                saved.set(new String(bytes).contains("\"status\":1"));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
        Backend.await(saved::get);
        Account.tapRow((ListView) Account.memberCentre(main, "魔术爱好者").findViewById(R.id.listview), "实名认证");
        RealNameAuthActivity auth = Backend.open(Backend.next(main, RealNameAuthActivity.class));
        Backend.await(() -> Backend.texts(auth).contains("审核中"));
        // Under review the tip is hidden, and tapping a row starts no editor.
        assertTrue(auth.findViewById(R.id.tv_tip).getVisibility() != View.VISIBLE);
        Account.tapRow((ListView) auth.findViewById(R.id.listview), "real_name");
        assertNull(shadowOf(auth).getNextStartedActivity());
    }
}
