/*
 * Converts dp to pixels and reads the screen width, both from the app's display metrics; at
 * density 2.0, 16dp gives 32px.
 */
package com.weldedor.app.util;

import com.weldedor.app.AppContext;

public class TDevice {

    public static float dpToPixel(float dp) {
        return dp * AppContext.getInstance().getResources().getDisplayMetrics().density;
    }

    public static float getScreenWidth() {
        return AppContext.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}
