/*
 * A white overlay with a spinner and a text line that switches between its states through
 * setErrorType. It starts in the loading state and handles its own clicks. It passes a click to
 * the owner's listener only in the error state, and that is how a retry is started.
 */
package com.weldedor.app.ui.empty;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Covers a screen while it loads (type 2, the initial one), shows a network error that can be
 * tapped to retry (type 1), or hides itself (type 4).
 */
public class EmptyLayout extends LinearLayout implements View.OnClickListener {

    private static final int NETWORK_ERROR = 1;
    private static final int NETWORK_LOADING = 2;
    private static final int HIDE_LAYOUT = 4;

    private final ProgressBar progressBar;
    private final TextView textView;
    /**
     * Kept so onClick can tell whether a tap should retry.
     */
    private int errorType = NETWORK_LOADING;
    private View.OnClickListener listener;

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(progressBar);
        addView(textView);
        setOnClickListener(this);
        setErrorType(NETWORK_LOADING);
    }

    public void setErrorType(int type) {
        errorType = type;
        // Any other value is stored but changes nothing on screen, and taps then do nothing.
        switch (type) {
            case NETWORK_ERROR:
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                textView.setText("网络错误，点击重试");
                break;
            case NETWORK_LOADING:
                setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                textView.setText("加载中...");
                break;
            case HIDE_LAYOUT:
                // Hiding leaves the spinner and text as they were, so showing the layout again
                // goes through one of the other two states.
                setVisibility(View.GONE);
                break;
        }
    }

    public void setOnLayoutClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps during loading, or with no listener set, are swallowed, so a retry cannot start
        // while a load is running.
        if (errorType == NETWORK_ERROR && listener != null) {
            listener.onClick(v);
        }
    }
}
