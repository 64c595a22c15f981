// Stand-in for the xUtils 2 library (com.lidroid.xutils): the cookie store HttpUtils sends cookies from.
package com.lidroid.xutils.util;

import android.content.Context;

import org.apache.http.cookie.Cookie;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the cookies the caller adds (the app copies its session cookies in before an upload). A
 * cookie added again under the same name, domain and path replaces the earlier one.
 */
public class PreferencesCookieStore {

    private final List<Cookie> cookies = new ArrayList<>();

    public PreferencesCookieStore(Context context) {
    }

    public synchronized void addCookie(Cookie cookie) {
        for (int i = 0; i < cookies.size(); i++) {
            Cookie old = cookies.get(i);
            if (old.getName().equals(cookie.getName()) && same(old.getDomain(), cookie.getDomain())
                    && same(old.getPath(), cookie.getPath())) {
                cookies.set(i, cookie);
                return;
            }
        }
        cookies.add(cookie);
    }

    public synchronized List<Cookie> getCookies() {
        return new ArrayList<>(cookies);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
