package com.weldedor.app.browse;

import android.app.Activity;
import android.content.Intent;

import com.weldedor.app.Backend;
import com.weldedor.app.ui.MainActivity;

import org.robolectric.Robolectric;

/** Test helpers of the browsing area: the app's start, intents for its screens and checks of the screens opened. */
final class Browse {
    private Browse() {
    }

    /** Starts the app from the splash and opens the main frame it leads to. */
    static MainActivity main() {
        Backend.start();
        return Robolectric.buildActivity(MainActivity.class, Backend.launch()).setup().get();
    }

    static Intent intent(Class<?> screen) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Waits for the next screen the activity starts and checks it (and an extra: key, value). */
    static Intent opens(Activity a, Class<?> screen, String... extra) {
        Intent intent = Backend.next(a);
        assertOpens(screen, intent);
        if (extra.length == 2) org.junit.Assert.assertEquals(extra[1], intent.getStringExtra(extra[0]));
        return intent;
    }

    /** The texts the activity shows, once they contain the expected one. */
    static String shows(Activity a, String expected) {
        return Backend.await(() -> Backend.texts(a).contains(expected) ? Backend.texts(a) : null);
    }
}
