/*
 * Stateless text helpers for assets, distances, base64, joining, unix and relative times, tag
 * stripping and query strings.
 */
package com.weldedor.app.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The text of an asset file, or "" when it can't be read.
     */
    public static String getFromAssets(Context context, String fileName) {
        try {
            // Bytes are collected whole and decoded as UTF-8 only at the end, so a multibyte
            // character split across two reads stays intact.
            InputStream in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 850 → "850m", 1234 → "1.2km".
     */
    public static String convertDistance(double meters) {
        if (meters < 1000) {
            // The cast truncates, so 999.9 → "999m".
            return (int) meters + "m";
        }
        return String.format(Locale.US, "%.1fkm", meters / 1000);
    }

    public static String base64Decode(String str) {
        return new String(Base64.decode(str, Base64.DEFAULT), UTF8);
    }

    public static String implode(String glue, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            // The glue goes only between items, never before the first or after the last; an empty
            // list gives "".
            if (sb.length() > 0) {
                sb.append(glue);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Joins the map's values.
     */
    public static String implode(String glue, HashMap<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so the values may not come out in the order they
        // were put.
        for (String value : map.values()) {
            if (sb.length() > 0) {
                sb.append(glue);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Formats a unix time given in seconds (or in milliseconds, as locally made messages carry),
     * or "" when it is not a number.
     */
    public static String date(String time, String pattern) {
        try {
            long t = Long.parseLong(time);
            // Values below 100000000000 are taken as seconds and scaled, so "1500000000" becomes
            // 1500000000000 ms. A millisecond value is already above the limit and is kept as it
            // is.
            if (t < 100000000000L) {
                t *= 1000;
            }
            return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(t));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" → 刚刚 / N分钟前 / N小时前 / 昨天 / 前天 / N天前, or the date itself when
     * older.
     */
    public static String friendly_time(String dateTime) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateTime);
        } catch (ParseException e) {
            return dateTime;
        }
        // diff is in whole seconds; a time in the future gives a negative diff and therefore "刚刚".
        long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (diff < 60) {
            return "刚刚";
        }
        if (diff < 3600) {
            return diff / 60 + "分钟前";
        }
        if (diff < 86400) {
            return diff / 3600 + "小时前";
        }
        // Days count full 24-hour spans, not calendar days: a time 30 hours ago gives 1 and hence
        // "昨天", even if it falls two dates back.
        long days = diff / 86400;
        if (days == 1) {
            return "昨天";
        }
        if (days == 2) {
            return "前天";
        }
        if (days <= 10) {
            return days + "天前";
        }
        // Past ten days, only the date part "yyyy-MM-dd" of the input is shown.
        return dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
    }

    public static String filterHtml(String str) {
        // Removes everything from a '<' to the next '>'; a lone '<' with no closing '>' stays.
        return str.replaceAll("<[^>]*>", "");
    }

    /**
     * "a=1&b=2" → {a: 1, b: 2}.
     */
    public static HashMap<String, String> getUrlParams(String query) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' or with an empty key. Values are not URL-decoded, a
            // later duplicate key overwrites an earlier one, and "a=1=2" gives a → "1=2".
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
