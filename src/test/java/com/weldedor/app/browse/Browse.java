package com.weldedor.app.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.weldedor.app.Backend;
import com.weldedor.app.ui.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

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

    /** Puts the device at the place and lets the app's next location fix (every 5 s) find it. */
    static void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The texts the activity shows, once they contain the expected one. */
    static String shows(Activity a, String expected) {
        return Backend.await(() -> Backend.texts(a).contains(expected) ? Backend.texts(a) : null);
    }
}
