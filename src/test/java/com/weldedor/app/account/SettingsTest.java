/*
 * Exercises the settings screen under Robolectric. Each test starts from a fresh backend and a
 * signed-in member, then reaches SettingActivity through the member centre's toolbar action. Two
 * helpers do the shared work: one taps a row and opens the screen it starts, the other reads the
 * SettingMenuItem at a list position. With them, the tests check both what a switch shows and
 * where its value ends up: the device config for message alerts, and the backend member record for
 * privacy and password. The remaining tests cover the update download handed to the installer,
 * cache clearing and logging out.
 */
package com.weldedor.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.weldedor.app.AppConfig;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.model.SettingMenuItem;
import com.weldedor.app.ui.AboutActivity;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.MessageSettingActivity;
import com.weldedor.app.ui.PrivacySettingActivity;
import com.weldedor.app.ui.SettingActivity;
import com.weldedor.app.ui.member.ChangePwdActivity;

import backend.State;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen reached from the member centre, and each of its rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private SettingActivity settings;

    /**
     * The backend must be started before the main frame is built. Signing in before the member
     * centre is opened lets the centre be found by the member's nickname. The settings screen is
     * whatever activity main starts when the toolbar's settings action fires.
     */
    @Before
    public void setUp() {
        Backend.start();
        main = Account.main();
        Backend.signIn("13800000001", "abc123");
        Toolbar toolbar = Account.memberCentre(main, "魔术爱好者").findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        settings = Backend.open(Backend.next(main, SettingActivity.class));
    }

    /**
     * Taps the row with this label in the settings list. It then opens the activity that settings
     * starts, which Backend.next is given the expected class for.
     */
    private <T extends Activity> T open(String row, Class<T> screen) {
        Account.tapRow((ListView) settings.findViewById(R.id.listview), row);
        return Backend.open(Backend.next(settings, screen));
    }

    /**
     * Reads the adapter's model object instead of the row view, so tests see its name, on and info
     * fields directly. The cast assumes the list's adapter holds SettingMenuItem objects.
     */
    private static SettingMenuItem item(Activity a, int position) {
        return (SettingMenuItem) ((ListView) a.findViewById(R.id.listview)).getAdapter().getItem(position);
    }

    @Test
    public void settingsListTheirRows() {
        // The expected labels in list order. Positions matter elsewhere too: the cache test reads
        // the row at position 3, the fourth label here.
        String[] rows = {"修改登录密码", "消息提醒", "隐私设置", "清理缓存", "检查更新", "关于示例应用", "退出登陆"};
        // Checking the count first means the loop below covers every row and that no extra row
        // goes unnoticed.
        assertEquals(rows.length, ((ListView) settings.findViewById(R.id.listview)).getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], item(settings, i).name);
        }
    }

    @Test
    public void messageAlertSwitchesAreKeptOnTheDevice() {
        MessageSettingActivity alerts = open("消息提醒", MessageSettingActivity.class);
        // The first alert switch's current state is recorded, so the test holds whichever default
        // the device config starts with.
        boolean before = item(alerts, 0).on;
        Account.tapRow((ListView) alerts.findViewById(R.id.listview), "声音");
        // The config keeps the switch as the strings "on" or "off". For example, if it started on,
        // one tap must leave "off" under new_msg_voice.
        assertEquals(before ? "off" : "on", AppConfig.getAppConfig(alerts).get("new_msg_voice"));
        // A second, freshly built activity reads the switch back, which shows the value came from
        // stored config and not just from the first screen's adapter.
        assertEquals(!before, item(Robolectric.buildActivity(MessageSettingActivity.class).setup().get(), 0).on);
    }

    @Test
    public void privacySwitchesAreSavedToTheServer() {
        PrivacySettingActivity privacy = open("隐私设置", PrivacySettingActivity.class);
        // The privacy switches arrive asynchronously; the first one turning on marks the load as
        // done, so the second is only read after that.
        Backend.await(() -> item(privacy, 0).on);
        assertFalse(item(privacy, 1).on);
        Account.tapRow((ListView) privacy.findViewById(R.id.listview), "接收非好友发送的消息");
        // The save is asynchronous, so the backend record is polled until the member's settings
        // object holds stranger_msg as the integer 1.
        Backend.await(() -> State.get().memberByPhone("13800000001").getJSONObject("settings").getIntValue("stranger_msg") == 1);
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() {
        AboutActivity about = open("关于示例应用", AboutActivity.class);
        assertTrue(Backend.texts(about).contains("V 1.0"));
        Account.tapRow((ListView) about.findViewById(R.id.opt_list), "用户协议");
        assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra("url").endsWith("Agreement/index"));
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOne() {
        ChangePwdActivity change = open("修改登录密码", ChangePwdActivity.class);
        // This old password differs from abc123, the one used at sign-in, so the save must be
        // refused with the wrong-password toast.
        Account.type(change, R.id.old_pwd, "abc124");
        Account.type(change, R.id.new_pwd, "trick777");
        Account.type(change, R.id.re_new_pwd, "trick777");
        change.findViewById(R.id.btn_save).performClick();
        Account.toast("原密码错误");
        // Only the old password is retyped; both new-password fields keep trick777 from the
        // refused attempt.
        Account.type(change, R.id.old_pwd, "abc123");
        change.findViewById(R.id.btn_save).performClick();
        Backend.await(change::isFinishing);
        // The member record's password field must hold the new value exactly as typed.
        assertEquals("trick777", State.get().memberByPhone("13800000001").getString("password"));
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        Account.tapRow((ListView) settings.findViewById(R.id.listview), "检查更新");
        // The property is set only after the tap and cleared in the finally block. That way it is
        // in force just while the confirmation and download run, and later tests in the same JVM
        // do not inherit it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            Account.confirm("发现新版本 1.1.0");
            Intent install = Backend.next(settings);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent's data path points at the downloaded file, whose bytes must be
            // the text the backend served.
            assertEquals("installer 1.1.0", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    @Test
    public void clearingTheCacheDeletesTheCachedFiles() throws Exception {
        // Writes a 4096-byte file so the cache has something to delete.
        File cached = new File(settings.getCacheDir(), "page.tmp");
        Files.write(cached.toPath(), new byte[4096]);
        Account.tapRow((ListView) settings.findViewById(R.id.listview), "清理缓存");
        Account.confirm("确定要清除缓存文件?");
        // Both conditions are needed: the file is gone, and row 3 no longer shows its placeholder
        // text while the cache size is being worked out again.
        Backend.await(() -> !cached.exists() && !item(settings, 3).info.equals("计算中..."));
    }

    @Test
    public void loggingOutSignsTheMemberOutAndClosesSettings() {
        Account.tapRow((ListView) settings.findViewById(R.id.listview), "退出登陆");
        Account.confirm("确定要退出登录吗?");
        Backend.await(settings::isFinishing);
        // Logging out must both clear the login flag and remove the cached member entry.
        assertFalse(AppContext.getInstance().isLogin());
        assertNull(AppContext.getInstance().fCache.getAsString("member"));
    }
}
