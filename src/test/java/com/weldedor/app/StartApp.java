package com.weldedor.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches AppStartActivity as the launcher does, with the backend
 * replacement running, follows the screen it opens and prints that screen with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Backend.start();
        Activity main = Backend.open(Backend.launch());
        Thread.sleep(1500);
        Backend.await(() -> true);
        System.out.println("Screen reached: " + main.getClass().getName());
        System.out.println("Visible texts:" + Backend.texts(main));
    }
}
