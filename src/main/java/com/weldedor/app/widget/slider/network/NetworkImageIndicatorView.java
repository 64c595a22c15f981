package com.weldedor.app.widget.slider.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.widget.slider.ImageIndicatorView;

import java.util.List;

/**
 * Banner whose pages are images loaded from URLs.
 */
public class NetworkImageIndicatorView extends ImageIndicatorView {

    private BitmapUtils bitmapUtils;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public NetworkImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapUtils = new BitmapUtils(context);
    }

    /**
     * Applies to pages added after this call.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Adds one page per URL, in order. Call show() afterwards.
     */
    public void setupLayoutByImageUrl(List<String> urlList) {
        for (String url : urlList) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(scaleType);
            bitmapUtils.display(imageView, url);
            addViewItem(imageView);
        }
    }
}
