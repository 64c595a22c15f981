package com.weldedor.app.util;

import android.content.Context;

/**
 * Update check. The backend has no version service, so there is never a newer version.
 */
public class UpdateManager {

    private static UpdateManager updateManager;

    public static UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    public void checkAppUpdate(Context context, boolean showMessage) {
        if (showMessage) {
            DialogHelp.getMessageDialog(context, "已经是最新版本").show();
        }
    }
}
