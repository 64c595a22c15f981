package com.weldedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = Backend.await(() -> shadowOf(splash).getNextStartedActivity());
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(screen, next).setup().get();
        Thread.sleep(1500);
        Backend.await(() -> true);
        System.out.println("Screen reached: " + screen.getName());
        System.out.println("Visible texts:" + Backend.texts(main));
    }
}
