/*
 * Shows a placeholder screen with one button that opens the image selector, which can also take a
 * photo, in single mode. A picked image replaces the placeholder view. The back key then brings
 * the placeholder back instead of leaving the screen. Leaving by swiping is enabled from the left
 * edge, and camera permission is requested on start when it has not been granted.
 */
package com.weldedor.app.ui.temp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;

import java.util.ArrayList;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.nereo.multi_image_selector.MultiImageSelector;

public class Magic1Activity extends SwipeBackActivity {
    @ViewInject(R.id.btn_pz)
    private Button btnPz;
    @ViewInject(R.id.view_pz)
    private View viewPz;
    @ViewInject(R.id.image_view)
    private ImageView imageView;
    BitmapUtils bitmapUtils;

    /**
     * Request code that pairs the selector launch with its result in onActivityResult.
     */
    private final int REQUEST_CODE_TAKE_PICTURE = 1;
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic1);
        bitmapUtils = new BitmapUtils(this);
        initView();
    }

    public void initView() {
        ViewUtils.inject(this);
        mSwipeBackLayout = getSwipeBackLayout();
        // Only a swipe that starts at the left edge closes the screen, and the touch zone is
        // widened to 300.
        mSwipeBackLayout.setEdgeTrackingEnabled(
                SwipeBackLayout.EDGE_LEFT);
        mSwipeBackLayout.setEdgeSize(300);

        btnPz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiImageSelector.create(Magic1Activity.this)
                        .showCamera(true) // show camera or not
                        .count(1) // max select image amount
                        .single() // single mode
                        .start(Magic1Activity.this, REQUEST_CODE_TAKE_PICTURE);
            }
        });

        // Asked on every start until granted; request code 1 has no result handler here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_PICTURE:
                    ArrayList<String> pics = data.getStringArrayListExtra("select_result");
                    // A cancelled or empty selection leaves the placeholder visible.
                    if (pics.size() > 0) {
                        String selectedPath = pics.get(0);
                        bitmapUtils.display(imageView, selectedPath);
                        // The placeholder and the image are switched together, so exactly one of
                        // them shows; onKeyDown relies on this.
                        viewPz.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    private int clickTimes = 0;
    private long prevClickTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // With an image shown, the first back press only swaps back to the placeholder and
            // consumes the event; any other key, or back with the placeholder shown, takes the
            // default handling.
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setVisibility(View.GONE);
                viewPz.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
