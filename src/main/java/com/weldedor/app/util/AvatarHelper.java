/*
 * Lazily creates one shared instance on first getInstance call, holding the application context
 * taken from AppContext.
 */
package com.weldedor.app.util;

import android.content.Context;

import com.weldedor.app.AppContext;

public class AvatarHelper {
    private Context context;
    private static AvatarHelper helper = null;

    private AvatarHelper() {
        context = AppContext.getInstance().getApplicationContext();
    }

    public static AvatarHelper getInstance() {
        if (helper == null) {
            helper = new AvatarHelper();
        }
        return helper;
    }
}
