/*
 * Replaces #code# markers in text with small icon images. displayIcon searches for pairs of '#'
 * and, for each pair that names a known icon, attaches an ImageSpan sized from a dimension
 * resource. getEmojiResDrawable fills the code-to-drawable map on its first call and looks codes
 * up in it.
 */
package com.weldedor.app.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.weldedor.app.R;

import java.util.HashMap;

public class TextHelper {
    public static HashMap<String, Integer> icons;

    public static Drawable getEmojiResDrawable(Resources res, String str) {
        if (icons == null) {
            icons = new HashMap<>();
            icons.put("#ksfz#", R.drawable.ic_fz_k);
            icons.put("#zsfz#", R.drawable.ic_fz_z);
            icons.put("#msfz#", R.drawable.ic_fz_m);
            icons.put("#vip#", R.drawable.icon_vip);
        }
        Drawable drawable = null;
        try {
            // An unknown code gives a null from the map, and unboxing it throws; the exception is
            // caught and null is returned.
            drawable = res.getDrawable(icons.get(str));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public static Spannable displayIcon(Resources res, CharSequence chars, int size) {
        String content = chars.toString();
        Spannable spannable;
        if (chars instanceof Spannable) {
            // Spannable input gets its spans added in place and is returned as is; other text is
            // copied first.
            spannable = (Spannable) chars;
        } else {
            spannable = new SpannableString(content);
        }

        // size is a dimension resource id, not pixels; 0 selects space_24.
        if (size == 0) size = R.dimen.space_24;

        for (int i = 0; i < content.length(); i++) {
            // The search restarts at every index, so the same pair is found more than once, and a
            // closing '#' can be taken as an opening one. In "#vip#x#vip#", the pair "#x#" is
            // tried and not found. A lone '#' gives pos1 of -1, and the resulting exception is
            // swallowed by the empty catch.
            int pos0 = content.indexOf("#", i);
            int pos1 = content.indexOf("#", pos0 + 1);
            int textSize = (int) res.getDimension(size);
            try {
                String iconCode = content.substring(pos0, pos1 + "#".length());
                Drawable icon = getEmojiResDrawable(res, iconCode);
                if (icon != null) {
                    icon.setBounds(0, 0, textSize, textSize);
                    ImageSpan span = new ImageSpan(icon, content);
                    spannable.setSpan(span, pos0, pos1 + "#".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
            }
        }
        return spannable;
    }
}
