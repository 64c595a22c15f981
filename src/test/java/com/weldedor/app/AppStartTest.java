/*
 * Robolectric tests of the splash screen run against the backend replacement. setUp puts the
 * server state back to its seed. A test may first write a remembered member into the app's file
 * cache, then runs the splash through Backend.launch. It then checks the sign-in state, the cached
 * entries and whether the chat service was started.
 */
package com.weldedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.weldedor.app.service.CoreService;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.util.Crypt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash, the remembered sign-in, the cache warm-up and the chat service start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The shared singleton; remember writes into its fCache before launch, so the splash reads
     * those entries when it runs.
     */
    private final AppContext app = AppContext.getInstance();

    @Before
    public void setUp() {
        // Resetting State to the seed keeps members changed by one test from reaching the next.
        Backend.start();
    }

    private Intent launch() {
        Intent next = Backend.launch();
        // Every test, the unreachable-server one included, fails here unless the splash opened
        // MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void remember(String phone, String password, String token) throws Exception {
        app.fCache.put("member", new JSONObject().put("id", "1").put("phone", phone).put("token", token));
        app.fCache.put("phone", phone);
        // The password goes in encoded by Crypt.encode with the app id, alongside the member
        // object and the phone.
        app.fCache.put("password", Crypt.encode(password, app.getAppId()));
    }

    @Test
    public void firstStartLoadsCachesAndOpensMainFrame() {
        launch();
        assertFalse(app.isLogin());
        // On a first start no member is remembered. A cache_version entry and a non-empty video
        // category array show that the warm-up stored its data.
        assertNotNull(app.fCache.getAsString("cache_version"));
        assertTrue(app.fCache.getAsJSONArray("cache_video_category").length() > 0);
    }

    @Test
    public void rememberedUserIsSignedInAgainAndChatServiceStarts() throws Exception {
        // The token is empty, so the test expects sign-in to succeed from the remembered phone and
        // password.
        remember("13800000001", "abc123", "");
        launch();
        assertTrue(app.isLogin());
        assertEquals("13800000001", app.getLoginUser().phone);
        // The first service started on the application must be CoreService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CoreService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void wrongRememberedPasswordSignsOut() throws Exception {
        // With a wrong password and a bad token, the member entry is expected to be gone and no
        // service started.
        remember("13800000001", "wrong", "bad-token");
        launch();
        assertFalse(app.isLogin());
        assertEquals(null, app.fCache.getAsString("member"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void unreachableServerStillLeavesTheSplash() {
        // With the server stopped every request fails, yet launch must still reach MainActivity.
        // The finally block restarts the server so later tests find it running.
        BackendServer.stop();
        try {
            launch();
        } finally {
            Backend.start();
        }
    }
}
