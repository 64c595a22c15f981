// Stand-in for the xUtils 2 library (com.lidroid.xutils): ViewUtils view injection.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

/**
 * Sets every field annotated with @ViewInject(id) to the view found by that id. Fields of the
 * handler's class and of its superclasses are set; framework classes (android.*, java.*) are not
 * searched. A view that is not found leaves its field as it was.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        injectFields(activity, activity.getWindow().getDecorView());
    }

    public static void inject(Object handler, View view) {
        injectFields(handler, view);
    }

    private static void injectFields(Object handler, View root) {
        Class<?> cls = handler.getClass();
        while (cls != null && !cls.getName().startsWith("android.") && !cls.getName().startsWith("java.")) {
            for (Field field : cls.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject == null) {
                    continue;
                }
                View view = root.findViewById(viewInject.value());
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (Exception e) {
                    Log.e("ViewUtils", "cannot inject " + cls.getName() + "." + field.getName(), e);
                }
            }
            cls = cls.getSuperclass();
        }
    }
}
