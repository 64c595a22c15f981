/*
 * Shows the lock pattern layout and has no behavior of its own beyond setting that content view.
 */
package com.weldedor.app.ui.wallet;

import android.app.Activity;
import android.os.Bundle;

import com.weldedor.app.R;

public class LockPatternActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
    }
}
