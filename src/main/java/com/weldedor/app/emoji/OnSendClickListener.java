/*
 * Host callbacks for the input bar's send, "more" and voice/keyboard toggle buttons; Flag names
 * the two input modes.
 */
package com.weldedor.app.emoji;

import android.text.Editable;

/**
 * 点击按钮回调接口
 */
public interface OnSendClickListener {
    void onClickSendButton(Editable content);

    void onClickMoreButton();

    void onClickFlagButton(Flag status);

    enum Flag {
        VOICE, KEYBOARD
    }
}
