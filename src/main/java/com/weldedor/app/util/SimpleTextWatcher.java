/*
 * Leaves afterTextChanged abstract and makes the two other TextWatcher callbacks no-ops, so
 * subclasses override only that one.
 */
package com.weldedor.app.util;

import android.text.TextWatcher;

/**
 * A TextWatcher where only afterTextChanged needs writing.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
