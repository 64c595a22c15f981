/*
 * Runs a scan screen built in code: a SurfaceView with a hint line. The camera opens once there is
 * a surface, the permission is granted and no result has been taken yet, and it is closed on
 * pause. Frames arrive one at a time through one-shot callbacks. Each frame is decoded on a
 * HandlerThread, and the outcome returns to the main thread, which either ends the screen with the
 * text or asks for the next frame.
 */
package com.weldedor.app.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Code scanner. Shows the camera preview and decodes preview frames one at a time on a background
 * thread. The first hit returns RESULT_OK with the text in the "SCAN_RESULT" extra. The optional
 * "CHARACTER_SET" extra names the charset of the encoded bytes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null whenever the camera is closed. openCamera checks it to avoid opening twice, and the
     * decode reply checks it before asking for another frame.
     */
    private Camera camera;
    private SurfaceHolder holder;
    private boolean hasSurface;
    private String characterSet;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Handler mainHandler;
    /**
     * Set once a code is decoded; after that no camera is opened and no second result is set.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        characterSet = getIntent().getStringExtra("CHARACTER_SET");
        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView);
        TextView hint = new TextView(this);
        hint.setText("将二维码放入框内，即可自动扫描");
        hint.setTextColor(Color.WHITE);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        holder = surfaceView.getHolder();
        holder.addCallback(this);

        mainHandler = new Handler();
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        // Only asks for the permission. A grant opens the camera in onRequestPermissionsResult,
        // and openCamera refuses to run until then.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied and closes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // Closing here frees the camera while the screen is hidden; onResume reopens it if the
        // surface still exists.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Quitting drops pending decode tasks; a frame that is already decoding still finishes and
        // posts its reply.
        decodeThread.quit();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Needs the surface and the camera permission; whichever comes last opens the camera.
     */
    private void openCamera() {
        // Reached from onResume, surfaceCreated and the permission result, so it ignores calls
        // when the camera is already open, there is no surface, or a result was taken.
        if (camera != null || !hasSurface || done) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            // Rotates the on-screen preview for portrait; the frame bytes passed to onPreviewFrame
            // are not rotated.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the device lists it; otherwise the default focus
            // mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            // Any failure while opening or configuring releases whatever was opened and closes the
            // screen.
            closeCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Hands the frame to the decode thread. The next frame is asked for only after this one
     * failed, so at most one frame is being decoded.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Read on the callback's thread before posting, so the decode task needs no access to the
        // camera.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height, characterSet);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the main thread, a hit ends the screen. A miss asks for one more
                        // frame unless the camera was closed in the meantime, in which case the
                        // next openCamera starts the chain again.
                        if (text != null) {
                            onDecoded(text);
                        } else if (camera != null) {
                            camera.setOneShotPreviewCallback(CaptureActivity.this);
                        }
                    }
                });
            }
        });
    }

    private void onDecoded(String text) {
        if (done) {
            return;
        }
        done = true;
        closeCamera();
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Decodes one preview frame (NV21 or any planar YUV: the first width*height bytes are the
     * luminance). Returns the text, or null when no code is found.
     */
    static String decode(byte[] yuv, int width, int height, String characterSet) {
        // The charset hint is added only when the caller passed CHARACTER_SET; otherwise the
        // reader works without it.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // The window is the whole frame from (0, 0) and false means no horizontal flip. For a
        // 1280x720 preview only the first 921600 bytes, the luminance plane, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0,
                width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
