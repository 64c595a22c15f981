/*
 * Builds a non-focusable, full-width popup from the popup_voice layout that shows a recording
 * indicator, which cancel swaps for a cancel indicator.
 */
package com.weldedor.app.ui.message;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.weldedor.app.R;

public class PopupVoice extends PopupWindow {

    private Context context;
    private View view;
    private View recordingBox;
    private View recordCancelBox;



    public PopupVoice(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.popup_voice, null);
        recordingBox = view.findViewById(R.id.recording);
        recordCancelBox = view.findViewById(R.id.record_cancel);
        setContentView(view);
        setFocusable(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A zero-colour drawable gives the popup a fully transparent background.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Changes visibility only: the recording box is hidden and the cancel box shown, and the popup
     * stays open.
     */
    public void cancel() {
        recordingBox.setVisibility(View.GONE);
        recordCancelBox.setVisibility(View.VISIBLE);
    }
}
