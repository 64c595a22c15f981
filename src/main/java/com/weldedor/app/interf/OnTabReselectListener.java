/*
 * Declares a single no-argument method that implementers run when a tab that is already selected
 * is chosen again.
 */
package com.weldedor.app.interf;

/**
 * tab被再次选中时回调
 */
public interface OnTabReselectListener {
    void onTabReselect();
}
