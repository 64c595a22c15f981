/*
 * Stacks a PhotoView filling the frame under a spinner centred on top of it. Callers load their
 * image through getPhotoView() and call loadFinished() once it is ready, which hides the spinner;
 * nothing here shows it again.
 */
package com.weldedor.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.photoview.PhotoView;

/**
 * A zoomable PhotoView with a centred progress spinner, shown until loadFinished is called.
 */
public class MyPhotoView extends FrameLayout {

    private PhotoView photoView;
    private ProgressBar progressBar;

    public MyPhotoView(Context context) {
        super(context);
        photoView = new PhotoView(context);
        addView(photoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        // Added second, so it is drawn above the photo.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public void loadFinished() {
        progressBar.setVisibility(View.GONE);
    }
}
