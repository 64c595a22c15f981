package com.weldedor.app.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alipay.sdk.app.H5AuthActivity;
import com.alipay.sdk.app.p;
import com.weldedor.app.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Alipay SDK's authorisation page, opened with the url extra the SDK's AuthTask passes. */
@RunWith(RobolectricTestRunner.class)
public class H5AuthTest {

    @Test
    public void thePageOpensTheUrlAndQuitsCancelled() {
        String url = "https://mclient.alipay.com/h5/auth.htm?app_id=1";
        H5AuthActivity auth = Robolectric.buildActivity(H5AuthActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = Backend.find(auth.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(auth.isFinishing());

        // The web view client is called directly, as a page navigation would call it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sdklite://h5quit");
        assertTrue(auth.isFinishing());
        assertEquals(p.a(), p.a);

        // A local file address is not loaded: the screen finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(H5AuthActivity.class, new Intent().putExtra("url", "file:///x")).setup().get().isFinishing());
    }
}
