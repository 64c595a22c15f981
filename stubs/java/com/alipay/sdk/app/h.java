// Stand-in for the Alipay SDK (com.alipay.sdk) internals named by H5AuthActivity: h, closes the H5 page once it has quit.
package com.alipay.sdk.app;

import java.lang.reflect.Field;

/**
 * Finishes the H5AuthActivity that owns the given web view client.
 */
public class h implements Runnable {

    private final H5AuthActivity.AuthWebViewClient client;

    public h(H5AuthActivity.AuthWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // The client is an inner class of the activity: its enclosing instance is its one field
        // of type H5AuthActivity.
        for (Field field : client.getClass().getDeclaredFields()) {
            if (field.getType() == H5AuthActivity.class) {
                try {
                    field.setAccessible(true);
                    ((H5AuthActivity) field.get(client)).finish();
                } catch (IllegalAccessException ex) {
                    // cannot reach the activity: it stays open
                }
                return;
            }
        }
    }
}
