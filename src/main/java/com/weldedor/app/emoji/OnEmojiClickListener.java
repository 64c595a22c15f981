/*
 * Callback for an emoji page: a tapped emoji, or its delete button.
 */
package com.weldedor.app.emoji;

import android.view.View;

/**
 * 点击监听
 */
public interface OnEmojiClickListener {

    void onEmojiClick(Emojicon emojicon);

    void onDeleteButtonClick(View v);
}
