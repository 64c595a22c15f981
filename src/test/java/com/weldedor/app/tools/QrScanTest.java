/*
 * Tests what the add-friends screen does with a scanned QR code. The first test runs the real
 * scanner: it draws a QR code into a synthetic NV21 camera frame with ZXing, delivers it through
 * the Robolectric camera shadow, and returns the scanner's result to the add-friends screen. The
 * second test skips the camera and hands texts straight to the add-friends screen as scan results,
 * then checks which screen each one opens, if any. Each test signs in and builds a fresh
 * add-friends screen in setUp.
 */
package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.RegisterActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.message.AddFriendActivity;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a QR code from the add-friends screen and acting on it. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * Rebuilt in setUp for each test, after signing in.
     */
    private AddFriendActivity addFriend;

    @Before
    public void setUp() {
        Backend.start();
        Backend.signIn("13800000001", "abc123");
        addFriend = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
    }

    /** A camera preview frame (NV21) of the given size showing the QR code of the text, or nothing. */
    static byte[] frame(String text, int w, int h) throws Exception {
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes. For 640x480 that
        // is 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        // A chroma value of 128 is neutral and a luma value of 255 is white, so a frame with a
        // null text is blank white.
        Arrays.fill(yuv, (byte) 128);
        Arrays.fill(yuv, 0, w * h, (byte) 255);
        if (text != null) {
            // The code is square and 40 pixels smaller than the shorter side. It starts 20 rows
            // down and is centred across: for 640x480, side is 440 and the column offset is 100.
            int side = Math.min(w, h) - 40;
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Dark modules set the luma byte to 0, giving black on white.
                    if (m.get(x, y)) yuv[(y + 20) * w + x + (w - side) / 2] = 0;
                }
            }
        }
        return yuv;
    }

    private Intent toScanner() {
        ((ListView) addFriend.findViewById(R.id.opt_list)).performItemClick(null, 0, 0);
        // Robolectric records a start-for-result in both the plain started queue and the
        // for-result queue. Dropping the plain record here lets getNextStartedActivity return only
        // what the result handling opens later.
        shadowOf(addFriend).getNextStartedActivity();
        return shadowOf(addFriend).getNextStartedActivityForResult().intent;
    }

    /** The scanner returns the text to the add-friends screen; what it opened, or null. */
    private Intent scanned(String text) {
        // SCAN_RESULT carries the decoded text, in the same form as the scanner's own result
        // intent.
        shadowOf(addFriend).receiveResult(toScanner(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return shadowOf(addFriend).getNextStartedActivity();
    }

    @Test
    public void scannedReferralCodeOpensRegistration() throws Exception {
        Intent toScanner = toScanner();
        assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());

        // The camera permission must be granted before CaptureActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, toScanner).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView surface = (SurfaceView) root.getChildAt(0);
        // Robolectric does not create surfaces by itself, so each registered callback is told the
        // surface exists.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        // The private camera field is read by reflection so that preview frames can be injected
        // through its shadow.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame with no code must leave the scanner open.
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        // Decoding runs off the main thread, so the test sleeps and then idles the main looper to
        // process anything the decoder posted back.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(capture.isFinishing());
        String referral = "http://www.qrapp.example/home/app/rec/13800000002";
        // A referral link ends in a phone number, which reappears below as the rec extra.
        shadowOf(camera).invokePreviewCallback(frame(referral, size.width, size.height));
        Backend.await(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // The capture activity's own result intent goes back to the add-friends screen unchanged.
        shadowOf(addFriend).receiveResult(toScanner, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        Intent next = shadowOf(addFriend).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000002", next.getStringExtra("rec"));
    }

    @Test
    public void storeCodesOpenTheStoreOtherLinksTheBrowser() {
        // A code with this prefix and a JSON object carrying an id opens the store page with that
        // id.
        Intent store = scanned("soulin_store:{\"id\":\"1\"}");
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("1", store.getStringExtra("id"));
        // Any other URL opens in the in-app browser.
        Intent web = scanned("https://www.shop.example/goods/3");
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.shop.example/goods/3", web.getStringExtra("url"));
        // The prefix followed by invalid JSON opens nothing and shows a toast instead.
        assertNull(scanned("soulin_store:oops"));
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
        // Plain text that is neither a store code nor a URL opens nothing.
        assertNull(scanned("just some text"));
    }
}
